/*
 * Keeps a static set of login-state listeners and calls each of them when a login or logout is
 * announced. The listeners are held only weakly, so a listener nothing else references can drop
 * out of the set without calling unregister. A logout also clears appnotification before any
 * listener runs.
 */
package com.elbefen.bjrs.lib;

import android.content.Context;

import com.elbefen.bjrs.ApplicationApp;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class AppObserverManager {
    /**
     * Used as a weak set: the Void values are always null and only the keys matter. Registering
     * the same listener twice keeps a single entry.
     */
    public static WeakHashMap<AppObserverInterface, Void> observerInterface = new WeakHashMap<>();

    public static void register(AppObserverInterface listener) {
        observerInterface.put(listener, null);
    }

    public static void unregister(AppObserverInterface listener) {
        observerInterface.remove(listener);
    }

    public static void notifyUserLogout(Context context, String msg) {
        ApplicationApp.appnotification.clearAll();
        // Iterating over a copy of the keys lets a listener register or unregister during its
        // callback without changing the map mid-loop.
        ArrayList<AppObserverInterface> allInterface = new ArrayList<>(observerInterface.keySet());
        for (AppObserverInterface ointerface : allInterface) {
            ointerface.onUserLogout(msg);

        }
    }
    public static void notifyUserLogin(Context context) {
        ArrayList<AppObserverInterface> allInterface = new ArrayList<>(observerInterface.keySet());
        for (AppObserverInterface ointerface : allInterface) {
            ointerface.onUserLogin();

        }
    }
}

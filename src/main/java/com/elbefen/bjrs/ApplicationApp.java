/*
 * Creates, in onCreate, the process-wide objects that screens and services reach through static
 * fields: settings, the bjrs.db database and its tables, notification and sound players, the
 * Volley request queue, a memory cache, the share SDK and the push manager. The application object
 * is created before any activity or service of the process, so these fields are already set when
 * those read them. The steps run in the order written, on the main thread. clickInterval is a
 * single click debounce shared by every caller.
 */
package com.elbefen.bjrs;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.elbefen.bjrs.helper.AppDataHelper;
import com.elbefen.bjrs.helper.AppNotification;
import com.elbefen.bjrs.helper.MamsDBDispose;
import com.elbefen.bjrs.helper.SharedPrefHelper;
import com.elbefen.bjrs.helper.SoundPoolPlayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.SmartMemoryCache;
import com.elbefen.share.ElbefenShareSDK;

import org.json.JSONObject;

import push.PushManager;

/**
 * The application: settings and the objects that every screen shares, made once at start-up.
 */
public class ApplicationApp extends Application {
    /**
     * The application context lives as long as the process, so keeping it in a static field does
     * not hold on to any activity.
     */
    public static Context context;
    /** Server host[:port], from the setting server_address. */
    public static String ipAdd = "";
    /** BaseDialog style code of the app's dialogs (STYLE_COLOR_BLUE: dialog_layout_base). */
    public static int DIALOG_STYLE = BaseDialog.STYLE_COLOR_BLUE;
    public static String savePath = "";
    public static String dirPath = "";
    public static String errfileName = "errlog.txt";
    public static String lastpage = "";

    public static SharedPrefHelper sp;
    public static MamsDBDispose bjrsDB;
    public static AppNotification appnotification;
    public static SoundPoolPlayer soundPlayer;
    public static ElbefenShareSDK shareSDK;
    public static RequestQueue mQueue;
    public static SmartMemoryCache memoryCache;
    public static PushManager pushManager;

    public static JSONObject mainUIDataJO = null;
    public static String mainUIDataStr = "";
    /** Article id -> "1" for articles already read. */
    public static JSONObject clickLink = new JSONObject();

    /**
     * Shared by every caller of clickInterval, so an accepted click on one screen also blocks a
     * quick click on another.
     */
    private static long lastClickTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ipAdd = getString(R.string.server_address);
        sp = new SharedPrefHelper(this, "bjrs");
        UserHelper.createFileDir(this);
        UserHelper.initInf(this);
        // MODE_PRIVATE keeps the database file readable by this app only.
        bjrsDB = new MamsDBDispose(openOrCreateDatabase("bjrs.db", MODE_PRIVATE, null));
        // Runs on every start, not only the first.
        bjrsDB.createTable();
        appnotification = new AppNotification(this);
        soundPlayer = new SoundPoolPlayer(this);
        mQueue = Volley.newRequestQueue(this);
        memoryCache = new SmartMemoryCache();
        shareSDK = new ElbefenShareSDK(this);
        AppDataHelper.readClickLink(this);
        pushManager = new PushManager(this);
    }

    /**
     * True when the last accepted click was less than ms ago, so the caller drops this one;
     * otherwise records this click and returns false.
     */
    public static boolean clickInterval(long ms) {
        long now = System.currentTimeMillis();
        // Example with ms = 500: a click at time 1000 is accepted and lastClickTime becomes 1000;
        // a click at 1300 is dropped (300 < 500) and leaves lastClickTime at 1000; a click at 1600
        // is accepted (600 >= 500). The first click is always accepted, because lastClickTime
        // starts at 0.
        if (now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}

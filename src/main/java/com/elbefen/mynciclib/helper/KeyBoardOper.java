/*
 * Shows or hides the soft keyboard for a given view through InputMethodManager. It also guesses
 * whether the keyboard is open by comparing an Activity window's visible frame with the height of
 * its root view.
 */
package com.elbefen.mynciclib.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardOper {

    public static void showKeyBoard(Context context, View view) {
        // The input method attaches to the focused view, so the view takes focus before the
        // keyboard is asked for.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyBoard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 软键盘是否打开: 窗口可见区域比根视图矮了四分之一以上时认为键盘占据了底部
     */
    public static boolean isKeyBoardOpen(Context context) {
        // Only an Activity has a window to measure, so any other context reports the keyboard as
        // closed.
        if (!(context instanceof Activity)) {
            return false;
        }
        View rootView = ((Activity) context).getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = rootView.getHeight();
        // Example: a root height of 1920 and a visible bottom of 1200 give 720 > 480, so open; a
        // visible bottom of 1800 gives 120, so closed.
        return rootHeight - visible.bottom > rootHeight / 4;
    }
}

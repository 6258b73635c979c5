/*
 * Wraps Log.e so that a null message is logged as the text "null" through String.valueOf.
 */
package com.elbefen.mynciclib.lib;

import android.util.Log;

public class DLog {

    /**
     * Log.e 的包装, msg 可以为 null
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

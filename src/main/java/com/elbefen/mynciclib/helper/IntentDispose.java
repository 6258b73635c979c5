/*
 * Starts activities and sends broadcasts that carry only an action, from any Context.
 * startActivity copies optional extras into the Intent and adds FLAG_ACTIVITY_NEW_TASK whenever
 * the context is not an Activity.
 */
package com.elbefen.mynciclib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class IntentDispose {

    public static void startActivity(Context context, Class<?> cls) {
        startActivity(context, cls, null);
    }

    /**
     * @param extras 可为 null
     */
    public static void startActivity(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A non-Activity context such as the Application has no task to start into, so Android
        // needs NEW_TASK here; an Activity context starts the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void sendBroadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }
}

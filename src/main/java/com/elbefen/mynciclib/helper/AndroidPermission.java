/*
 * Checks for write access to external storage and, if it is missing, starts the system request for
 * it.
 */
package com.elbefen.mynciclib.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class AndroidPermission {

    /**
     * 检查存储写入权限; 未授权时以请求码 50 申请权限(结果回到 Activity.onRequestPermissionsResult)
     *
     * @return 已授权返回 true, 否则发起申请并返回 false
     */
    public static boolean getExternalStrongePermissions(Activity activity) {
        // This method does not wait for the user's answer. A caller that gets false has to redo
        // its work from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 50);
        return false;
    }
}

/*
 * Separate static helpers: dp to px, MD5 hex of a string or of the app's signing certificate, a
 * check for an installed package, and a date formatter. Both MD5 helpers share toHex and return ""
 * when hashing fails.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataDispose {

    /**
     * dp 转为像素
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. Example: 3 dp at density 1.5 is
        // 4.5, plus 0.5 gives 5 instead of 4.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 字符串的 MD5 (32 位小写十六进制)
     */
    public static String getStringMD5(String str) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 是否安装了指定包名的应用
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        try {
            // Flags 0 are enough, because only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 本应用签名证书的 MD5 (32 位小写十六进制), 取不到签名时返回 ""
     */
    public static String getPackageMD5(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed.
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            return toHex(MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 毫秒时间转为 yyyy-MM-dd HH:mm:ss
     */
    public static String LongTimetoString(long time) {
        // A new formatter is made on each call because SimpleDateFormat keeps state. It uses the
        // device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(new Date(time));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff turns the signed byte into 0..255, so -1 prints as ff. %02x pads to two
            // digits, so 10 prints as 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

/*
 * Collects device and app details for diagnostics. getDeviceInf builds a text block from build
 * properties, network type, version code and name, time and current user. It appends that block,
 * with available and total memory, to ApplicationApp.errfileName under ApplicationApp.savePath and
 * returns an empty string. getVersion and getTotalMemory read kernel files under /proc directly,
 * while getAvailMemory queries ActivityManager. Errors are caught and logged or ignored, leaving
 * empty or partial text.
 */
package com.elbefen.bjrs.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.mynciclib.helper.DataDispose;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * 收集设备信息，追加写入errfileName文件中
 */

public class DeviceInf
{

	public static String getDeviceInf(Activity context)
	{
		String message = "";

		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = null;
			try
			{
				pi = pm.getPackageInfo(context.getPackageName(), 0);
			} catch (Exception e)
			{

			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			String netname = "";
			// With no active network, or one reported unavailable, the network name stays empty.
			if (info != null && info.isAvailable())
			{
				netname = info.getTypeName();
			}

			message = "\r\ncollect start" + "\r\n" + "\r\nSDK version:" + Build.VERSION.SDK + "\r\nOS version:" + Build.VERSION.RELEASE + "\r\nBuild.DEVICE:" + Build.DEVICE + "\r\nBuild.PRODUCT:"
					+ Build.PRODUCT + "\r\n设备:" + Build.MODEL +

					"\r\n网络:" + netname +

					"\r\n版本号:" + pi.versionCode + "\r\nAPK versionName:" + pi.versionName + "\r\n时间:" + DataDispose.LongTimetoString(System.currentTimeMillis()) + "\r\n用户ID:"
					+ UserHelper.userId + "\r\n用户名:" + UserHelper.userName + "\r\n";

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			File file = new File(ApplicationApp.savePath, ApplicationApp.errfileName);
			// Passing true opens the file for appending, so each call adds a block after the
			// earlier ones instead of overwriting them.
			FileOutputStream fos = new FileOutputStream(file, true);
			try
			{
				fos.write(message.getBytes());
				fos.write(("getAvailMemory=" + getAvailMemory(context) + "\r\n").getBytes());
				fos.write(("getTotalMemory=" + getTotalMemory(context) + "\r\n").getBytes());

				fos.write(("\r\ncollect over" + "\r\n").getBytes());
				fos.flush();
			} finally
			{
				// Closing in finally releases the file handle even when one of the writes throws.
				fos.close();
			}

		} catch (Exception e)
		{
			try
			{
				e.printStackTrace();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
		return "";
	}

	public static String getVersion()
	{
		String path = "/proc/version";
		String str = "";
		try
		{
			FileReader fr = new FileReader(path);
			BufferedReader reader = new BufferedReader(fr, 8192);
			// Only the first line of /proc/version is kept. If opening the file fails, str stays
			// empty and the release, model and display lines are still appended.
			str = reader.readLine();
			reader.close();
		} catch (IOException e)
		{

		}

		str += ("\r\n" + android.os.Build.VERSION.RELEASE);
		str += ("\r\n" + android.os.Build.MODEL);
		str += ("\r\n" + android.os.Build.DISPLAY);
		return str;

	}

	/**
	 * 获取当前可用内存大小
	 */
	public static String getAvailMemory(Activity activity)
	{
		String allsize = "";
		try
		{
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// Formats mi.availMem, a byte count, as a short size string with a unit; on failure
			// the empty string is returned.
			allsize = Formatter.formatFileSize(activity.getBaseContext(), mi.availMem);// 将获取的内存大小规格化

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return allsize;
	}

	/**
	 * 获取总内存大小
	 */
	public static String getTotalMemory(Activity activity)
	{
		String allsize = "";
		// The first line of meminfo holds total system memory ("MemTotal:  3867264 kB"). The result
		// is its second token, the size in kB, or "" if the read fails.
		String path = "/proc/meminfo";// 系统内存信息文件
		String firstLine;
		String[] tokens;
		try
		{
			FileReader fr = new FileReader(path);
			BufferedReader reader = new BufferedReader(fr, 8192);
			firstLine = reader.readLine();// 读取meminfo第一行，系统总内存大小

			// Splitting on runs of whitespace turns "MemTotal:  3867264 kB" into ["MemTotal:",
			// "3867264", "kB"].
			tokens = firstLine.split("\\s+");
			for (String num : tokens)
			{
				// Logs each token, using the whole first line as the log tag.
				Log.i(firstLine, num + "/t");
			}

			reader.close();
			
			allsize = tokens[1];

		} catch (Exception e)
		{

		}

		return allsize;
	}


}

/*
 * Keeps the current user's session and profile in static fields shared app-wide, mirrored into
 * ApplicationApp.sp under the same key names. initInf restores them at start-up and loginIn fills
 * them from a login reply. getUserInfData and updateUser refresh the profile from the server, and
 * loginOut blanks it. NetDataLayer reads userId and token from here. The remaining helpers prepare
 * and measure folders under ApplicationApp.savePath and check phone numbers.
 */
package com.elbefen.bjrs.helper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.mynciclib.helper.FileDispose;

import java.io.File;

import org.json.JSONObject;

public class UserHelper
{


	/**
	 * Stays null until a cached or fetched profile is parsed, and is reset to null by loginOut.
	 */
	public static JSONObject userInfJO = null;

	public static String userName = "";
	public static String telephone = "";
	public static String userSex = "";

	public static String token = "";
	public static String pushToken = "";
	public static String userId = "";
	public static String userFace = "";
	public static String email="";
	public static String address="";
	public static String description="";

	public static void initInf(Context context) {
		userId = ApplicationApp.sp.getString("userId", "");
		token = ApplicationApp.sp.getString("token", "");
		userFace = ApplicationApp.sp.getString("userFace", "");
		userName = ApplicationApp.sp.getString("userName", "");
		userSex=ApplicationApp.sp.getString("userSex", "");
		description=ApplicationApp.sp.getString("description","");
		email=ApplicationApp.sp.getString("email","");
		address=ApplicationApp.sp.getString("address","");
		pushToken = ApplicationApp.sp.getString("pushToken", "");
		telephone = ApplicationApp.sp.getString("telephone", "");
		// A missing or unparseable userInf file is silently ignored, leaving userInfJO as it was.
		try {
			userInfJO = new JSONObject((String) FileDispose.readAppFileToObject(
					context, "userInf"));

		} catch (Exception e) {
		}

	}

	/**
	 * Blocks on network I/O. A null reply makes the JSONObject constructor throw, which is caught,
	 * so the method returns true only after the profile has been applied and written to userInf.
	 */
	public static boolean getUserInfData(Context context)
	{

		try {
			String userInfStr=NetDataLayer.http_getuserinfo(userId,token);
			JSONObject uJO = new JSONObject(userInfStr);

			if (CheckData.checkData(context, uJO) == 0)
			{
				JSONObject logindata = new JSONObject(CheckData.parseData(uJO));
				updateUser(logindata);
				userInfJO = new JSONObject(CheckData.parseData(uJO));
				FileDispose.writeObjectToAppFile(context, "userInf",
						userInfJO.toString());
				return true;
			}

		} catch (Exception e)
		{
			e.printStackTrace();

		}


		return false;
	}

	/**
	 * Missing keys become empty strings. Profile keys here are face, sex and mail. userId, token
	 * and pushToken are not touched.
	 */
	public static void updateUser(JSONObject logindata)
	{

		userName =logindata.optString("loginname");
		userFace = logindata.optString("face");
		telephone=logindata.optString("phone");
		description=logindata.optString("description");
		email = logindata.optString("mail","");
		address=logindata.optString("address");
        userSex= logindata.optString("sex","");

		ApplicationApp.sp.putString("userFace", userFace);
		ApplicationApp.sp.putString("telephone", telephone);
		ApplicationApp.sp.putString("userSex", userSex);
		ApplicationApp.sp.putString("userName", userName);
		ApplicationApp.sp.putString("description", description);
		ApplicationApp.sp.putString("email", email);
		ApplicationApp.sp.putString("address", address);
	}

	/**
	 * Login replies use avatar and gender rather than face and sex. pushToken is saved with its
	 * current value, and description, email and address keep their old values.
	 */
	public static void loginIn(Context context, JSONObject logindata) {

		userId = logindata.optString("id");
		token = logindata.optString("scode");
		userName = logindata.optString("loginname");
		userFace = logindata.optString("avatar");
		telephone=logindata.optString("phone");
		userSex= logindata.optString("gender","");


		ApplicationApp.sp.putString("userId", userId);
		ApplicationApp.sp.putString("token", token);
		ApplicationApp.sp.putString("userFace", userFace);
		ApplicationApp.sp.putString("userName", userName);
		ApplicationApp.sp.putString("pushToken", pushToken);
		ApplicationApp.sp.putString("telephone", telephone);
		ApplicationApp.sp.putString("userSex", userSex);
	}

    public static void loginOut()
    {
        userId = "";
        token = "";
        userFace = "";
        userName = "";
        telephone="";
        userSex="";
		description="";
		email = "";
		address="";

        // accountName is also blanked, while pushToken is kept both in memory and in preferences.
        ApplicationApp.sp.putString("accountName", "");
        ApplicationApp.sp.putString("userId", userId);
        ApplicationApp.sp.putString("token", token);
        ApplicationApp.sp.putString("userFace", userFace);
        ApplicationApp.sp.putString("userName", userName);
        ApplicationApp.sp.putString("telephone", telephone);
        ApplicationApp.sp.putString("userSex", userSex);
		ApplicationApp.sp.putString("description", description);
		ApplicationApp.sp.putString("email", email);
		ApplicationApp.sp.putString("address", address);
		userInfJO=null;
		// A logout leaves no message notification that would open the list for nobody.
		ApplicationApp.appnotification.clearAll();
    }

	public static void clearAppData()
	{
		// Removes the whole img tree but recreates only img itself; its subfolders return when
		// createFileDir runs.
		File deleteImg=new File ( ApplicationApp.savePath+"/img/");
		if(deleteImg.exists())
		{
			FileDispose.deleteFile(deleteImg);
		}
		deleteImg.mkdirs();
	}

	public static String calCacheSize()
	{

		String cachesize="0M";
		try
		{
			File imgDir=new File ( ApplicationApp.savePath+"/img/");
			cachesize=FileDispose.FormetFileSize(FileDispose.getFileSizes(imgDir));
		}catch(Exception e)
		{
			e.printStackTrace();
		}


		return cachesize;
	}

	public static void createFileDir(Context context)
	{


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}

		String pckg = context.getPackageName();
		// Keeps the last segment with its dot, e.g. x.y.app gives .app. A package name with no dot
		// makes substring(-1) throw.
		pckg = pckg.substring(pckg.lastIndexOf("."));
		ApplicationApp.dirPath = "/Elbefen/" + pckg;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			ApplicationApp.savePath = Environment.getExternalStorageDirectory()
					.getPath() + ApplicationApp.dirPath;
		} else
		{
			ApplicationApp.savePath = context.getFilesDir().getPath()
					+ ApplicationApp.dirPath;
		}

		// mkdirs creates any missing parents, so each check only fills gaps.
		File file = new File(ApplicationApp.savePath);
		if (!file.exists())
		{

			file.mkdirs();
		}

		File file2 = new File(ApplicationApp.savePath + "/img/");
		if (!file2.exists())
		{

			file2.mkdirs();



		}

		File file3 = new File(ApplicationApp.savePath + "/img/imgcache/");
		if (!file3.exists())
		{

			file3.mkdirs();



		}
		File file4 = new File(ApplicationApp.savePath + "/webcache/");
		if (!file4.exists())
		{

			file4.mkdirs();



		}

		File file5 = new File(ApplicationApp.savePath + "/img/write/");
		if (!file5.exists())
		{

			file5.mkdirs();



		}

		File file6 = new File(ApplicationApp.savePath + "/img/style/tuya/");
		if (!file6.exists())
		{

			file6.mkdirs();



		}

		File file7 = new File(ApplicationApp.savePath + "/voice/");
		if (!file7.exists())
		{

			file7.mkdirs();



		}

		File file8 = new File(ApplicationApp.savePath + "/files/");
		if (!file8.exists())
		{

			file8.mkdirs();



		}



		File file9 = new File(ApplicationApp.savePath + "/style/face/");
		if (!file9.exists())
		{

			file9.mkdirs();

		}

		File file10 = new File(ApplicationApp.savePath + "/style/face/upload/");
		if (!file10.exists())
		{

			file10.mkdirs();

		}


		File file11 = new File(ApplicationApp.savePath + "/other/");
		if (!file11.exists())
		{

			file11.mkdirs();

		}



	}

	public static boolean isMobilePhone(String content) {
		// matches tests the whole string, so the value needs exactly 11 digits starting 1 then 3,
		// 4, 5, 7 or 8. 13912345678 passes, 16912345678 fails, and a null content throws.
		String telRegex = "[1][34578]\\d{9}";
		return content.matches(telRegex);
	}

	public static void showToast(Context context,String content) {
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}

}

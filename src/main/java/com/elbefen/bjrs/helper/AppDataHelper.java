/*
 * Static helpers: a short toast, and a pair that saves a JSON string to the app file clicklink.obj
 * and later loads it back into ApplicationApp.clickLink.
 */
package com.elbefen.bjrs.helper;

import android.content.Context;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.mynciclib.helper.FileDispose;

import org.json.JSONObject;

public class AppDataHelper
{


	/**
	 * 显示短时Toast
	 * 
	 * @param mContext
	 * @param msg
	 */
	public static void shotToast(Context mContext, String msg)
	{
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	public static void readClickLink(Context context){
		try
		{
			// If reading the file or parsing its text as JSON throws, the exception is logged and
			// ApplicationApp.clickLink keeps its previous value.
			String clickStr = (String) FileDispose.readAppFileToObject(context, "clicklink.obj");
			ApplicationApp.clickLink = new JSONObject(clickStr);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void writeClickLink(Context context, String content){
		try
		{
			FileDispose.writeObjectToAppFile(context, "clicklink.obj", content);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	

	
	
}

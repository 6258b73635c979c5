/*
 * Interprets server JSON replies. checkData maps the errorcode field to an int and logs the user
 * out when a -1 reply's data ends with the failure text. parseData returns the data field,
 * DES3-decoding it when encrypt is "1". startKickOut logs out, clears notifications, plays a sound
 * and posts a kick-out notice.
 */
package com.elbefen.bjrs.helper;

import android.content.Context;
import android.util.Log;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.lib.AppObserverManager;
import com.elbefen.mynciclib.helper.DES3;
import com.elbefen.mynciclib.lib.DLog;

import org.json.JSONObject;

public class CheckData
{

	private static DES3 des3 =new DES3();
	
	public static int checkData(Context context,JSONObject jo)
	{
		// Returns -1 for null input, a missing field, or any code other than "0" or "-1"; for
		// example, an errorcode of "5" also gives -1.
		int errorcode = -1;
		if (jo != null)
		{
			try
			{
				if (jo.getString("errorcode").equals("0"))
				{
					errorcode = 0;
				} else if (jo.getString("errorcode").equals("-1"))
				
					{
						if (jo.getString("data").endsWith("失败"))
						{
							UserHelper.loginOut();
							DLog.e("tag", "jo=" + jo);
							AppObserverManager.notifyUserLogout(context, "用户校验失败,请重新登录" );
							
						}

						errorcode = Integer.parseInt(jo.getString("errorcode"));
					}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		
		return errorcode;

	}
	
	public static String parseData(JSONObject jodata){
		// If the field is missing or decoding throws, the exception is swallowed and an empty
		// string is returned.
		String data = "";
		try
		{
			if(jodata.optString("encrypt").equals("1")){
				data = des3.decode(jodata.getString("data"));
			}else{
				data = jodata.getString("data");
			}
		} catch (Exception e)
		{
		}
		return data;
	}
	
	public static void startKickOut(Context context,String con){
		
		try
		{
			Log.e("tag","intoKickOut con="+con);
			UserHelper.loginOut();

			ApplicationApp.appnotification.clearAll();
			AppObserverManager.notifyUserLogout(context, con);
			
			ApplicationApp.soundPlayer.play_kickout();
			ApplicationApp.appnotification.addKickOutNotificaction(con);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	
	
		
	}
	
	
	
}

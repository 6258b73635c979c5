/*
 * Wraps the system NotificationManager to post two alerts: an unread-message count taken from the
 * local bjrsMsg table, and a kick-out notice. The constructor registers a channel whose id is the
 * package name on Android 8.0 and later, and getNotification passes that same id there, so the two
 * must stay in step. Each alert has a fixed id, msgId or 9874, so a new post replaces the earlier
 * one, and clearAll removes every notification the app has posted.
 */
package com.elbefen.bjrs.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.activity.Activity_Msg;

public class AppNotification
{

	public NotificationManager nm = null;
	private Context context = null;
	public final int msgId = 9461;

	public AppNotification(Context ctx)
	{
		context = ctx;
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		addNotificationChannel();

	}
	
	public void clearAll()
	{
		nm.cancelAll();
	}

	
	/**
	 * 提示新消息
	 */
	public void addMsgNotificaction()
	{

		try
		{
			// With no logged-in user there is nothing to count, so the method returns without
			// posting or cancelling anything.
			if(UserHelper.userId.isEmpty()){
				return;
			}
			
			nm.cancel(msgId);

			// Counts the current user's rows whose isread column is 0, with the user id taken from
			// UserHelper.userId.
			String sql = "select count(*) as count from bjrsMsg where uid='"+UserHelper.userId+"' and isread==0";
			int count = 0;

			Cursor cursor = ApplicationApp.bjrsDB.querySQL(sql);

			// An empty cursor leaves count at 0, which takes the else branch below and cancels the
			// notification.
			if (cursor.moveToFirst())
			{
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}

			cursor.close();

			if (count != 0)
			{
				Intent intent = new Intent(context, Activity_Msg.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The request code is the current milliseconds modulo 100, so it lies between 0
				// and 99; for example, a clock ending in 12345 gives 45.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() % 100), intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				Notification msgnotification = getNotification( "新消息提示", "你有" + count + "条未读消息");
				// Plain assignment replaces any flags the builder set, and auto-cancel removes the
				// alert once it is tapped.
				msgnotification.flags = Notification.FLAG_AUTO_CANCEL; // 自动刪除
				msgnotification.contentIntent = pendingIntent;
				msgnotification.when = System.currentTimeMillis();
				msgnotification.defaults |= Notification.DEFAULT_SOUND;
				
				nm.notify(msgId, msgnotification);
			} else
			{
				nm.cancel(msgId);
			}

		} catch (Exception e)
		{

			e.printStackTrace();
		}
	}
	
	public void addKickOutNotificaction(String kickouttip)
	{
		try
		{
			// Cancels any earlier kick-out notice before the new one is posted under the same id.
			nm.cancel(9874);

			Intent intent = new Intent(context, Activity_Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() % 100), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification kickoutnotification = getNotification( "提示", kickouttip);

			kickoutnotification.flags = Notification.FLAG_AUTO_CANCEL; // 自动刪除
			kickoutnotification.contentIntent = pendingIntent;
			kickoutnotification.when = System.currentTimeMillis();
			kickoutnotification.defaults |= Notification.DEFAULT_SOUND;
			nm.notify(9874, kickoutnotification);

		} catch (Exception e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * 应用通知消息适应8.0版本提示
	 */
	public void addNotificationChannel()
	{
		// Notification channels exist only from API 26, so on older versions nothing is
		// registered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// The channel id is the package name, matching setChannelId in getNotification. On 8.0
			// and later the system does not show a notification whose channel is not registered.
			NotificationChannel mChannel = new NotificationChannel(context.getPackageName(), "elbefen_notification", importance);
			mChannel.setDescription("elbefen");
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]
			{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * 获取通知提示消息
	 * @param title
	 * @param content
	 * @return
	 */
	public Notification getNotification( String title, String content)
	{

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			return new Notification.Builder(context).setContentTitle(title).setContentText(content).setSmallIcon(R.drawable.ic_launcher).setChannelId(context.getPackageName()).build();

		} else
		{
			return new Notification.Builder(context).setContentTitle(title).setContentText(content).setSmallIcon(R.drawable.ic_launcher).build();
		}

	}


}

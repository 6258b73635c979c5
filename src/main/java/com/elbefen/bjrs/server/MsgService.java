package com.elbefen.bjrs.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elbefen.bjrs.helper.MsgHelper;
import com.elbefen.bjrs.helper.UserHelper;

/**
 * Fetches new messages every POLL_INTERVAL ms on a worker thread while a user is logged in, and
 * stops itself once nobody is.
 */
public class MsgService extends Service {
	public static final long POLL_INTERVAL = 30 * 1000;

	private Thread pollThread = null;
	private int lastStartId;

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (pollThread == null) {
			pollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					poll();
				}
			});
			pollThread.start();
		}
		return START_STICKY;
	}

	private void poll() {
		while (true) {
			synchronized (this) {
				// stopSelf(id) is ignored when a newer start has come in meanwhile; that start
				// then finds pollThread null and polls again.
				if (UserHelper.userId.isEmpty()) {
					pollThread = null;
					stopSelf(lastStartId);
					return;
				}
			}
			MsgHelper.getMsgData(this);
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Override
	public synchronized void onDestroy() {
		if (pollThread != null) {
			pollThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

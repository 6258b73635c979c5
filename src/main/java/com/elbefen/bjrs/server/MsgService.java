/*
 * onStartCommand starts one polling chain when none is running. Each round checks that a user is
 * logged in, fetches on a new thread, and then schedules the next round on the main handler. The
 * destroyed flag, which is read on both threads, ends the chain.
 */
package com.elbefen.bjrs.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.elbefen.bjrs.helper.MsgHelper;
import com.elbefen.bjrs.helper.UserHelper;

/**
 * Fetches new messages every POLL_INTERVAL ms while a user is logged in, and stops itself once
 * nobody is. The timer runs on the main looper; each fetch runs on its own worker thread.
 */
public class MsgService extends Service {
	public static final long POLL_INTERVAL = 30 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** A fetch is running or scheduled. Read and written on the main thread only. */
	private boolean polling = false;
	private volatile boolean destroyed = false;
	/**
	 * The latest start id, so that stopSelf(lastStartId) only succeeds if no newer start has come
	 * in.
	 */
	private int lastStartId;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			if (destroyed) {
				return;
			}
			if (UserHelper.userId.isEmpty()) {
				polling = false;
				// Ignored when a newer start has come in meanwhile; that start polls again.
				stopSelf(lastStartId);
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					MsgHelper.getMsgData(MsgService.this);
					if (!destroyed) {
						// The next round is scheduled after the fetch has finished, so rounds
						// never overlap and the gap is POLL_INTERVAL plus the fetch time.
						handler.postDelayed(poll, POLL_INTERVAL);
					}
				}
			}).start();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// A repeated start while polling only updates lastStartId; it does not begin a second
		// chain.
		if (!polling) {
			polling = true;
			handler.post(poll);
		}
		// With START_STICKY the system may recreate a killed service and call onStartCommand
		// again, which starts polling again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		// Removes a pending round. A fetch already running on its thread still finishes, but it
		// sees destroyed and schedules nothing.
		handler.removeCallbacks(poll);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

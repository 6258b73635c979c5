/*
 * Shows notifications in a ViewPager holding a single Fragment_Msg, and reloads that fragment
 * whenever the package name plus ".refreshmsg" is broadcast. onCreate builds the views, attaches
 * the page listeners and registers that receiver, then fills the pager; onDestroy unregisters the
 * receiver and clears the app's notifications. Page changes record the selected index in
 * currenttab and post it to handler as message 1 through topcolorbarchange.
 */
package com.elbefen.bjrs.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.fragment.Fragment_Msg;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.mynciclib.lib.DLog;

import java.util.ArrayList;

public class Activity_Msg extends Activity_FragmentBase {

	private ViewPager order_viewpager;

	private ArrayList<Fragment_Msg> fragment_List = new ArrayList<Fragment_Msg>();

	private Fragment_Msg fragment_notifimsg;

	/**
	 * Starts at -1, so the first finishUpdate always sees a change and reports page 0.
	 */
	private int currenttab = -1;

	private MyReceiver receiver;

	private Context context;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Dropping the support library's saved fragment state before super.onCreate stops old
		// fragment instances from being restored, so the pager holds only the one created in
		// initviewpager.
		if (savedInstanceState != null) {
			savedInstanceState.putParcelable("android:support:fragments", null);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		setContentView(R.layout.activity_msg);
		context = this;
		findID();
		listener();
		initviewpager();
	}

	private void initviewpager() {
		fragment_notifimsg = Fragment_Msg.newInstance();
		fragment_List.add(fragment_notifimsg);

		order_viewpager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));// 为ViewPager对象设置子项数据
		topcolorbarchange(0);// 第一次进入时需要设置
		setPPGroupViewColor();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int bartag = msg.getData().getInt("data");

				break;
			default:
				break;
			}
		}
	};

	private void findID() {
		order_viewpager = (ViewPager) findViewById(R.id.my_order_viewpager);

		setPPGroupViewColor();

		titletext.setText("通知");
		Cursor cursor = ApplicationApp.bjrsDB.querySQL("select * from bjrsMsg where uid=" + UserHelper.userId + " and isread=0 and type=2 limit 1");
		cursor.close();
	}

	private void listener() {
		// Both this added listener and the one set below receive page events; only the second
		// tracks currenttab.
		order_viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int arg0) {
				setPPGroupViewColor();
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		order_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currenttab = position;
				topcolorbarchange(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				DLog.e("offset:", arg1 + "");
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// 注册receiver，监听更新
		receiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(this.getPackageName() + ".refreshmsg");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(receiver, intentFilter);
	}

	public void setPPGroupViewColor() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly instead of going through the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {
		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragment_List.get(position);
		}

		@Override
		public int getCount() {
			return fragment_List.size();
		}

		@Override
		public void finishUpdate(ViewGroup arg0) {
			super.finishUpdate(arg0);
			// Runs after every adapter update, so currenttab also picks up pages shown without a
			// selection callback, such as the initial page.
			int currentItem = order_viewpager.getCurrentItem();
			if (currentItem != currenttab) {
				currenttab = order_viewpager.getCurrentItem();
				topcolorbarchange(currenttab);
			}
		}
	}

	/**
	 * Wraps the tab index in a bundle under "data" and posts it as message 1, so handler processes
	 * it on the main thread after the pager callback returns.
	 */
	private void topcolorbarchange(int bar) {
		Message msg = new Message();
		Bundle bn = new Bundle();
		bn.putInt("data", bar);
		msg.setData(bn);
		msg.what = 1;
		handler.sendMessage(msg);
	}

	@Override
	public void finish() {
		super.finish();
	}

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context bctx, Intent intent) {
			// The action is matched against the package name of the context the receiver is given.
			if (intent.getAction().equals(bctx.getPackageName() + ".refreshmsg")) {
				fragment_notifimsg.reLoad();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in listener(); unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
		ApplicationApp.appnotification.clearAll();
		super.onDestroy();
	}
	
}

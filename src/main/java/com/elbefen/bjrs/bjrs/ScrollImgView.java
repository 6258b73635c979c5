/*
 * Runs an auto-advancing image carousel. setData takes a JSON array of items with "title", "img"
 * and "id", builds one page view and one indicator dot per item, gives the pages to a ViewPager
 * starting at index 100, and starts a Handler timer. Each tick moves one page forward, reloads the
 * image of the page after it and re-arms itself. Any page change, by swipe or by timer, recolours
 * the dots and re-arms the timer too. Page indices map to items by modulo over the page count, a
 * tapped image opens that item's article, and detaching the main view cancels the timer.
 */
package com.elbefen.bjrs.bjrs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.activity.Activity_ShareWebView;
import com.elbefen.bjrs.adapter.ScrollViewPagerAdapter;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.helper.IntentDispose;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollImgView {
	Activity activity;
	View mainView;

	ViewPager viewPager;
	LinearLayout point_group_ll;

	ArrayList<ImageView> point_img_array;

	JSONArray dataArray;

	/**
	 * Message code for the timer tick; every post is preceded by removeMessages, so at most one
	 * tick is queued.
	 */
	public final int HANDLER_HEAD_VIEW_SCROLL = 102;
	ArrayList<View> img_content_list = null;

	@SuppressWarnings("unused")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_HEAD_VIEW_SCROLL:
				try{
					if (dataArray.length()>1 ) {
						viewPager.setCurrentItem(viewPager
								.getCurrentItem() + 1);
					}
					int viewpos=(viewPager.getCurrentItem() + 1) % img_content_list.size();
					View topview = img_content_list.get(viewpos);
					ImageView top_title_pic = (ImageView) topview
							.findViewById(R.id.item_img);
					// 预先加载下一页的图片
					try {
						int datapos = (Integer) top_title_pic.getTag();
						ImageLoader.setImageView(dataArray.getJSONObject(datapos).getString("img"),top_title_pic,ApplicationApp.savePath);
					} catch (Exception e) {
						// A page that cannot be preloaded (no tag, no "img") still lets the timer go on.
						e.printStackTrace();
					}
					resettime();
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			}
		}
	};

	public ScrollImgView(Activity activity, View mainView) {
		this.activity=activity;
		this.mainView=mainView;
		
		// getViewId runs first because addListener attaches to viewPager.
		getViewId();
		initView();
		addListener();
		// The timer goes with the view: a message left queued would keep the gone screen alive.
		mainView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				handler.removeMessages(HANDLER_HEAD_VIEW_SCROLL);
			}
		});
	}

	private void addListener() {
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				// 轮播的位置
				int page = pos % img_content_list.size();
				// The dot index is the page index modulo the dot count; with 3 items and page 100,
				// page is 1, so the second dot turns white and the others gray.
				for (int i = 0; i < point_img_array.size(); i++) {
					if (i == page % point_img_array.size()) {
						// 设置为选择的图片
						point_img_array.get(i).setBackgroundResource(
								R.drawable.dot_shape_white);
					} else {
						// 未被选择的样式
						point_img_array.get(i).setBackgroundResource(
								R.drawable.dot_shape_gray);
					}
				}
				// A manual swipe gets a full 4-second interval before the next automatic move;
				// timer-driven moves also pass through here.
				resettime();
			}
		});
	}

	private void initView() {
		point_img_array = new ArrayList<ImageView>();
		img_content_list = new ArrayList<View>();
	}

	private void getViewId() {
		viewPager = (ViewPager) mainView.findViewById(R.id.scrollimg_vp);
		point_group_ll=(LinearLayout) mainView.findViewById(R.id.point_group_ll);
	}

	private void resettime() {
		handler.removeMessages(HANDLER_HEAD_VIEW_SCROLL);
		// 经过4秒钟切换到下一页
		handler.sendEmptyMessageDelayed(HANDLER_HEAD_VIEW_SCROLL, 4000);
	}

	public void setData(JSONArray dataArray){
		this.dataArray=dataArray;
		
		addPointsView();
		initScrollImgView();
		viewPager.setAdapter(new ScrollViewPagerAdapter(img_content_list));
		// This index maps to an item by modulo in this class; for example, 100 % 3 = 1 with three
		// items.
		viewPager.setCurrentItem(100);
		// The first tick comes after 300 ms instead of 4 seconds, and removing first keeps a
		// repeated setData from queuing two timers.
		handler.removeMessages(HANDLER_HEAD_VIEW_SCROLL);
		handler.sendEmptyMessageDelayed(HANDLER_HEAD_VIEW_SCROLL, 300);
	}
	
	public void addPointsView() {
		// 防止创建多个
		point_group_ll.removeAllViews();
		// The dot list is cleared together with the layout, so indices in point_img_array stay in
		// step with the dots shown and with dataArray.
		point_img_array.clear();
		// 进行点的生成
		for (int i = 0; i < dataArray.length(); i++) {
			ImageView img = new ImageView(activity);
			// Dot 0 starts white to match item 0 until onPageSelected recolours the dots.
			if (i == 0) {
				img.setBackgroundResource(R.drawable.dot_shape_white);
			} else {
				img.setBackgroundResource(R.drawable.dot_shape_gray);
			}

			// Each dot is 5 dp square, with 3 dp side margins and 7 dp top and bottom margins.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					DataDispose.dip2px(activity, 5),
					DataDispose.dip2px(activity, 5));
			params.setMargins(DataDispose.dip2px(activity, 3),
					DataDispose.dip2px(activity, 7),
					DataDispose.dip2px(activity, 3),
					DataDispose.dip2px(activity, 7));
			img.setLayoutParams(params);

			point_img_array.add(img);
			point_group_ll.addView(point_img_array.get(i));
			point_group_ll.setGravity(Gravity.CENTER);
		}

	}
	/**
	 * 初始化控件
	 */
	private void initScrollImgView() {
		// Rebuilding from scratch keeps a second setData from appending to the pages of the first.
		img_content_list.clear();
		for (int i = 0; i < dataArray.length(); i++) {
			View topview = LayoutInflater.from(activity).inflate(
					R.layout.home_scrollimg_item, null);
			ImageView top_title_pic = (ImageView) topview
					.findViewById(R.id.item_img);
			TextView top_title_text = (TextView) topview
					.findViewById(R.id.description_tv);

			try {
				top_title_text.setText(dataArray.getJSONObject(i).getString("title"));
				// The tag holds the data index that the click handler and the timer's preload read
				// back; if "title" is missing the tag is never set, and that page's click and
				// preload then fail inside their own catch blocks.
				top_title_pic.setTag(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The placeholder goes in before loading, so a missing "img" leaves it showing.
			top_title_pic.setImageResource(R.drawable.error_image_big);

			try {
				ImageLoader.setImageView(dataArray.getJSONObject(i).getString("img"),top_title_pic,ApplicationApp.savePath);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			img_content_list.add(topview);
			top_title_pic.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					try {
						int pos = (Integer) v.getTag();
						JSONObject data = dataArray.optJSONObject(pos);
						Bundle b = new Bundle();					
						// The article URL is built from the server address in ApplicationApp and
						// the item's "id"; a null item from optJSONObject makes this throw, and
						// the tap is ignored.
						b.putString("url", "http://"+ApplicationApp.ipAdd+"/api.php?action=articleinfo&id="+data.optString("id"));
						b.putString("title", data.optString("title"));
						IntentDispose.startActivity(activity,Activity_ShareWebView.class, b);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}

/*
 * Shows a pull-to-refresh news list for the typeid passed in the intent, with an optional search
 * button. Init reads the title, showSearch and typeid extras, styles the SwipeRefreshLayout and
 * hands the list, refresh layout, error view and typeid to LoadListDataTask, which owns the
 * adapter; onResume rebinds that adapter.
 */
package com.elbefen.bjrs.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.newslist.LoadListDataTask;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.IntentDispose;

@SuppressLint("ResourceAsColor")
public class Activity_NewsList extends Activity_Base {
	Context context;
	View error_view;
	LoadListDataTask loadListDataTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newslist);
		context = this;
		Init();
	}
	private ListView mylistview;
	private SwipeRefreshLayout mSwipeRefresh;
	View leftView = null;
	String typeid = "";
	boolean showSearch=false;
	public void Init() {
		// The intent must carry extras; without them getExtras returns null and this line throws.
		titletext.setText(getIntent().getExtras().getString("title"));
		titletext.setVisibility(View.VISIBLE);
		try{
			// A missing showSearch extra reads as false, so the button appears only when the
			// caller asks for it; any exception here is swallowed and merely skips the button.
			showSearch=getIntent().getExtras().getBoolean("showSearch");
			if(showSearch){
				setRightViewIcon(R.drawable.search_icon, 20, 20);
				rightView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// The search screen opens only when ApplicationApp.clickInterval(500)
						// returns false.
						if(!ApplicationApp.clickInterval(500)){
							IntentDispose.startActivity(context,Activity_Search_Question.class,null);
						}
					}
				});
			}
		}catch(Exception e){}
		typeid = getIntent().getExtras().getString("typeid");

		mylistview = (ListView) this.findViewById(R.id.mynewsmainlist);
		mSwipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.uprefresh1);
		mSwipeRefresh.setColorScheme(android.R.color.holo_blue_bright,
		android.R.color.holo_red_light, 
		android.R.color.holo_green_light,
		android.R.color.holo_orange_light);
		mSwipeRefresh.setProgressBackgroundColor(R.color.swipe_background_color);
		// The spinner comes to rest 24 dp below the top, converted to pixels for the current
		// screen density.
		mSwipeRefresh.setProgressViewOffset(false, 0,DataDispose.dip2px(context, 24));
		
		error_view = this.findViewById(R.id.error_view);
		leftView = findViewById(R.id.leftView);
		loadListDataTask = new LoadListDataTask(context, mSwipeRefresh, mylistview, error_view, typeid);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rows bind again, so an article read meanwhile is greyed at once.
		loadListDataTask.adapter.notifyDataSetChanged();
	}
}

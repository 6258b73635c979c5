/*
 * Search screen that collects a query and passes it to a LoadSearchListDataTask. Init gives the
 * task the list, the swipe-refresh layout and the empty-state views. The search button submits the
 * trimmed text. The clear icon, and any edit that empties the field, reset the search word to "".
 * Init must run before addListener, because the listeners use the fields it sets.
 */
package com.elbefen.bjrs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.bjrs.R;
import com.elbefen.bjrs.newslist.LoadSearchListDataTask;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

/**
 * Silences the lint check raised by passing the R.color id to setProgressBackgroundColor in Init.
 */
@SuppressLint("ResourceAsColor")
public class Activity_Search extends Activity {
	
	View center_search;
	LoadSearchListDataTask loadSearchListDataTask;
	EditText search_view = null;
	View empty_view = null;
	View leftView = null;
	private TextView search,pagetext;
	
	private SwipeRefreshLayout mSwipeRefresh;
	
	Context context;
	
	/**
	 * Holds the last query submitted through the search button.
	 */
	String searchStr = "";

	private ImageView delete_search_iv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which follows it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		SystemBarTintManager.setSystemTitleColorResource(this,R.color.app_color,false);
		
		context = this;
		
		Init();
		addListener();
	}
	
	public void Init(){
		ListView mylistview = (ListView) findViewById(R.id.mynewsmainlist);
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.uprefresh1);
		mSwipeRefresh.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_orange_light);
		mSwipeRefresh.setProgressBackgroundColor(R.color.swipe_background_color);
		// The refresh spinner ends 24 dp from the top, converted to pixels by DataDispose.dip2px.
		mSwipeRefresh.setProgressViewOffset(false, 0, DataDispose.dip2px(context, 24));
		search_view = (EditText) findViewById(R.id.search_view);
		delete_search_iv = (ImageView) findViewById(R.id.delete_search_iv);

		// The clear icon starts hidden, and textWatcher shows it once the field has text.
		delete_search_iv.setVisibility(View.GONE);

		center_search = findViewById(R.id.center_search);
		leftView = findViewById(R.id.leftView);
		search = (TextView)findViewById(R.id.search);
		pagetext=(TextView)findViewById(R.id.pagetext);
		empty_view  = findViewById(R.id.empty_view);
		// The task starts with an empty search word.
		loadSearchListDataTask = new LoadSearchListDataTask(this, mSwipeRefresh, mylistview, empty_view, findViewById(R.id.no_search_img), "");
	}
	public void addListener(){
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String query = search_view.getText().toString().trim();
				// Input that is only whitespace trims to empty and only shows a toast.
				if(query.isEmpty()){
					Toast.makeText(context, "请输入搜索内容!", Toast.LENGTH_SHORT).show();
				}else{
					searchStr = query;
					loadSearchListDataTask.setSearchWord(searchStr);
				}
			}
		});
		delete_search_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setText("") also fires textWatcher, which hides this icon.
				search_view.setText("");
				loadSearchListDataTask.setSearchWord("");
			}
		});
		search_view.addTextChangedListener(textWatcher);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Each edit re-checks the length. Any text shows the clear icon. An empty field hides
			// it and resets the search word, whether typing or the clear icon emptied it.
			if (search_view.getText().toString().length() > 0) {
				delete_search_iv.setVisibility(View.VISIBLE);
			} else {
				delete_search_iv.setVisibility(View.GONE);
				loadSearchListDataTask.setSearchWord("");
			}
		}
	};
}

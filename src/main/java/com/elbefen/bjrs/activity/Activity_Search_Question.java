/*
 * Search screen: the user types a query, and only a tap on the search button hands the trimmed
 * text to a LoadSearchListDataTask, which Init wires to the list, the swipe-refresh layout and the
 * empty-state views. Init must run before addListener because the listeners use the fields it
 * fills. Clearing the field, by the delete icon or by erasing the text, resets the task's search
 * word to an empty string. The delete icon is visible only while the field holds text.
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

@SuppressLint("ResourceAsColor")
public class Activity_Search_Question extends Activity {
	Context context;
	LoadSearchListDataTask loadSearchListDataTask;
	private TextView pagetext, search;
	EditText search_view = null;
	private SwipeRefreshLayout mSwipeRefresh;
	View empty_view=null;
	private ImageView delete_search_iv;
	View center_search,leftView;
	/**
	 * Last submitted query; only the search button writes it.
	 */
	String searchStr="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the window rejects it
		// with an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_question);
		SystemBarTintManager.setSystemTitleColorResource(this,
				R.color.app_color, false);
		// context is set before Init because Init passes it to dip2px.
		context = Activity_Search_Question.this;
		Init();
		addListener();
	}

	public void Init() {
		ListView mylistview = (ListView) findViewById(R.id.mynewsmainlist);
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.uprefresh1);

		mSwipeRefresh.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light);
		mSwipeRefresh.setProgressBackgroundColor(R.color.swipe_background_color);		
		// The refresh spinner starts at the top edge and settles 24 dp down, converted to pixels
		// for this screen.
		mSwipeRefresh.setProgressViewOffset(false, 0,
				DataDispose.dip2px(context, 24));

		search_view = (EditText) findViewById(R.id.search_view);
		
		delete_search_iv=(ImageView) findViewById(R.id.delete_search_iv);
		// Stays hidden until the text watcher sees input.
		delete_search_iv.setVisibility(View.GONE);
		
		center_search =findViewById(R.id.center_search);

		leftView = findViewById(R.id.leftView);

		search=(TextView) findViewById(R.id.search);
		pagetext = (TextView) findViewById(R.id.pagetext);

		
		empty_view=findViewById(R.id.empty_view);

		loadSearchListDataTask = new LoadSearchListDataTask(
				Activity_Search_Question.this, mSwipeRefresh, mylistview,
				empty_view,findViewById(R.id.no_search_img), "1");

	}
	
	public void addListener(){
		search.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Trimming makes a query of only spaces count as empty, so it shows the toast
				// instead of searching.
				String query=search_view.getText().toString().trim();
				if(query.isEmpty()){
					Toast.makeText(context, "请输入搜索内容!", Toast.LENGTH_SHORT).show();
				}else{
					searchStr=query;// 输入内容
					loadSearchListDataTask.setSearchWord(searchStr);
				}				
			}
		});
		
		delete_search_iv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// setText("") also fires afterTextChanged, which resets the search word as well,
				// so the task receives an empty word twice.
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
    /**
     * This field initializer runs before onCreate, but the callbacks only read search_view and
     * delete_search_iv when the text changes, which is after Init has set them.
     */
    private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		public void afterTextChanged(Editable s) {
			// Typing never searches by itself; it only toggles the delete icon, and an empty field
			// also clears the task's search word.
			if(search_view.getText().toString().length()>0){
				delete_search_iv.setVisibility(View.VISIBLE);
			}else{				
				delete_search_iv.setVisibility(View.GONE);
				loadSearchListDataTask.setSearchWord("");
			}
		}
	};
}

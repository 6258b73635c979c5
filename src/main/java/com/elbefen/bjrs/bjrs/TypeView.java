/*
 * Fills four category labels from four JSON objects and makes each one a touch target. A press
 * turns the label blue, and a release or cancel turns it gray. A release within 1.5 seconds of the
 * press opens Activity_NewsList with the object's "id" as typeid and its "name" as title.
 */
package com.elbefen.bjrs.bjrs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbefen.bjrs.R;
import com.elbefen.bjrs.activity.Activity_NewsList;

import org.json.JSONObject;

public class TypeView {
	Activity activity;
	View mainView;
	TextView type_text1;
	TextView type_text2;
	TextView type_text3;
	TextView type_text4;
	
	/**
	 * Press time shared by all four labels; each ACTION_DOWN on any label overwrites it.
	 */
	long clicktime = 0;
	JSONObject dataJO1;
	JSONObject dataJO2;
	JSONObject dataJO3;
	JSONObject dataJO4;
	
	public TypeView(Activity activity,ViewGroup mainView) {
		this.activity = activity;
		this.mainView = mainView;

		getViewId();
	}

	private void getViewId() {
		type_text1=(TextView) mainView.findViewById(R.id.type_text1);
		type_text2=(TextView) mainView.findViewById(R.id.type_text2);
		type_text3=(TextView) mainView.findViewById(R.id.type_text3);
		type_text4=(TextView) mainView.findViewById(R.id.type_text4);
	}

	public void setData(JSONObject dataJO1,JSONObject dataJO2,JSONObject dataJO3,JSONObject dataJO4) {
		this.dataJO1=dataJO1;
		this.dataJO2=dataJO2;
		this.dataJO3=dataJO3;
		this.dataJO4=dataJO4;
		
		setAction(dataJO1, type_text1);
		setAction(dataJO2, type_text2);
		setAction(dataJO3, type_text3);
		setAction(dataJO4, type_text4);
	}

	@SuppressWarnings("deprecation")
	private void setAction(final JSONObject dataJO,final TextView textView){
		// A null object leaves the label's text and touch listener as they were, including a
		// listener installed by an earlier setData.
		if(dataJO!=null){
			textView.setText(dataJO.optString("name"));			
			textView.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					switch (arg1.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                    clicktime=System.currentTimeMillis();
	                    textView.setTextColor(Color.parseColor("#2a37db"));
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                	
	                    break;
	                case MotionEvent.ACTION_CANCEL:
	                	textView.setTextColor(Color.parseColor("#868686"));
	                	break;
	                // Only the elapsed time is checked, not where the finger lifts, so a short
	                // press dragged off the label still opens the list.
	                case MotionEvent.ACTION_UP:
	                    textView.setTextColor(Color.parseColor("#868686"));
	                    // 按下时间短于1.5秒才视为点击
	                    if(System.currentTimeMillis()-clicktime<1500){
	                    	Intent intent = new Intent(activity,Activity_NewsList.class);
	                    	Bundle b = new Bundle();
	                    	b.putString("typeid", dataJO.optString("id"));
	                    	b.putString("title", dataJO.optString("name"));		
	                    	// The match is on the exact name text, so only a category with this
	                    	// name gets the search flag.
	                    	if(dataJO.optString("name").equals("常见问题")){
	                    		b.putBoolean("showSearch", true);
	                    	}
	                    	intent.putExtras(b);
	                    	activity.startActivity(intent);
	                    }
	                    break;
					}
					// Returning true consumes every event, so the label gets no regular click
					// handling and every ACTION_UP arrives here.
					return true;
				}
			});			
		}
	}
}

/*
 * Binds one app-entry tile, a view group whose children are tagged "img" and "text", to a JSON
 * object with "icon", "name", "url" and optional "login" and "phone" flags. setData draws the icon
 * and name and installs a click that checks the flags in order. A "login" of "1" with no user id
 * sends the user to the login screen. Otherwise, a "phone" of "1" with no usable phone number
 * opens the phone-setting screen with a toast. Otherwise, the url opens in a web view titled with
 * the name.
 */
package com.elbefen.bjrs.bjrs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.activity.Activity_Login;
import com.elbefen.bjrs.activity.Activity_ModifyPhone;
import com.elbefen.bjrs.activity.Activity_NoShareWebView;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.bjrs.view.BjrsProgressDialog;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.helper.IntentDispose;

import org.json.JSONObject;

public class AppFunction {
	Activity activity;
	View view;
	
	ImageView imgView;
	TextView textView;
	
	BjrsProgressDialog loadingDialog = null;

	JSONObject dataJO;
	public AppFunction(Activity activity,ViewGroup view) {
		this.activity = activity;
		this.view = view;
		
		getViewId();
	}

	private void getViewId() {
		// Children are found by tag, not by id, so the tile layout must tag them "img" and "text";
		// a missing "text" tag leaves textView null, and setData then throws on a non-null object.
		imgView = (ImageView) view.findViewWithTag("img");
		textView=(TextView) view.findViewWithTag("text");
	}

	public void setData(JSONObject dataJO_t) {
		dataJO = dataJO_t;
		// A null object skips drawing, but the click listener is installed either way; a tap then
		// does nothing.
		if (dataJO != null) {
			ImageLoader.setRoundImageView(dataJO.optString("icon"),imgView,ApplicationApp.savePath);
			textView.setText(dataJO.optString("name"));
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataJO == null) {
					return;
				}
				// Missing flags default to "0", so an object without them skips both checks and
				// goes straight to the web view.
				if (dataJO.optString("login", "0").equals("1")
						&& UserHelper.userId.isEmpty()) {
					IntentDispose.startActivity(activity, Activity_Login.class,null);
				} else {
					Log.e("tag", "UserHelper.telephone="+UserHelper.telephone+" ="+dataJO.optString("phone", "0"));
					// A phone that is null, empty or the literal text "null" counts as not set.
					if(dataJO.optString("phone", "0").equals("1") 
							&& (UserHelper.telephone==null ||UserHelper.telephone.isEmpty() || UserHelper.telephone.equals("null"))){
						IntentDispose.startActivity(activity,Activity_ModifyPhone.class);
						Toast.makeText(activity, "抱歉，要使用此功能请先设置手机号码！", Toast.LENGTH_SHORT).show();
					} else {
						Bundle b = new Bundle();
						b.putString("title", dataJO.optString("name"));
						b.putString("url", dataJO.optString("url"));
						IntentDispose.startActivity(activity,
								Activity_NoShareWebView.class, b);
					}
				}
			}
		});
	}

}

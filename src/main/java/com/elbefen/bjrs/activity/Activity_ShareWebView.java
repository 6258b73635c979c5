/*
 * Article reader that opens the page named by the launching intent and keeps a progress dialog up
 * until the page reports that it has loaded. It marks article pages as read, and its share button
 * sends the title, the url and the share text and image found in the page. Back, from both the
 * title bar and the hardware key, walks the web history first. A login or logout reloads the page,
 * and share results are passed on to weiboShare.
 */
package com.elbefen.bjrs.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.AppDataHelper;
import com.elbefen.bjrs.helper.InnerWebViewNoShare;
import com.elbefen.bjrs.helper.InnerWebViewShare;
import com.elbefen.bjrs.view.BjrsProgressDialog;
import com.elbefen.mynciclib.lib.BaseDialog;

import org.json.JSONException;

/**
 * The article reader: shows the page of extra "url" under the title of extra "title", and shares it
 * with the text and image that InnerWebViewShare takes from the page's meta tags.
 */
public class Activity_ShareWebView extends Activity_Base {
	private String title = "";
	private String url = "";
	WebView webView;
	InnerWebViewShare innerWebView;
	BjrsProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharewebview);
		webView = (WebView) findViewById(R.id.web_view_share);
		innerWebView = new InnerWebViewShare(this, webView);

		// The launching intent must carry extras with "title" and "url".
		Bundle bundle = getIntent().getExtras();
		title = bundle.getString("title");
		url = bundle.getString("url");
		titletext.setText(title);
		// markRead needs url, so it runs only after the extras have been read.
		markRead();

		setRightViewText("分享", 45, 30);
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// shareText, shareImgUrl and shareBitmap are read at tap time, not when the screen
				// is created, so a tap after the page has loaded shares what it found.
				ApplicationApp.shareSDK.setShareContent(title, innerWebView.shareText, title, url,
						innerWebView.shareImgUrl, innerWebView.shareBitmap, R.drawable.ic_launcher128);
				ApplicationApp.shareSDK.adddialog_share(Activity_ShareWebView.this, BaseDialog.STYLE_BOTTOM_TRAN_DARK, title);
			}
		});
		// Back steps through the web history and closes the screen only when there is none.
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
		innerWebView.setInterFace(new InnerWebViewNoShare.LoadFinish() {
			@Override
			public void loadFinish() {
				// The dialog is dismissed only while it is showing, so later load callbacks do
				// nothing to it.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});

		// Created before loadUrl starts, because the loadFinish callback dismisses it.
		progressDialog = new BjrsProgressDialog(this);
		progressDialog.show();
		innerWebView.loadUrl(url);
	}

	/**
	 * An article page (action=articleinfo&id=N) is marked read: N -> "1" in clickLink, saved, so
	 * New_NewList_Adapter greys its title.
	 */
	private void markRead() {
		// Example: a url ending in ?action=articleinfo&id=42 stores "42" -> "1" and saves the map.
		// A url without the action, or without an id, changes nothing.
		if (!url.contains("action=articleinfo")) {
			return;
		}
		String id = Uri.parse(url).getQueryParameter("id");
		if (id == null || id.isEmpty()) {
			return;
		}
		try {
			ApplicationApp.clickLink.put(id, "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The whole map is rewritten each time as one JSON string.
		AppDataHelper.writeClickLink(this, ApplicationApp.clickLink.toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when there is history to go back to; otherwise the default
		// handling closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Share results come back here and are forwarded to weiboShare when it is set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (ApplicationApp.shareSDK.weiboShare != null) {
			ApplicationApp.shareSDK.weiboShare.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reloads with the new user's cookies.
	 */
	@Override
	public void onUserLogin() {
		innerWebView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		// super unregisters the observer first, so no login callback reaches the destroyed view.
		super.onDestroy();
		webView.destroy();
	}
}

/*
 * Shows one web page whose "title" and "url" come from the launching intent's extras, under a
 * title bar where the left view steps back through web history and the right view closes the
 * screen. onCreate wires the title bar, wraps the WebView in an InnerWebViewNoShare, starts
 * loading and shows a progress dialog that the load-finish callback dismisses. The activity
 * registers with AppObserverManager so login and logout events reload the same url, and it
 * unregisters in onDestroy. The setContentView overrides append views into mainlayout instead of
 * replacing the window content.
 */
package com.elbefen.bjrs.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.InnerWebViewNoShare;
import com.elbefen.bjrs.lib.AppObserverInterface;
import com.elbefen.bjrs.lib.AppObserverManager;
import com.elbefen.bjrs.view.BjrsProgressDialog;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

public class Activity_NoShareWebView extends Activity implements AppObserverInterface {
	public ImageView back_img;

	public View leftView;
	public TextView titletext;
	public LinearLayout rightView;
	public LinearLayout rightView1;

	public TextView rightView_text;
	public TextView rightView1_text;
	public LinearLayout mainlayout;
	public RelativeLayout app_title_main;
	public View titleline;

	public View addView;

	public Context context;

	Context basecontext = null;
	private String title = "";
	private String url = "";
	WebView webView;
	InnerWebViewNoShare innerWebView;
	/**
	 * Set to true on every onCreate; this class never clears it.
	 */
	public static boolean reloadFragmentweb = false;
	/**
	 * Nothing here changes this, so the back key always tries web history first.
	 */
	boolean canBack = true;

	BjrsProgressDialog progressDialog;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemBarTintManager.setSystemTitleColorResource(this,
				R.color.app_color, false);
		// Calls the superclass directly because this class's own setContentView adds into
		// mainlayout, which is still null at this point.
		super.setContentView(R.layout.activity_basenoshare);
		basecontext = this;
		back_img = (ImageView) findViewById(R.id.sendreturn);
		leftView = findViewById(R.id.leftView);
		titletext = (TextView) findViewById(R.id.titletext);
		rightView = (LinearLayout) findViewById(R.id.rightView);
		rightView1 = (LinearLayout) findViewById(R.id.rightView1);
		rightView_text = (TextView) findViewById(R.id.rightView_text);
		rightView1_text = (TextView) findViewById(R.id.rightView1_text);
		mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		app_title_main = (RelativeLayout) findViewById(R.id.app_title_main);
		titleline = findViewById(R.id.titleline);

		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		AppObserverManager.register(this);
		this.context = this;
		reloadFragmentweb = true;

		webView = (WebView) findViewById(R.id.web_view_noShare);
		innerWebView = new InnerWebViewNoShare(this, webView);

		// The extras must carry "title" and "url"; url is kept so login and logout can reload it.
		Bundle bundle = getIntent().getExtras();
		title = bundle.getString("title");
		url = bundle.getString("url");
		titletext.setText(title);

		// Shows the right view with the text sized to 45 by 30 dp.
		setRightViewText("关闭", 45, 30);
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		innerWebView.loadUrl(url);
		// Replaces the listener set above, so the left view goes back in web history and only
		// finishes when there is none.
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
		// The dialog is dismissed only if it exists and is still showing; any exception from
		// dismiss is printed, not thrown.
		innerWebView.setInterFace(new InnerWebViewNoShare.LoadFinish() {
			@Override
			public void loadFinish() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		progressDialog = new BjrsProgressDialog(context);
		progressDialog.show();
	}

	@Override
	public void setContentView(int id) {
		// Inflates with a null parent, so the layout's root params are not applied until
		// mainlayout adopts the view.
		View addView = LayoutInflater.from(basecontext).inflate(id, null);
		this.addView = addView;
		mainlayout.addView(addView);
	}

	@Override
	public void setContentView(View addView) {
		this.addView = addView;
		mainlayout.addView(addView);
	}

	public void showTitle(boolean isShow) {
		if (isShow) {
			titleline.setVisibility(View.VISIBLE);
		} else {
			titleline.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty text leaves only the background drawable visible.
	 */
	public void setRightViewIcon(int drawableres, int wbili, int hbili) {
		rightView_text.setBackgroundResource(drawableres);
		setRightViewText("", wbili, hbili);
	}

	public void setRightView1Icon(int drawableres, int wbili, int hbili) {
		rightView1_text.setBackgroundResource(drawableres);
		setRightView1Text("", wbili, hbili);
	}

	public void setRightViewText(String text, int wbili, int hbili) {
		// Resizes only when both values are positive; zero or negative keeps the current size but
		// still sets the text and shows the view.
		if (wbili > 0 && hbili > 0) {
			ViewGroup.LayoutParams params = rightView_text.getLayoutParams();
			params.width = DataDispose.dip2px(this, wbili);
			params.height = DataDispose.dip2px(this, hbili);
			rightView_text.setLayoutParams(params);
		}
		rightView_text.setText(text);
		rightView.setVisibility(View.VISIBLE);
	}

	public void setRightViewIconText(int drawableres, String text, int wbili,
			int hbili) {
		rightView_text.setBackgroundResource(drawableres);
		setRightViewText(text, wbili, hbili);
	}

	public void setRightView1IconText(int drawableres, String text, int wbili,
			int hbili) {
		rightView1_text.setBackgroundResource(drawableres);
		setRightView1Text(text, wbili, hbili);
	}

	public void setRightView1Text(String text, int wbili, int hbili) {
		// Unlike setRightViewText, any nonzero pair resizes here, including negative values.
		if (wbili != 0 && hbili != 0) {
			ViewGroup.LayoutParams params = rightView1_text.getLayoutParams();
			params.width = DataDispose.dip2px(this, wbili);
			params.height = DataDispose.dip2px(this, hbili);
			rightView1_text.setLayoutParams(params);
		}
		rightView1_text.setText(text);
		rightView1.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before destroying the WebView so observer callbacks stop before loadUrl
		// could reach a destroyed view.
		AppObserverManager.unregister(this);
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * Both logout and login reload the original url, not the page currently shown.
	 */
	@Override
	public void onUserLogout(String showStr) {
		innerWebView.loadUrl(url);
	}

	@Override
	public void onUserLogin() {
		innerWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, goes back and consumes the key; otherwise it finishes and returns false,
		// as it does for every other key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (canBack) {
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				} else {
					finish();
				}
			} else {
				finish();
			}
		}
		return false;
	}
}

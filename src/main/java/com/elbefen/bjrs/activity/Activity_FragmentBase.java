/*
 * Gives activities a shared frame: onCreate installs the activity_base layout with its title bar,
 * and the overridden setContentView calls then place each screen's own content inside mainlayout.
 * The title bar's left area closes the activity. The two right-side slots are filled and made
 * visible by the setRightView methods. Each instance registers with AppObserverManager in onCreate
 * and unregisters in onDestroy, so it receives login and logout callbacks only while it is alive.
 */
package com.elbefen.bjrs.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.bjrs.R;
import com.elbefen.bjrs.lib.AppObserverInterface;
import com.elbefen.bjrs.lib.AppObserverManager;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

public class Activity_FragmentBase extends FragmentActivity implements AppObserverInterface {

	Context basecontext = null;
	public ImageView back_img;
	public View leftView;
	public RelativeLayout app_title_main;
	public TextView titletext;
	public LinearLayout rightView;
	public LinearLayout rightView1;
	public TextView rightView_text;
	public TextView rightView1_text;
	public TextView back_text;
	public LinearLayout mainlayout;
	public View addView;
    public View titleline;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.app_color, false);
        
		// Calls the superclass version directly, because this class's own setContentView overloads
		// append into mainlayout, which is still null at this point.
		super.setContentView(R.layout.activity_base);
		basecontext = this;
		back_img = (ImageView) findViewById(R.id.sendreturn);
		leftView = findViewById(R.id.leftView);
		titletext = (TextView) findViewById(R.id.titletext);
		rightView =  (LinearLayout) findViewById(R.id.rightView);
		rightView1 =  (LinearLayout) findViewById(R.id.rightView1);
		rightView_text =  (TextView) findViewById(R.id.rightView_text);
		rightView1_text = (TextView)findViewById(R.id.rightView1_text);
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
	}

	/**
	 * Appends rather than replaces: each call adds another child to mainlayout, so two calls stack
	 * two layouts. onCreate must have run first, because basecontext and mainlayout are set there.
	 * Inflating with a null parent drops the root's layout_ attributes, so the view gets
	 * mainlayout's default layout params.
	 */
	public void setContentView(int layoutid) {
		LayoutInflater inflater = LayoutInflater.from(basecontext);// 将xml文件转换成对象
		addView = inflater.inflate(layoutid, null);
		mainlayout.addView(addView);
	};

	public void setContentView(View view) {
		addView = view;
		mainlayout.addView(addView);
	}

	/**
	 * Toggles only titleline, and GONE also frees its space; the rest of the title bar stays
	 * visible.
	 */
	public void showTitle(boolean show){
		if(show){
			titleline.setVisibility(View.VISIBLE);
		}
		else{
			titleline.setVisibility(View.GONE);
		}
	}
	/**
	 * Puts the icon in the text view's background, then delegates with an empty string, which
	 * clears the text, applies the size and shows the slot.
	 */
	public void setRightViewIcon(int iconid,int width,int height){
		rightView_text.setBackgroundResource(iconid);
		this.setRightViewText("",width,height);
	}
	public void setRightView1Icon(int iconid,int width,int height){
		rightView1_text.setBackgroundResource(iconid);
		this.setRightView1Text("",width,height);
	}
	/**
	 * Width and height are in dp and are converted with dip2px. They are applied only when both
	 * are positive, so passing 0 keeps the layout's own size. The container is made visible on
	 * every call.
	 */
	public void setRightViewText(String text,int width,int height){
		if(width>0&&height>0){
			ViewGroup.LayoutParams layoutParams = rightView_text.getLayoutParams();
			layoutParams.width  = DataDispose.dip2px(this, width);
			layoutParams.height = DataDispose.dip2px(this, height);
			rightView_text.setLayoutParams(layoutParams);
		}
		rightView_text.setText(text);
		rightView.setVisibility(View.VISIBLE);
	}
	public void setRightViewIconText(int iconid,String text,int width,int height){
		rightView_text.setBackgroundResource(iconid);
		this.setRightViewText(text,width,height);
	}
	public void setRightView1IconText(int iconid,String text,int width,int height){
		rightView1_text.setBackgroundResource(iconid);
		this.setRightView1Text(text,width,height);
	}
	/**
	 * Here any nonzero pair is applied, so negative values also reach dip2px; a zero in either one
	 * keeps the layout's size.
	 */
	public void setRightView1Text(String text,int width,int height){
		if((width!=0)&&(height!=0)){
			ViewGroup.LayoutParams layoutParams = rightView1_text.getLayoutParams();
			layoutParams.width  = DataDispose.dip2px(this, width);
			layoutParams.height = DataDispose.dip2px(this, height);
			rightView1_text.setLayoutParams(layoutParams);
		}
		rightView1_text.setText(text);
		rightView1.setVisibility(View.VISIBLE);
	}

	@Override
	public void onUserLogin() {

	}

	@Override
	public void onUserLogout(String msg) {

	}

	@Override
	protected void onDestroy() {
        AppObserverManager.unregister(this);
		super.onDestroy();
	}
}

/*
 * Pages through a list of image URLs full screen, with options to share the current one or save it
 * as a JPEG. startPreview puts the position and the URL list, a JSON array string, into the
 * intent, and also sets the static save_path, drawableId and titletextStr that the activity reads
 * later. A launch that does not go through startPreview keeps the older or default values. Init
 * parses the list and gives it to SamplePagerAdapter, which loads each page's bitmap through the
 * one Volley queue held in mQueue. The page listener keeps the "n/total" title current. The share
 * button and the long-press save both act on the page the pager is showing.
 */
package com.elbefen.photoview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.SystemBarTintManager;
import com.elbefen.mynciclib.photoview.HackyViewPager;
import com.elbefen.mynciclib.photoview.ImageDialogShow;
import com.elbefen.mynciclib.photoview.PhotoView;
import com.elbefen.share.ElbefenShareSDK;
import com.sina.weibo.sdk.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 类说明:图片预览
 */
public class Activity_ImgPreview extends Activity {	
	private Context context=null;

	private JSONArray imgurlArray=null;
	private ViewPager mViewPager;

	String imgurl = "";

	Bitmap  share_bitmap=null;
	private TextView title_tv;
	private View leftView,rightView;
	BaseDialog dialog;
	RequestQueue mQueue;

	int position=0;
	SamplePagerAdapter adapter = null;
	ElbefenShareSDK shareSDK = null;

	/**
	 * The share text passed to every setShareContent call.
	 */
	static String sharetext="查看图片";
	static String titletextStr=""; // 值 + 图片分享
	/**
	 * Set by startPreview and passed to the share SDK with every share.
	 */
	private static int drawableId;

	/**
	 * Derived from ImageDialogShow.savePath, so it is only meaningful after createFileDir has run
	 * in startPreview.
	 */
	private static String save_path="";

	/**
	 * 开始预览
	 * @param position 顺序
	 * @param imgurl 原始图片列表
	 */
	public static void startPreview(Activity context, int position, String imgurl, int appDrawableId){
		Intent i=new Intent(context,Activity_ImgPreview.class);
		i.putExtra("position",position);
		// Init parses this string as a JSONArray, so it must hold a JSON array of URL strings.
		i.putExtra("imgurl",imgurl);

		//储存目录
		ImageDialogShow.createFileDir(context);
		save_path=ImageDialogShow.savePath+"/Img/";

		drawableId = appDrawableId;

		try {
			//分享标题
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getApplication().getPackageName(), 0);
			// The app label is joined with the suffix, so a label of "Demo" gives "Demo图片分享"; if
			// the package lookup fails, titletextStr keeps its previous value.
			String appName =  pinfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
			titletextStr = appName+"图片分享";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		context.startActivity(i);
	}

	public void onCreate(Bundle savedInstanceState) {
		// Window features are requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ss_activity_imgpreview);

		SystemBarTintManager.setSystemTitleColor(this, Color.parseColor("#000000"), false);

		Init();
	}

	public void Init(){
		leftView = findViewById(R.id.leftView);
		rightView = findViewById(R.id.rightView);
		title_tv = (TextView) findViewById(R.id.title_tv);

		context = this;
		mQueue = Volley.newRequestQueue(context);

		shareSDK = new ElbefenShareSDK(this);

		mViewPager = (HackyViewPager) findViewById(R.id.previewviewpager);
		//获取图片原始列表
		try{
			// Missing extras or a string that is not a JSON array both land in the catch block,
			// which shows a toast and finishes before any adapter is set.
			imgurlArray=new JSONArray(this.getIntent().getExtras().getString("imgurl"));
		}catch (Exception e){
			Toast.makeText(context,"未获取到图片",Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		//获取初始小图位置
		try{
			// Falls back to page 0 if the position cannot be read.
			position = this.getIntent().getExtras().getInt("position");
		}catch (Exception ex){
			position = 0;
		}
		adapter = new SamplePagerAdapter(imgurlArray);
		mViewPager.setAdapter(adapter);
		try{
			// Shown one-based, so position 2 of five images reads "3/5".
			title_tv.setText((position + 1) + "/"+imgurlArray.length());
		}catch (Exception e){
			e.printStackTrace();
		}
		
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				try {
					// imgurl is written only here; the share handler reads the pager's current
					// item directly.
					imgurl = imgurlArray.getString(arg0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				title_tv.setText((arg0 + 1) + "/"+imgurlArray.length());
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Cleared so a bitmap from an earlier share is not reused.
					share_bitmap=null;
					final String imurl=imgurlArray.getString(mViewPager.getCurrentItem());
					// Max width and height of 0 load the image at full size, and RGB_565 uses 2
					// bytes per pixel.
					ImageRequest imageRequest=new ImageRequest(imurl,
							new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap response) {
									try{
										share_bitmap=response;
										// Runs after the download finishes and sends the content
										// again, this time with the downloaded bitmap.
										shareSDK.setShareContent(titletextStr,sharetext,titletextStr,imurl,imurl,share_bitmap,drawableId);
									}catch (Exception e){
										e.printStackTrace();
									}
								}
							}, 0, 0, Bitmap.Config.RGB_565,
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							});
					// The request is asynchronous, so the setShareContent call just below runs
					// first with share_bitmap still null.
					mQueue.add(imageRequest);
					shareSDK.setShareContent(titletextStr,sharetext,titletextStr,imurl,imurl,share_bitmap,drawableId);
					// The share dialog opens right away rather than waiting for the image; if the
					// download fails, the content stays as it was set with a null bitmap.
					shareSDK.adddialog_share(context, BaseDialog.STYLE_BOTTOM_TRAN_DARK, titletextStr);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Text","抛出了异常："+e.getMessage());
					Log.e("Text","图片ID："+drawableId);
				}
			}
		});
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Called after the adapter and the listener are in place, so the pager opens on the page
		// that was tapped.
		mViewPager.setCurrentItem(position);
	}

	private void showtoast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();						
	}

	class SamplePagerAdapter extends PagerAdapter {
		private View mCurrentView;
		/**
		 * Holds the same JSONArray that Init parsed; nothing here copies it.
		 */
		private JSONArray imgurlArray=null;
		public SamplePagerAdapter(JSONArray urls){
			imgurlArray = urls;
		}
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The pager reports its current page here, and the save action reads it back through
			// getPrimaryItem.
			mCurrentView = (View)object;
		}
		public View getPrimaryItem(){
			return mCurrentView;
		}
		@Override
		public int getCount() {
			// An adapter with no list shows no pages instead of throwing.
			return imgurlArray == null ? 0 : imgurlArray.length();
		}
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(context).inflate(R.layout.viewpager_item, null);
			final PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_photo);
			try{
				// Each call to instantiateItem queues a new request, so a page that was destroyed
				// and is built again fetches its image again.
				ImageRequest imageRequest=new ImageRequest(imgurlArray.getString(position),
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap response) {
								try{
									photoView.setImageBitmap(response);
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						}, 0, 0, Bitmap.Config.RGB_565,
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								try{
									// A failed load shows the loading drawable, the same image
									// shown when the URL itself cannot be read.
									photoView.setImageResource(R.drawable.loading);
								}catch (Exception e){
									e.printStackTrace();
								}
							}
						});
	        	mQueue.add(imageRequest);
			}catch(Exception ex){
				//无法获取图片地址时显示默认图
				photoView.setImageResource(R.drawable.loading);	
			}
						
			// The page has to be added to the container here, because destroyItem removes it by
			// the same object that is returned.
			container.addView(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);	
			
			photoView.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View arg0) {									
					BaseDialog dialog;				
					// Builds a confirmation dialog; only the dialogsure button goes on to save.
					dialog = new BaseDialog(context, "base",
							BaseDialog.STYLE_COLOR_RED,new BaseDialogListener() {

								@Override
								public void OnClick(Dialog dialog, View view,
										String result) {
									dialog.cancel();					
									try{
										if (view.getId() == R.id.dialogsure) {
												//点击确定获取
												try{					
													// Reads the pager's primary page, meaning the page
													// on screen, and not the view that was long-pressed.
													PhotoView getimg=((PhotoView) adapter.getPrimaryItem().findViewById(R.id.iv_photo));
													Bitmap savebit = BitmapDispose.drawableToBitmap(getimg.getDrawable());//取得大图原始数据	

													if(savebit!=null){								
														// The file is named with the current time in
														// milliseconds, so two saves a millisecond or more
														// apart do not overwrite each other.
														String save=save_path+System.currentTimeMillis() + ".jpg";											
														// A file that cannot be written is reported as a failure.
														if(BitmapDispose.saveBitmap_JPEG(save, savebit, 90)){
															Toast.makeText(context,"图片已保存至"+save,Toast.LENGTH_LONG).show();;
														}else{
															Toast.makeText(context,"图片获取失败!",Toast.LENGTH_SHORT).show();
														}
														savebit.recycle();
													}else{
														Toast.makeText(context,"图片获取失败!",Toast.LENGTH_SHORT).show();
													}
													savebit=null;									
												}catch(Exception ex){
													Toast.makeText(context,"图片获取失败!",Toast.LENGTH_SHORT).show();
													ex.printStackTrace();
												}
										}
									}catch(Exception ex){
										ex.printStackTrace();
									}
								}
					});
					dialog.setTitleText("提示");
					dialog.setContentText("确定要保存图片吗？");
					dialog.setButtonText("确定","取消");
					dialog.show();
					
					// Returning false leaves the long click unconsumed.
					return false;
				}			
			});
			return view;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are identified by their views, because instantiateItem returns the view
			// itself.
			return view == object;
		}
	}

	@Override
	protected void onDestroy() {
		// The screen's own request queue ends with it, and its dispatcher threads with the queue.
		mQueue.stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (shareSDK.weiboShare != null) {
				// Passes activity results on to the share SDK's Weibo object when one exists.
				shareSDK.weiboShare.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Shows a swipeable gallery of images whose URLs arrive as a JSON array string in the "imgurl"
 * extra, opening at the "position" extra. Each page loads its image through the shared Volley
 * queue into a zoomable PhotoView, and the title shows the one-based page number over the total. A
 * long press offers to save the shown page as a JPEG under save_path. The right title button
 * fetches the current image and opens the share dialog, and results are passed on to the Weibo
 * share handler through onActivityResult.
 */
package com.elbefen.bjrs.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.SystemBarTintManager;
import com.elbefen.mynciclib.photoview.HackyViewPager;
import com.elbefen.mynciclib.photoview.PhotoView;

import org.json.JSONArray;
import org.json.JSONException;

public class Activity_ImgPreview extends Activity {
	private Context context = null;
	private JSONArray imgurlArray = null;

	private View leftView;
	private View rightView;
	private TextView title_tv;

	/**
	 * Updated on each page selection, but the share button reads the pager's current item instead.
	 */
	String imgurl = "";
	String sharetext = "查看图片";
    String titletextStr = "人社学习通图片分享";
	Bitmap share_bitmap = null;
	int position = 0;

	private String save_path = "";
	BaseDialog dialog;
    
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hhgimgpreview);
		SystemBarTintManager.setSystemTitleColor(this,
				Color.parseColor("#000000"), false);
		// Saves go to external storage when it is mounted, otherwise to the app's private files
		// directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 判断sdcard是否存在
			save_path = Environment.getExternalStorageDirectory().getPath()
					+ "/Elbefen/HHG_News_Img/";// 取得sdcard文件路径
		} else {
			save_path = getFilesDir().getPath() + "/Elbefen//HHG_News_Img/";
		}
		Init();
	}

	public void Init() {
		this.leftView = findViewById(R.id.leftView);
		this.rightView = findViewById(R.id.rightView);
		title_tv = (TextView) findViewById(R.id.title_tv);
		context = this;
		mViewPager = (HackyViewPager) findViewById(R.id.previewviewpager);

		// If the extras bundle is missing or the value is not a JSON array, this throws, and the
		// activity toasts and closes before any adapter is built.
		try {
			imgurlArray = new JSONArray(getIntent().getExtras().getString(
					"imgurl"));
		} catch (Exception e) {
			Toast.makeText(context, "未获取到图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// getInt already returns 0 for an absent key, and the catch falls back to the first page
		// as well.
		try {
			position = getIntent().getExtras().getInt("position");
		} catch (Exception e) {
			position = 0;
		}
		adapter = new SamplePagerAdapter(imgurlArray);
		mViewPager.setAdapter(adapter);

		try {
			// Shows the one-based index: position 2 in an array of 5 URLs reads 3/5.
			title_tv.setText((position + 1) + "/" + imgurlArray.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mViewPager
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// 当页面已经停下来之后调用
						try {
							// Here position is the listener's parameter, not the field, which
							// still holds the starting index.
							imgurl = imgurlArray.getString(position);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						title_tv.setText((position + 1) + "/"
								+ imgurlArray.length());
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {

					}
				});

		// Clears any earlier bitmap, queues a Volley request for the current page's URL and opens
		// the share dialog at once. Volley delivers responses later on the main thread, so the
		// first setShareContent call runs with a null bitmap. onResponse calls it again with the
		// downloaded image. A failed download leaves the share content without a bitmap.
		rightView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					share_bitmap = null;
					final String imurl = imgurlArray.getString(mViewPager
							.getCurrentItem());
					ImageRequest imageRequest = new ImageRequest(
							imurl,
							new Response.Listener<Bitmap>() {
								public void onResponse(Bitmap response) {
									try {
										share_bitmap = response;
										ApplicationApp.shareSDK.setShareContent(titletextStr, sharetext, titletextStr, imurl, imurl, share_bitmap, R.drawable.ic_launcher128);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, 0, 0, Bitmap.Config.RGB_565,
							new Response.ErrorListener() {
								public void onErrorResponse(VolleyError error) {
								}
							});
					ApplicationApp.mQueue.add(imageRequest);
					ApplicationApp.shareSDK.setShareContent(titletextStr, sharetext,
							titletextStr, imurl, imurl,
							share_bitmap, R.drawable.ic_launcher128);
					ApplicationApp.shareSDK.adddialog_share(
							context, BaseDialog.STYLE_BOTTOM_TRAN_DARK, titletextStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		leftView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Runs last, after the listener is attached. For a start position of 0 no page change
		// fires, so the title must be set directly above.
		mViewPager.setCurrentItem(position);
	}

	private void showtoast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds one page per URL from the same JSON array. setPrimaryItem records the page the pager
	 * treats as current, so the save dialog can read that page's PhotoView.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private JSONArray imgurlArray = null;
		private View mCurrentView;

		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			mCurrentView = (View) object;
		}

		public View getPrimaryItem() {
			return mCurrentView;
		}

		public SamplePagerAdapter(JSONArray imgurlArray) {
			this.imgurlArray = imgurlArray;
		}

		@Override
		public int getCount() {
			return imgurlArray == null ? 0 : imgurlArray.length();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
				View view = LayoutInflater.from(context).inflate(
						R.layout.viewpager_item, null);
				final PhotoView photoView = (PhotoView) view
						.findViewById(R.id.iv_photo);

				try {
					ImageRequest imageRequest = new ImageRequest(
							this.imgurlArray.getString(position),
							new Response.Listener<Bitmap>() {
								public void onResponse(Bitmap response) {
									try {
										photoView.setImageBitmap(response);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}, 0, 0, Bitmap.Config.RGB_565,
							new Response.ErrorListener() {
								public void onErrorResponse(VolleyError error) {
									try {
										photoView
												.setImageResource(R.drawable.loading);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					ApplicationApp.mQueue.add(imageRequest);
				} catch (Exception e) {
					photoView.setImageResource(R.drawable.loading);
				}

				container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);

			// Asks before saving; returning false leaves the long press unconsumed.
			photoView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
                    BaseDialog dialog = new BaseDialog(context, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View view, String editTextStr) {
                            // Every button closes the dialog, but only the confirm button saves.
                            // The image comes from the adapter's primary page rather than the
                            // pressed view, and the millisecond timestamp in the file name keeps
                            // saves made at different moments apart.
                            dialog.cancel();
                            int id = view.getId();
                            try {
                                if (id == R.id.dialogsure) {
                                    PhotoView photoView = (PhotoView) adapter
                                            .getPrimaryItem().findViewById(
                                                    R.id.iv_photo);
                                    Bitmap savebit = BitmapDispose.drawableToBitmap(photoView.getDrawable());
                                    if(savebit!=null){
                                        String save = save_path + System.currentTimeMillis()
                                                + ".jpg";
                                        // A file that cannot be written is reported as a failure.
                                        if (BitmapDispose.saveBitmap_JPEG(save, savebit, 90)) {
                                            Toast.makeText(context,
                                                    "图片已保存至" + save, Toast.LENGTH_LONG).show();;
                                        } else {
                                            Toast.makeText(context,
                                                    "图片获取失败!", Toast.LENGTH_SHORT).show();;
                                        }
                                        // The bitmap is recycled after either outcome of the
                                        // write.
                                        savebit.recycle();
                                    }
                                    else{
                                        Toast.makeText(context,
                                                "图片获取失败!", Toast.LENGTH_SHORT).show();;
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(context,
                                        "图片获取失败!", Toast.LENGTH_SHORT).show();;
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.setTitleText("提示");
                    dialog.setContentText("确定要保存图片吗？");
                    dialog.setButtonText("确定", "取消");
                    dialog.show();
                    return false;
                }
			});
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
            // Pairs with instantiateItem, which adds the page. isViewFromObject compares
            // identities because the page view itself is the key object.
            container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	private ViewPager mViewPager;

	SamplePagerAdapter adapter = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Forwards every activity result to the Weibo share handler when one exists;
			// exceptions are only logged.
			if (ApplicationApp.shareSDK.weiboShare != null)
				ApplicationApp.shareSDK.weiboShare.onActivityResult(requestCode, resultCode,
						data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

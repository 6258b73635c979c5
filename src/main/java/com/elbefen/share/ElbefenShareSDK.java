/*
 * Shares one piece of content (title, text, link and image) to WeChat chat or timeline, QQ, Weibo,
 * SMS or an on-screen QR code, and also hands payment requests to ZhiFuBao. The constructor
 * creates the process-wide WeChat and QQ clients if they do not exist yet. setShareContent is
 * meant to run before a chooser dialog opens. A grid tap in a chooser resolves the image,
 * dispatches on the tapped label to the matching share method, and then closes the chooser. The
 * share methods read the fields set by setShareContent and scale their thumbnails with zoomImage.
 */
package com.elbefen.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogChooseListener;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.share.weiboapi.WeiBoShare;
import com.elbefen.zhifu.zhifubao.ZhiFuBao;
import com.sina.weibo.sdk.R;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

public class ElbefenShareSDK {

	/**
	 * Title read by QQ, Weibo, SMS and WeChat chat shares; when null or empty, WeChat sends a
	 * placeholder title for both scenes instead.
	 */
	private String title;
	private String content;
	/**
	 * Used as the WeChat title only when wechatShare gets flag 1, and only if title itself is
	 * non-empty.
	 */
	private String pengyouquanTitle;
	/**
	 * Link for every channel; when null or empty the choosers leave out the QR code entry and QQ
	 * gets no targetUrl.
	 */
	private String url;
	/**
	 * Image address sent only to QQ as imageUrl; WeChat and Weibo thumbnails come from bitmap or
	 * imgResourceId instead.
	 */
	private String imgurl;
	/**
	 * Drawable decoded whenever bitmap is null, both before a chooser tap is dispatched and as the
	 * thumbnail fallback in each share method.
	 */
	private int imgResourceId;
	/**
	 * Thumbnail source; if it is null at the first chooser tap, it is filled from imgResourceId
	 * and kept for later shares.
	 */
	private Bitmap bitmap;

	/**
	 * Most recently opened chooser; the listeners of each chooser call finish() through this field
	 * rather than through a local.
	 */
	BaseDialog sharedialog;

	/**
	 * Static, so all instances share the WeChat client created by the first constructor call, with
	 * that caller's context.
	 */
	public static IWXAPI wxapi;
	public WeiBoShare weiboShare = null;
	/**
	 * Static QQ client, created once like wxapi; QQshare skips sharing while it is null.
	 */
	public static Tencent mTencent = null;

	private Context context_share = null;

	/**
	 * Each client is created only while its static field is still null, so later instances reuse
	 * the first ones.
	 */
	public ElbefenShareSDK(Context context) {
		context_share = context;

		if (wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(context, ALLKEY.WX_APP_ID, false);
			wxapi.registerApp(ALLKEY.WX_APP_ID);
		}

		/********************** qq **********************/
		if (mTencent == null)
			mTencent = Tencent.createInstance(ALLKEY.QQ_APPID, context);

	}

	/**
	 * Replaces all seven share fields at once; the chooser checks url only when it is built, and
	 * the share methods read these fields when an item is tapped.
	 */
	public void setShareContent(String title, String content, String pengyouquanTitle, String url, String imgurl,
			Bitmap bitmap, int imgResourceId) {
		this.title = title;
		this.content = content;
		this.pengyouquanTitle = pengyouquanTitle;
		this.url = url;
		this.imgurl = imgurl;
		this.imgResourceId = imgResourceId;
		this.bitmap = bitmap;
	}

	/**
	 * 分享对话框
	 * 
	 * @param context
	 * @param dialogStyle
	 *            对话框样式
	 * @param share_title
	 *            分享的标题文字
	 */
	public void adddialog_share(final Context context, int dialogStyle, final String share_title) {
		// Labels and drawable ids are parallel lists: the grid shows entry i with icon i, and the
		// tap handler looks the label up by itemid, so both lists must keep the same order.
		ArrayList<String> list_item_type = new ArrayList<String>();
		list_item_type.add("微信");
		list_item_type.add("朋友圈");
		list_item_type.add("QQ");
		list_item_type.add("微博");
		list_item_type.add("短信");

		ArrayList<Integer> list_item_value = new ArrayList<Integer>();
		list_item_value.add(R.drawable.share_weixin_no_press);
		list_item_value.add(R.drawable.share_pengyouquan_no_press);
		list_item_value.add(R.drawable.share_qq_no_press);
		list_item_value.add(R.drawable.share_weibo_no_press);
		list_item_value.add(R.drawable.share_msg_no_press);

		// The QR entry is appended last and only for a non-empty url; for example, url "" gives a
		// five-item grid.
		if (url != null && url.length() > 0) {
			list_item_type.add("二维码");
			list_item_value.add(R.drawable.share_qr_no_press);
		}

		// The button listener only closes the chooser; any failure in finish() is printed and
		// ignored.
		sharedialog = new BaseDialog(context, "choice_menut", dialogStyle,
				new BaseDialogListener() {
					/**
					 * @note 对话框按钮回调
					 */
					@Override
					public void OnClick(Dialog dlg, View view, String editTextStr) {
						try {
							sharedialog.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		sharedialog.setTitleText(share_title);

		sharedialog.setgridviewadapter(list_item_type, list_item_value, R.layout.share_dialog_item, R.id.share_item_img,
				R.id.share_item_text, new BaseDialogChooseListener() {

					@Override
					public void OnItemClick(Dialog dialog, View view, final int itemid) {
						try {

							/* 获取bitmap对象 */
							if (bitmap == null) {
								// Decoding here writes the field, so the image is resolved once
								// and is used by every branch below and by later taps.
								bitmap = BitmapFactory.decodeResource(context.getResources(), imgResourceId);
							}

							// Dispatch is by label text, so a label in the list above that is not
							// matched here makes the tap do nothing except close the chooser.
							if (list_item_type.get(itemid).equals("微信")) {
								if (wxapi.isWXAppInstalled()) {
									// 0 selects the WeChat chat scene and 1 the timeline, as
									// mapped in wechatShare.
									wechatShare(0, context);
								} else {
									Toast.makeText(context, "请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
								}
							} else if (list_item_type.get(itemid).equals("朋友圈")) {
								if (wxapi.isWXAppInstalled()) {
									wechatShare(1, context);
								} else {
									Toast.makeText(context, "请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
								}
							} else if (list_item_type.get(itemid).equals("QQ")) {
								// QQ is detected by its package name through DataDispose, not
								// through the Tencent client.
								if (DataDispose.isApplicationInstalled(context, "com.tencent.mobileqq")) {
									try {
										// Wrapped separately, so a QQ failure is printed here and
										// the chooser still closes.
										QQshare(context);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(context, "请检查您的手机是否安装了QQ！或者升级QQ版本！", Toast.LENGTH_SHORT).show();
								}
							} else if (list_item_type.get(itemid).equals("短信")) {
								// Fields are joined by string concatenation, so a null title,
								// content or url appears as the text "null".
								sendSMS("【" + title + ":" + content + ":" + url + "】", context);
							} else if (list_item_type.get(itemid).equals("二维码")) {
								/* 显示二维码 */
								final BaseDialog qRCodeDialog = new BaseDialog(context, "self_define",
										BaseDialog.STYLE_WHITE_COLOR_11ABE9, null);

								// Casts context to Activity, so the QR entry needs an Activity
								// context; a ClassCastException is caught below and the chooser
								// just closes.
								LayoutInflater inflater = ((Activity) context).getLayoutInflater();
								View qRCodeView = inflater.inflate(R.layout.share_showqrcode, null);
								ImageView qrImg = (ImageView) qRCodeView.findViewById(R.id.qrimg);
								TextView textTv = (TextView) qRCodeView.findViewById(R.id.txt_hint);
								textTv.setText(share_title);

								// This local bitmap shadows the field, so the QR image never
								// replaces the share thumbnail; it is null when encoding fails.
								Bitmap bitmap = QRCode.AndroidQREncode(url);
								qrImg.setImageBitmap(bitmap);

								qRCodeDialog.setSelfDefineView(qRCodeView);
								// Hides the title view so only the inflated QR layout, with
								// share_title as its hint, is shown.
								qRCodeDialog.dialogtitle.setVisibility(View.GONE);

								qRCodeDialog.setCancelable(true);
								qRCodeDialog.setCanceledOnTouchOutside(true);
								// 显示对话框
								qRCodeDialog.show();
							} else if (list_item_type.get(itemid).equals("微博")) {
								// No install check for Weibo here; weiboShare catches its own
								// exceptions.
								weiboShare(context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs after every tap, including failed ones, because the try above
						// catches all exceptions.
						sharedialog.finish();
					}
				});

		sharedialog.setCancelable(true);
		sharedialog.setCanceledOnTouchOutside(true);
		sharedialog.setButtonText("", "取消");

		// A dim amount of 0 leaves the screen behind the chooser undimmed.
		sharedialog.getWindow().setDimAmount(0);
		// 显示对话框
		sharedialog.show();
	}

	/**
	 * 分享对话框（不含微博）
	 * 
	 * @param context
	 * @param dialogStyle
	 *            对话框样式
	 * @param share_title
	 *            分享的标题文字
	 */
	public void adddialog_share1(final Context context, int dialogStyle, final String share_title) {
		// Same flow as adddialog_share but without a Weibo entry, so when a url is set the QR code
		// is the fifth item instead of the sixth.
		ArrayList<String> list_item_type = new ArrayList<String>();
		list_item_type.add("微信");
		list_item_type.add("朋友圈");
		list_item_type.add("QQ");
		list_item_type.add("短信");

		ArrayList<Integer> list_item_value = new ArrayList<Integer>();
		list_item_value.add(R.drawable.share_weixin_no_press);
		list_item_value.add(R.drawable.share_pengyouquan_no_press);
		list_item_value.add(R.drawable.share_qq_no_press);
		list_item_value.add(R.drawable.share_msg_no_press);

		if (url != null && url.length() > 0) {
			list_item_type.add("二维码");
			list_item_value.add(R.drawable.share_qr_no_press);
		}

		sharedialog = new BaseDialog(context, "choice_menut", dialogStyle,
				new BaseDialogListener() {
					/**
					 * @note 对话框按钮回调
					 */
					@Override
					public void OnClick(Dialog dlg, View view, String editTextStr) {
						try {
							sharedialog.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		sharedialog.setTitleText(share_title);

		sharedialog.setgridviewadapter(list_item_type, list_item_value, R.layout.share_dialog_item, R.id.share_item_img,
				R.id.share_item_text, new BaseDialogChooseListener() {

					@Override
					public void OnItemClick(Dialog dialog, View view, final int itemid) {
						try {

							/* 获取bitmap对象 */
							if (bitmap == null) {
								bitmap = BitmapFactory.decodeResource(context.getResources(), imgResourceId);
							}

							if (list_item_type.get(itemid).equals("微信")) {
								if (wxapi.isWXAppInstalled()) {
									wechatShare(0, context);
								} else {
									Toast.makeText(context, "请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
								}
							} else if (list_item_type.get(itemid).equals("朋友圈")) {
								if (wxapi.isWXAppInstalled()) {
									wechatShare(1, context);
								} else {
									Toast.makeText(context, "请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
								}
							} else if (list_item_type.get(itemid).equals("QQ")) {
								if (DataDispose.isApplicationInstalled(context, "com.tencent.mobileqq")) {
									try {
										QQshare(context);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(context, "请检查您的手机是否安装了QQ！或者升级QQ版本！", Toast.LENGTH_SHORT).show();
								}
							} else if (list_item_type.get(itemid).equals("短信")) {
								sendSMS("【" + title + ":" + content + ":" + url + "】", context);
							} else if (list_item_type.get(itemid).equals("二维码")) {
								/* 显示二维码 */
								final BaseDialog qRCodeDialog = new BaseDialog(context, "self_define",
										BaseDialog.STYLE_WHITE_COLOR_11ABE9, null);

								LayoutInflater inflater = ((Activity) context).getLayoutInflater();
								View qRCodeView = inflater.inflate(R.layout.share_showqrcode, null);
								ImageView qrImg = (ImageView) qRCodeView.findViewById(R.id.qrimg);
								TextView textTv = (TextView) qRCodeView.findViewById(R.id.txt_hint);
								textTv.setText(share_title);

								Bitmap bitmap = QRCode.AndroidQREncode(url);
								qrImg.setImageBitmap(bitmap);

								qRCodeDialog.setSelfDefineView(qRCodeView);
								qRCodeDialog.dialogtitle.setVisibility(View.GONE);

								qRCodeDialog.setCancelable(true);
								qRCodeDialog.setCanceledOnTouchOutside(true);
								// 显示对话框
								qRCodeDialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						sharedialog.finish();
					}
				});

		sharedialog.setCancelable(true);
		sharedialog.setCanceledOnTouchOutside(true);
		sharedialog.setButtonText("", "取消");

		sharedialog.getWindow().setDimAmount(0);
		// 显示对话框
		sharedialog.show();
	}

	/**
	 * 支付宝支付
	 * 
	 * @param activity
	 * @param dialogStyle
	 *            对话框样式
	 * @param boardcastStr
	 *            支付结果的广播动作
	 * @param datajo
	 *            订单信息
	 */
	public void zhifubao_pay(Activity activity, int dialogStyle, String boardcastStr, JSONObject datajo) {
		// Only delegates: ZhiFuBao gets the activity, dialog style and broadcast action, and
		// zhifubaopay receives the order data in datajo.
		ZhiFuBao zfb = new ZhiFuBao(activity, dialogStyle, boardcastStr);
		zfb.zhifubaopay(datajo);
	}

	/** QQ 分享 */
	public void QQshare(final Context ctx) {
		// Only non-empty values go into the bundle, so a missing key, never an empty string,
		// reaches shareToQQ.
		final Bundle params = new Bundle();
		if (title != null && title.length() > 0)
			params.putString("title", title);
		if (url != null && url.length() > 0)
			params.putString("targetUrl", url);
		if (content != null && content.length() > 0)
			params.putString("summary", content);
		if (imgurl != null && imgurl.length() > 0)
			params.putString("imageUrl", imgurl);
		// shareToQQ is posted to the main thread handler, so QQshare returns at once and the share
		// runs later; the callbacks only toast the outcome.
		ThreadManager.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (null != mTencent) {
					mTencent.shareToQQ((Activity) ctx, params, new IUiListener() {

						@Override
						public void onCancel() {
							Toast.makeText(ctx, "分享取消", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onComplete(Object response) {
							Toast.makeText(ctx, "分享成功", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(UiError error) {
							Toast.makeText(ctx, "分享失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/** 调用新浪微博分享 */
	public void weiboShare(final Context ctx) {
		try {
			// A new WeiBoShare is built on every call; canSendMulMessage chooses between the
			// multi-message and the single-message format, and both carry the same kind of webpage
			// object.
			weiboShare = new WeiBoShare((Activity) ctx);
			if (weiboShare.canSendMulMessage()) {
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				WebpageObject mediaObject = new WebpageObject();

				mediaObject.identify = Utility.generateGUID();
				mediaObject.title = title;
				mediaObject.description = content;
				try {
					// No null check here: a null bitmap makes zoomImage throw, and the catch falls
					// back to the drawable from imgResourceId.
					mediaObject.setThumbImage(zoomImage(bitmap, 128, 128));
				} catch (Exception e) {
					Bitmap thumb = BitmapFactory.decodeResource(ctx.getResources(), imgResourceId);
					mediaObject.setThumbImage(thumb);
				}
				mediaObject.actionUrl = url;
				mediaObject.defaultText = "";
				weiboMessage.mediaObject = mediaObject;
				weiboShare.sendMessage(weiboMessage);
			} else {
				WeiboMessage weiboMessage = new WeiboMessage();
				WebpageObject mediaObject = new WebpageObject();

				mediaObject.identify = Utility.generateGUID();
				mediaObject.title = title;
				mediaObject.description = content;
				try {
					// This branch checks for null first, so its catch only handles scaling
					// failures.
					if (null != bitmap) {
						mediaObject.setThumbImage(zoomImage(bitmap, 128, 128));
					} else {
						Bitmap thumb = BitmapFactory.decodeResource(ctx.getResources(), imgResourceId);
						mediaObject.setThumbImage(thumb);
					}
				} catch (Exception e) {
					Bitmap thumb = BitmapFactory.decodeResource(ctx.getResources(), imgResourceId);
					mediaObject.setThumbImage(thumb);
				}
				mediaObject.actionUrl = url;
				mediaObject.defaultText = "";
				weiboMessage.mediaObject = mediaObject;
				weiboShare.sendMessage(weiboMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------WX----SHARE-----------------------
	public void wechatShare(int flag, Context context) {
		try {
			WXWebpageObject webpage = new WXWebpageObject();
			// Title, description and thumbnail are wrapped in a webpage message that points at
			// url.
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);

			// An empty title overrides both scenes; otherwise flag 1 takes pengyouquanTitle and
			// any other flag takes title.
			if (title == null || title.length() == 0) {
				msg.title = "没有获取到标题！";
			} else {
				if (flag == 1) {
					msg.title = pengyouquanTitle;
				} else {
					msg.title = title;
				}
			}

			// Descriptions shorter than 10 characters are replaced; for example, content "Hello"
			// (5 characters) becomes the placeholder, while a 10-character text is sent as is.
			if (content == null || content.length() < 10) {
				msg.description = "请点击查看详细！";
			} else {
				msg.description = content;
			}

			// 设置缩略图
			try {
				if (bitmap != null) {
					// Scaled to exactly 120x120 whatever the source shape; any failure falls back
					// to the unscaled drawable from imgResourceId.
					msg.setThumbImage(zoomImage(bitmap, 120, 120));
				} else {
					Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), imgResourceId);
					msg.setThumbImage(thumb);
				}
			} catch (Exception e) {
				Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), imgResourceId);
				msg.setThumbImage(thumb);
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds is the transaction string, so requests sent in
			// different milliseconds get different ids.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// Only flag 0 maps to the chat scene; every other value, not just 1, goes to the
			// timeline.
			req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

			boolean ret = wxapi.sendReq(req);

			// A false result from sendReq is reported with a toast; exceptions anywhere above
			// reach the generic toast below.
			if (!ret) {
				Toast.makeText(context, "调用微信分享失败！", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(context, "未知错误，请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 缩放图片至指定大小
	 * 
	 * @param bgimage
	 *            需要缩放的图片
	 * @param newWidth
	 *            缩放后的宽度
	 * @param newHeight
	 *            缩放后的高度
	 * @return bitmap
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		// bgimage must be non-null, because getWidth above throws otherwise; the catch blocks in
		// the share methods turn that throw into the drawable fallback.
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		// Width and height are scaled independently, so the aspect ratio is not kept: a 240x480
		// bitmap gets factors 0.5 and 0.25 and becomes 120x120.
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// Passing the full source rectangle together with the matrix yields a bitmap of the scaled
		// size, and the true flag filters while scaling.
		return Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
	}

	public void sendSMS(String smsBody, Context context) {
		// smsto: with no number opens the SMS composer without a recipient, and the message text
		// arrives through the sms_body extra.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		context.startActivity(intent);
	}
}

/*
 * Changes the signed-in user's phone number in two server round trips. Tapping the get-code button
 * checks the typed number, runs the SMSAuthHelper check and, when that reports success, sends an
 * SMS code from a worker thread and starts a 30-second countdown; once a code is sent, the hidden
 * code input slides in. Filling that input posts the number and code in ModifyGetDataTask, which
 * on success stores the new number and finishes with result UPDATE_SELF_PHONE. Background work
 * reaches the UI only through handler, passing text in the shared toastStr field, while timeDelete
 * serves both as countdown and as the guard against resending.
 */
package com.elbefen.bjrs.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.CheckData;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.bjrs.view.BjrsProgressDialog;
import com.elbefen.mynciclib.helper.SMSAuthHelper;
import com.elbefen.mynciclib.lib.DLog;
import com.elbefen.mynciclib.lib.SystemBarTintManager;
import com.elbefen.mynciclib.view.VerificationCodeInput;

import java.util.List;

import org.json.JSONObject;

public class Activity_ModifyPhone extends Activity{
	private Context context;
	TextView get_smscode_tv;
	EditText user_phone_et;
	View delete_input_img;
	VerificationCodeInput input_auth_vcinput;
	SMSAuthHelper smsAuthHelper;
	/**
	 * Message codes for handler; each one selects a case in handleMessage.
	 */
	private final int HANDLER_SHOW_TOAST=1;
	private final int HANDLER_TIME_DELETE=2;
	private final int HANDLER_AUTH_FAIL=4;
	/**
	 * Result code passed to setResult once the new number is saved, so the caller can tell the
	 * phone changed.
	 */
	public final int UPDATE_SELF_PHONE=13;
	private final int HANDLER_DIALOG_DISMISS=5;
	private final int HANDLER_SEND_SMS_SUCCESS=6;
	BjrsProgressDialog loadingDialog = null;
	String authCode = "";
	String toastStr="",userPhoneNumberStr="";
	/**
	 * Seconds left before another code may be requested; any value above zero blocks the get-code
	 * button.
	 */
	int timeDelete = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// Must come before the content view is set, because a window feature cannot be requested
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		SystemBarTintManager.setSystemTitleColorResource(this, R.color.color_transparent, false);	
		setContentView(R.layout.activity_modifyphone);
		// init runs before addListener because it sets context, which addListener hands to
		// SMSAuthHelper and to the toasts.
		getViewId();
		init();
		addListener();
	}
	public void getViewId(){
		get_smscode_tv = (TextView) findViewById(R.id.modify_phone_get_smscode_tv);
		user_phone_et = (EditText) findViewById(R.id.modify_phone_user_phone_et);
		delete_input_img = findViewById(R.id.modify_phone_delete_input_img);
		input_auth_vcinput = (VerificationCodeInput) findViewById(R.id.modify_phone_input_auth_vcinput);
		// INVISIBLE rather than GONE keeps the view in layout, so getHeight in showInputAuthView
		// returns its real height.
		input_auth_vcinput.setVisibility(View.INVISIBLE);
	}
	public void addListener(){
		smsAuthHelper = new SMSAuthHelper(context, ApplicationApp.DIALOG_STYLE, new SMSAuthHelper.AuthSMSInterface() {
			@Override
			public void authResult(int type, boolean auth) {
				// Only a passed check sends the SMS; a failed one leaves the screen unchanged.
				if(auth){
					sendSMSAuthCode();
				}
			}
		});
		findViewById(R.id.return_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		get_smscode_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Kept in a field because the SMS thread and ModifyGetDataTask later read this
				// value rather than the live text.
				userPhoneNumberStr=user_phone_et.getText().toString();
				if(isMobilePhone(userPhoneNumberStr)){
					// While the countdown runs a tap does nothing, so no second code is sent
					// within the 30 seconds.
					if(timeDelete<=0){
						smsAuthHelper.auth(0, 20);
					}
                }else{
                	Toast.makeText(context, "请输入11位正确的手机号码!", Toast.LENGTH_SHORT).show();
                }
			}
		});
		input_auth_vcinput.setOnCompleteListener(new VerificationCodeInput.Listener() {
			@Override
			public void onComplete(String content) {
				// The code is kept for ModifyGetDataTask; the dialog created here is dismissed
				// when that task finishes.
				authCode=content;
				loadingDialog = new BjrsProgressDialog(context);
				loadingDialog.show();
				new ModifyGetDataTask().execute();
			}
		});
		user_phone_et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable ed) {
				// The clear button is shown only while the field holds text.
				if(user_phone_et.getText().length()==0) {
					delete_input_img.setVisibility(View.INVISIBLE);
				}else{
					delete_input_img.setVisibility(View.VISIBLE);
				}
			}
		});
		
		delete_input_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				user_phone_et.setText("");
			}
		});
	}
	/**
	 * True only when the whole string is exactly 11 digits: 12345678901 passes, while 1234567890
	 * (10 digits) or +12345678901 fails; a null phone throws NullPointerException.
	 */
	public static boolean isMobilePhone(String phone) {
        return phone.matches("\\d{11}");
    }
	public void init(){
		context=this;
		input_auth_vcinput.setInputType(InputType.TYPE_CLASS_NUMBER);
		delete_input_img.setVisibility(View.INVISIBLE);
	}
	public void showInputAuthView(){
		input_auth_vcinput.setVisibility(View.VISIBLE);
		// The view starts one full height above its place and slides to zero over 500 ms; with a
		// height of 120 px the offset runs from -120 to 0.
		int height = input_auth_vcinput.getHeight();
		final ValueAnimator animator = ValueAnimator.ofFloat(-height, 0);
		animator.setTarget(input_auth_vcinput);
		animator.setDuration(500).start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				input_auth_vcinput.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
	}
	/**
	 * The reply travels from the worker to the UI thread in editjo, not in the returned list,
	 * which is always null.
	 */
	private class ModifyGetDataTask extends AsyncTask<Void, Void, List<String>>{
		JSONObject editjo;
		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				// Any network or JSON failure leaves editjo null, which onPostExecute reports as a
				// generic failure.
				String result = NetDataLayer.edit_user_info("&phone="+userPhoneNumberStr+"&code="+authCode);
				editjo = new JSONObject(result);
				DLog.e("tag","editjo="+editjo.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			try {
				if (editjo != null) {
					// A checkData result of 0 means success: the number is saved in memory and in
					// preferences, the result code is set, and the early return skips the
					// code-input clearing below.
					if(CheckData.checkData(context, editjo)==0){
						toastStr="修改成功!";
						handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
						UserHelper.telephone = userPhoneNumberStr;
						ApplicationApp.sp.putString("telephone", UserHelper.telephone);
						setResult(UPDATE_SELF_PHONE);
						loadingDialog.dismiss();
						finish();
						return ;
					}else {
						String checkresult=CheckData.parseData(editjo);
						if(checkresult!=null&&checkresult.length()>0){
							toastStr=checkresult;
							handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
						}
					}
				} else {
					toastStr = "操作失败,请重试";
					handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached by every outcome except success: the code input is emptied for another try
			// and the dialog is closed.
			try {
				handler.sendEmptyMessage(HANDLER_AUTH_FAIL);
				loadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}
	public void sendSMSAuthCode() {
		// Set before the request so taps made during the network call are already blocked; the
		// countdown ticks start from this value.
		timeDelete=30;
		loadingDialog = new BjrsProgressDialog(context);
		loadingDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					String result=NetDataLayer.http_sendsmscode(userPhoneNumberStr);
					JSONObject resultJO=new JSONObject(result);
					// toastStr is written before its message is sent, so the handler shows this
					// text; the countdown tick is posted first and starts right away.
					if(CheckData.checkData(context, resultJO)==0){
						smsAuthHelper.sendSuccess();
						handler.sendEmptyMessage(HANDLER_TIME_DELETE);
						handler.sendEmptyMessage(HANDLER_SEND_SMS_SUCCESS);
						toastStr="短信发送成功，请注意查收！";
						handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
						handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
						return;
					}else if(resultJO.optString("errorcode").equals("-1")){
						toastStr=resultJO.optString("data");
						timeDelete=0;
						// For this one reply the code input is revealed just as on success; any
						// other -1 reply only shows its message.
						if(toastStr.equals("验证码已发送，请稍后再试！")){
							handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
							handler.sendEmptyMessage(HANDLER_SEND_SMS_SUCCESS);
						}else{
							handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on a failed reply or an exception: the countdown is cleared so the
				// get-code button works again, and the loading dialog is closed.
				timeDelete=0;
				handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
			}
		}).start();
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_SHOW_TOAST:
				Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_TIME_DELETE:
				// Each tick shows the remaining seconds, decrements and reposts itself one second
				// later; from 30 the label shows 30, 29 ... 1, and the tick after that, at zero,
				// shows the retry text, about 30 seconds after sending.
				if(timeDelete<=0){
					get_smscode_tv.setText("重新获取");
				}else{
					get_smscode_tv.setText(timeDelete+"秒后重新获取");
					timeDelete--;
					handler.sendEmptyMessageDelayed(HANDLER_TIME_DELETE, 1000);	
				}
				break;
			case HANDLER_AUTH_FAIL:
				input_auth_vcinput.setEmptyText();
				break;
			case HANDLER_DIALOG_DISMISS:
				try {
					// The dialog may already be gone, so it is dismissed only when present and
					// showing.
					if (null != loadingDialog && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case HANDLER_SEND_SMS_SUCCESS:
				// The check keeps a later success from replaying the slide-in.
				if(input_auth_vcinput.getVisibility()!=View.VISIBLE){
					showInputAuthView();
				}
				break;
			default:
				break;
			}
		}
	};
}

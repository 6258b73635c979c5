/*
 * Completes a newly registered user's profile: a Chinese nickname, a sex toggle, an optional
 * password and an avatar. The confirm button checks the fields, builds a query-string fragment and
 * hands it to set_user_info, which sends it on a worker thread. The avatar goes from the image
 * picker through cropping in onActivityResult to an upload thread. Both worker threads report back
 * only through handler, passing toast text in the shared toastStr field, and write their results
 * into UserHelper statics and ApplicationApp.sp. isBoy, which maleClick and fmaleClick set,
 * decides the sex value that is sent.
 */
package com.elbefen.bjrs.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.helper.KeyBoardOper;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.SystemBarTintManager;
import com.yongchun.library.view.ImageCropActivity;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 完善资料
 */
public class Activity_Reg_Success_User extends Activity {
	/**
	 * Message code for handler, which answers it with a toast naming the sex held in isBoy. Its
	 * value 1 differs from the 10, 11 and 12 codes below.
	 */
	public static final int CHOOSE_SEX = 1;//设置用户性别
	
	private ImageView set_face_img;
	
	private EditText nick_et,password_et;

	private TextView tv_username;
	
	/**
	 * True sends sex=0 and false sends sex=1 on confirm. Only maleClick and fmaleClick change it,
	 * and onCreate reaches fmaleClick when the stored UserHelper.userSex is "1".
	 */
	private boolean isBoy=true;
	
	private RelativeLayout set_sex_rl;
	private TextView sex_boy_tv,sex_girl_tv;
	private LinearLayout select_sex_ll;
	private TextView select_sex_tv;
	
	private Button sure_btn;
	
	private Context context;
	
	/**
	 * Query fragment handed to set_user_info. Each valid confirm tap reassigns it, starting with
	 * &loginname=, so values from an earlier tap never carry over.
	 */
	private String edit="";
	
	/**
	 * Time in milliseconds of the last Back press that showed the exit hint. The starting value of
	 * 0 makes the first press always show it.
	 */
	public long keybackTime = 0;
	
	/**
	 * Request code checked in onActivityResult for the cropped image, whose path is read from the
	 * "outputPath" extra.
	 */
	public final int PHOTOCUT = 69;
	
	/**
	 * Message codes the avatar upload thread posts to handler.
	 */
	public final int UPLOAD_USER_FACE_SUCCESS = 11;
	public final int UPLOAD_USER_FACE_FAILURE = 12;
	public static final int UPLOAD_SHOW_TOAST = 10;
	
	private String faceurl="";
	
	private String nickname="";
	
	private String sex="";
	
    String[] mItems = { "查看头像", "更换头像", "取消" };
    
	private TextWatcher phoneWatcher = new TextWatcher() {
		@Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        	
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,int count) {
        	
        }

        @Override
        public void afterTextChanged(Editable s) {
           
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		SystemBarTintManager.setSystemTitleColorResource(this,R.color.color_transparent,false);
		setContentView(R.layout.activity_reg_success_set);
		context = this;
		// If the intent has no extras, getExtras() returns null and the first call throws. The
		// catch then leaves all three fields at "". A missing key makes getString return null.
		try{
			faceurl = getIntent().getExtras().getString("faceurl");
			nickname = getIntent().getExtras().getString("loginname");
			sex = getIntent().getExtras().getString("sex");
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
		findById();
        Log.d("头像",UserHelper.userFace);
        password_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // A stored sex of "1" starts the toggle on the female side. Any other value keeps the male
        // default of isBoy.
        if(UserHelper.userSex.equals("1")){
        	fmaleClick();
        }
	}
	
	/**
	 * Binds the views and then calls listener(), so each listener is attached after its view field
	 * is set.
	 */
	private void findById() {
		set_face_img = (ImageView) findViewById(R.id.set_face_img);//头像
		
		nick_et = (EditText) findViewById(R.id.nick_et);//昵称
		password_et = (EditText) findViewById(R.id.password_et);//密码
		
		set_sex_rl = (RelativeLayout) findViewById(R.id.set_sex_rl);//设置性别
		sex_boy_tv = (TextView) findViewById(R.id.sex_boy_tv) ;
		sex_girl_tv = (TextView) findViewById(R.id.sex_girl_tv);
		
		select_sex_ll = (LinearLayout) findViewById(R.id.select_sex_ll);//选择性别
		select_sex_tv = (TextView) findViewById(R.id.select_sex_tv);//选择性别内容
		
		sure_btn = (Button) findViewById(R.id.sure_btn);//确定
		
		listener();
	}

	private void listener() {
		
		// A touch on the root view hides the keyboard. Returning false leaves the touch to the
		// view's normal handling.
		findViewById(R.id.activity_main_view).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KeyBoardOper.hideKeyBoard(context,
						set_face_img);
				return false;
			}
		});

		set_face_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// The picker's result comes back in onActivityResult under
					// ImageSelectorActivity.REQUEST_IMAGE. Any exception from starting it is
					// dropped, and the tap then does nothing.
					ImageSelectorActivity.start(Activity_Reg_Success_User.this, 1, 2, true, true, false);
				}catch(Exception ex){
					
				}
			}
		});
		
		sure_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order: an empty trimmed name, then a name failing ifStr or StrNum.
				// Each failure shows its own dialog and sends nothing. Example: "张三" passes, "张"
				// fails StrNum, and "张a" fails ifStr.
				String nickText=nick_et.getText().toString().trim();
				if(nickText.length()>0){
					if(ifStr(nickText)&&StrNum(nickText)){
						edit="&loginname="+nick_et.getText().toString().trim();
						// The name and sex go into UserHelper and ApplicationApp.sp before the
						// request is sent, so they stay stored even when the server call later
						// reports failure.
						UserHelper.userName=nick_et.getText().toString().trim();
	            		ApplicationApp.sp.putString("userName", UserHelper.userName);
	            		Log.d("edit信息为：",edit);
						if(isBoy){
							edit+="&sex=0";
							UserHelper.userSex="0";
		            		ApplicationApp.sp.putString("userSex", UserHelper.userSex);
						}else{
							edit+="&sex=1";
							UserHelper.userSex="1";
		            		ApplicationApp.sp.putString("userSex", UserHelper.userSex);
						}
						// An empty password field sends no password parameter at all. A length of
						// 1 to 5 shows the dialog and returns before anything is sent. A length of
						// 6 or more is appended untrimmed and URL-encoded, so & = % stay in it.
						if(password_et.getText().toString().length()!=0){
							if(password_et.getText().toString().length()>0&&password_et.getText().toString().length()<6){
								// The dialog's listener only dismisses it, because the dialogsure
								// case does nothing more. The same pattern is used for the two
								// name dialogs below.
								BaseDialog dialog=new BaseDialog(Activity_Reg_Success_User.this, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
				               	   @Override
				               	       public void OnClick(Dialog dialog, View view, String editTextStr) {
				               		   dialog.dismiss();
				               	  switch (view.getId()) {
				               	  case R.id.dialogsure:
				               		break;
				               	  }
				                    }
				                });   
				            	dialog.setTitleText("提示");
				            	dialog.setContentText("密码不能小于6位");
				            	dialog.setCancelable(true);
				            	dialog.setButtonText("确定","");
				            	dialog.show();
				            	return;
							}
							edit+="&password="+Uri.encode(password_et.getText().toString());
						}
						// set_user_info returns at once, and its outcome arrives later as a toast
						// through handler.
						set_user_info(edit);
						Log.d("信息：",edit.replaceAll("&password=[^&]*", "&password=***"));
					}else{
						BaseDialog dialog=new BaseDialog(Activity_Reg_Success_User.this, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
		               	   @Override
		               	       public void OnClick(Dialog dialog, View view, String editTextStr) {
		               		   dialog.dismiss();
		               	  switch (view.getId()) {
		               	  case R.id.dialogsure:
		               		break;
		               	  }
		                    }
		                });   
		            	dialog.setTitleText("提示");
		            	dialog.setContentText("姓名必须是汉字，并且不能少于两位");
		            	dialog.setCancelable(true);
		            	dialog.setButtonText("确定","");
		            	dialog.show();
					}
				}else{
					BaseDialog dialog=new BaseDialog(Activity_Reg_Success_User.this, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
	               	   @Override
	               	       public void OnClick(Dialog dialog, View view, String editTextStr) {
	               		   dialog.dismiss();
	               	  switch (view.getId()) {
	               	  case R.id.dialogsure:
	               		break;
	               	  }
	                    }
	                });   
	            	dialog.setTitleText("提示");
	            	dialog.setContentText("姓名不能为空");
	            	dialog.setCancelable(true);
	            	dialog.setButtonText("确定","");
	            	dialog.show();
				}
			}
		});
		
		sex_boy_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				maleClick();
			}
		});
		sex_girl_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fmaleClick();
			}
		});
		
    }
	/**
	 * True only when the whole string is one or more characters in the range U+4E00 to U+9FA5. An
	 * empty string, or any Latin letter, digit or space, makes it false.
	 */
	public static boolean ifStr(String input) {  
	    String reg = "[\\u4e00-\\u9fa5]+";   
	    return input.matches(reg);  
	}  
	/**
	 * Counts characters in the same CJK range. The pattern has no groups, so groupCount() is 0 and
	 * the inner loop adds exactly 1 per match. count is therefore the number of such characters,
	 * and the result is true from 2 upward. Example: "李a四" gives a count of 2 and true.
	 */
	public static boolean StrNum(String input){  
		boolean flag=false;
		int count=0;  
		String reg = "[\\u4e00-\\u9fa5]";   
		Pattern p = Pattern.compile(reg);
	    Matcher m = p.matcher(input);
	    while (m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
            	count++;
            }
        }  
	    if(count>=2){
	    	flag=true;
	    }
	    return flag;  
	}
	//成为少女
	public void fmaleClick(){
		if(!select_sex_tv.getText().toString().trim().equals("女")){
			// Clearing the label keeps the old text from showing during the slide.
			select_sex_tv.setText("");
			isBoy=false;
			ValueAnimator animator = ValueAnimator.ofFloat(0, set_sex_rl.getLayoutParams().width/2);
			animator.setTarget(select_sex_ll);
			animator.setDuration(300).start();
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {   
			    @Override
			    public void onAnimationUpdate(ValueAnimator animation) {   
			        select_sex_ll.setTranslationX((Float) animation.getAnimatedValue());
			    }
			});
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					select_sex_tv.setText("女");
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}
	//成为少男
	public void maleClick(){
		if(!select_sex_tv.getText().toString().trim().equals("男")){
			select_sex_tv.setText("");
			isBoy=true;
			ValueAnimator animator = ValueAnimator.ofFloat(set_sex_rl.getLayoutParams().width/2, 0);
			animator.setTarget(select_sex_ll);
			animator.setDuration(300).start();
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {   
			    @Override
			    public void onAnimationUpdate(ValueAnimator animation) {   
			        select_sex_ll.setTranslationX((Float) animation.getAnimatedValue());
			    }
			});
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					select_sex_tv.setText("男");
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}
	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data intent skips both branches, so nothing happens.
		if (data != null) {
			try {
				// The picker's result carries the selected paths in "outputList". Only the first
				// entry is used.
				if ((resultCode == Activity.RESULT_OK) && (requestCode == ImageSelectorActivity.REQUEST_IMAGE)) {

					// 获取返回的图片列表 
					String cameraImagePath = "";
					ArrayList<String> paths = (ArrayList<String>) data
							.getSerializableExtra("outputList");
					cameraImagePath = paths.get(0);
					try {
						File f = new File(cameraImagePath);
						if(f.exists()) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Only the bounds are decoded, which fills outWidth and outHeight
							// without loading pixels.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(cameraImagePath, options);
							// Images under 200 pixels on either side are refused. Example: 800×150
							// fails on its height.
							if(options.outWidth<200||options.outHeight<200) {
								Toast.makeText(context,"请选择较大图片!", Toast.LENGTH_SHORT).show();
								return;
							}
							// Cropping starts only when the file exists, and a missing file is
							// passed over without a message.
							ImageCropActivity.startCrop(this,cameraImagePath);
						}
					}catch(Exception ex) {
						Toast.makeText(context,"文件路径错误,请重新选择", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if(requestCode == PHOTOCUT) {
					// The crop result's path is held in a final local so the upload thread can
					// read it.
					final String path = data.getExtras().getString("outputPath");
					try {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Runs off the main thread. The reply is parsed as JSON with
								// "errorcode", and "data" holds the new avatar value when
								// errorcode is "0".
								String result = NetDataLayer.upload_user_face(UserHelper.userId, UserHelper.token, 1, path);
			                    try { 
			                    	JSONObject value = new JSONObject(result);
			                		if(value.getString("errorcode").equals("0")){
			                			// Deletes any cached file stored under the MD5 of the
			                			// returned value plus "1", so ImageLoader finds no old
			                			// file for that key.
			                			String savePath = ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getStringMD5(value.getString("data"))+"1";
			                    		File f = new File(savePath);
			                    		if(f.exists()) {
			                    			f.delete();
			                    		}
			                			ApplicationApp.sp.putString("userFace", value.getString("data"));
			                			// UserHelper.userFace is set before the success message is
			                			// posted, because handler reads it there to reload the
			                			// avatar.
			                			UserHelper.userFace = value.getString("data");
			                			handler.sendEmptyMessage(UPLOAD_USER_FACE_SUCCESS);
			                			Intent intent=new Intent();
			            				// The action is the package name plus ".updateface", the
			            				// same action set_user_info broadcasts.
			            				intent.setAction(getPackageName()+".updateface");
			            				context.sendBroadcast(intent);
			                		}else{
			                			handler.sendEmptyMessage(UPLOAD_USER_FACE_FAILURE);
			                		}
			                	} catch (Exception e) {
			                		// Any parse error or missing key also posts the failure
			                		// message.
			                		handler.sendEmptyMessage(UPLOAD_USER_FACE_FAILURE);
			                		e.printStackTrace();
			                	}
							}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sends the edit string off the main thread. Any reply of length 1 or less counts as failure.
	 * On errorcode "0" it refetches user info and finishes the activity. A thrown exception (no or
	 * a non-JSON reply) shows the failure toast too.
	 */
	private void set_user_info(final String change){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String result = NetDataLayer.edit_user_info(change);
                    if(result.length()>1){
                    	JSONObject back_info = new JSONObject(result);
                    	Log.d("第一次登录信息:result1=", result);
                		if(back_info.getString("errorcode").equals("0")){
                			// The refetched user info is only logged. The sex and face written
                			// next come from UserHelper, not from this reply.
                			result = NetDataLayer.http_getuserinfo(UserHelper.userId, UserHelper.token);
                			Log.d("第一次登录信息:result2=", result);
                			ApplicationApp.sp.putString("userSex", UserHelper.userSex);
                			ApplicationApp.sp.putString("userFace", UserHelper.userFace);
                			// toastStr is written before each UPLOAD_SHOW_TOAST message so that
                			// handler shows this text.
                			toastStr = "资料修改成功！";
                			//发送头像更新广播
                			Intent intent=new Intent();
            				intent.setAction(getPackageName()+".updateface");
            				context.sendBroadcast(intent);
                			handler.sendEmptyMessage(UPLOAD_SHOW_TOAST);
                			// finish() is called from the worker thread right after the toast
                			// message is posted.
                			finish();
                		}else{
                			toastStr = "修改失败:";
                			handler.sendEmptyMessage(UPLOAD_SHOW_TOAST);
                		}
                    }else{
                    	toastStr="资料修改失败了！";
                    	handler.sendEmptyMessage(UPLOAD_SHOW_TOAST);
                    }
				} catch (Exception e) {
					e.printStackTrace();
					toastStr="资料修改失败了！";
					handler.sendEmptyMessage(UPLOAD_SHOW_TOAST);
				}
			}
		}).start();
	}
	
	/**
	 * Built on the main thread with the no-argument constructor, so it binds to the main looper.
	 * The toasts and view updates requested by the worker threads therefore run here.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CHOOSE_SEX:
				if(isBoy){
					Toast.makeText(context, "性别是男", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, "性别是女", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case UPLOAD_USER_FACE_SUCCESS:
				ImageLoader.setRoundImageView(UserHelper.userFace, set_face_img, ApplicationApp.savePath);
				Toast.makeText(context, "上传头像成功", Toast.LENGTH_SHORT).show();
				break;
			case UPLOAD_USER_FACE_FAILURE:
				Toast.makeText(context, "上传头像失败，请稍后再试！", Toast.LENGTH_SHORT).show();
				break;
			case UPLOAD_SHOW_TOAST:
				// Shows whatever toastStr holds at the moment the message is handled.
				Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Text for the next UPLOAD_SHOW_TOAST message. set_user_info's worker thread writes it and
	 * handler reads it.
	 */
	String toastStr = "";
	
	/**
	 * Pressing Back twice within 2000 ms ends the process with System.exit(0). A press outside
	 * that window records the time and shows a hint. Example: presses at 10000 and 11500 ms exit,
	 * while a second press at 12500 ms only shows the hint again. Home returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Math.abs(System.currentTimeMillis() - keybackTime) > 2000) {
				keybackTime = System.currentTimeMillis();
				Toast.makeText(getBaseContext(), "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();

			} else {
				System.exit(0);
			}
			return true;
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			return false;
		}
		// Only Back is consumed here, so the default Back handling never runs; other keys
		// (volume...) keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
	
}

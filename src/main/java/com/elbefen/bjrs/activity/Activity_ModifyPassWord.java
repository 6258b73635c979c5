/*
 * Runs a two-step password reset for the signed-in phone number: the user asks for an SMS code,
 * types it into a code box, and once the server accepts it a password form slides in. Each server
 * call runs on its own background thread and reports back only by posting message codes to the
 * handler at the bottom, which does all view work on the main thread. The text for the next toast
 * travels through the shared toastStr field, and timeDelete is both the resend countdown and the
 * lock on the get-code button. Panels move by ValueAnimators whose update listeners set a
 * translation on each frame.
 */
package com.elbefen.bjrs.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
import com.elbefen.mynciclib.helper.ScreenUtils;
import com.elbefen.mynciclib.lib.SystemBarTintManager;
import com.elbefen.mynciclib.view.VerificationCodeInput;

import org.json.JSONObject;

//通过手机验证码修改密码Activity
public class Activity_ModifyPassWord extends Activity{
    /**
     * Set only in init(), which onCreate runs before addListener(), so the SMS helper built there
     * gets a non-null context.
     */
    private Context context;
    /**
     * Message codes read by handler.handleMessage; worker threads post these instead of touching
     * views themselves.
     */
    private final int HANDLER_SHOW_TOAST=1;
    private final int HANDLER_TIME_DELETE=2;
    private final int HANDLER_AUTH_SUCCESS=3;
    private final int HANDLER_AUTH_FAIL=4;
    private final int HANDLER_DIALOG_DISMISS=5;
    private final int HANDLER_SEND_SMS_SUCCESS=6;
    private final int HANDLER_PASSWORD_LOGIN_ENTER_ANIM=9;
    private final int HANDLER_PASSWORD_LOGIN_OUT_ANIM=10;

    TextView user_phone_tv;//电话
    TextView get_smscode_tv;//获取验证码
    EditText user_password_et;//密码
    Button sure_btn;//确认按钮
    VerificationCodeInput input_auth_vcinput;//输入验证码框
    View sms_input_ll;
    View data_input_ll;
    View data_input_inner_ll;
    /**
     * Replaced by each request method before its thread starts; a dismiss message closes whichever
     * dialog this field holds when it runs.
     */
    BjrsProgressDialog loadingDialog=null;
    SMSAuthHelper smsAuthHelper;//验证码验证
    String authCode="";
    /**
     * Written by worker threads just before they post HANDLER_SHOW_TOAST; the handler reads it
     * when the message runs, so it shows the text set last.
     */
    String toastStr="";
    int chooseLoginType=0;
    /**
     * Seconds left before another code may be requested; above zero it blocks the get-code click,
     * and the HANDLER_TIME_DELETE loop counts it down.
     */
    int timeDelete=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //沉浸式状态栏了解一下
        SystemBarTintManager.setSystemTitleColorResource(Activity_ModifyPassWord.this,R.color.color_transparent,false);
        setContentView(R.layout.activity_modifypassword);
        // Order matters: views must be found before init fills them, and init sets context before
        // addListener passes it to SMSAuthHelper.
        getViewId();//获取view ID
        init();//初始化
        addListener();//增加监听
    }

    public void getViewId(){
        user_phone_tv = (TextView) findViewById(R.id.user_phone_tv);
        get_smscode_tv = (TextView) findViewById(R.id.modify_password_get_smscode_tv);
        user_password_et = (EditText) findViewById(R.id.modify_password_user_password_et);
        sure_btn = (Button) findViewById(R.id.modify_password_sure_btn);
        sms_input_ll=findViewById(R.id.modify_password_sms_input_ll);
        data_input_ll=findViewById(R.id.modify_password_data_input_ll);
        data_input_inner_ll=findViewById(R.id.modify_password_data_input_inner_ll);
        input_auth_vcinput=(VerificationCodeInput)findViewById(R.id.modify_password_input_auth_vcinput);
        // INVISIBLE rather than GONE keeps the box in layout, so showInputAuthView can read its
        // real height.
        input_auth_vcinput.setVisibility(View.INVISIBLE);
    }

    public void addListener(){
        //验证码验证的回调函数
        smsAuthHelper=new SMSAuthHelper(context, ApplicationApp.DIALOG_STYLE, new SMSAuthHelper.AuthSMSInterface() {
            @Override
            public void authResult(int auth_type, boolean isSuccess) {
                if(isSuccess){
                    sendSMSAuthCode();
                }
            }
        });

        findViewById(R.id.return_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //验证码获取button的点击事件
        get_smscode_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //验证码30秒内只能获取一次
                if(timeDelete<=0){
                    // timeDelete becomes 30 as soon as a send begins, so taps while the request is
                    // still running are refused too.
                    smsAuthHelper.auth(0,20);
                }
            }
        });

        //确认按钮点击事件
        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String passwordStr=user_password_et.getText().toString();
                // Lengths of 6 and up pass: "abc123" is sent, while "abc12" only shows the toast.
                if(passwordStr.length()<6){
                    Toast.makeText(context, "密码长度须大于6位!", Toast.LENGTH_SHORT).show();
                }else{
                    modifyPassWord(passwordStr);//修改用户登录密码
                }
            }
        });

        //验证码输入完成监听
        input_auth_vcinput.setOnCompleteListener(new VerificationCodeInput.Listener() {
            @Override
            public void onComplete(String content) {
                // Kept in authCode and checked at once; a wrong code clears the box through
                // HANDLER_AUTH_FAIL.
                authCode = content;
                authAuthCode(authCode);
            }
        });
    }

    public void init(){
        context = this;
        user_phone_tv.setText(UserHelper.telephone);
        input_auth_vcinput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The password form and confirm button stay hidden until the code is verified; INVISIBLE
        // keeps their layout space.
        data_input_ll.setVisibility(View.INVISIBLE);
        sure_btn.setVisibility(View.INVISIBLE);
    }

    //显示验证码输入框
    public void showInputAuthView(){
        input_auth_vcinput.setVisibility(View.VISIBLE);
        // Example: a 120-pixel box is translated from -120 to 0 over 500 ms, dropping into place
        // from just above.
        int input_height=input_auth_vcinput.getHeight();
        final ValueAnimator valueAnimator=ValueAnimator.ofFloat(-input_height,0);
        valueAnimator.setTarget(data_input_ll);
        valueAnimator.setDuration(500).start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The ValueAnimator itself moves no view; this listener applies each animated
                // value as a translation.
                input_auth_vcinput.setTranslationY(((Float) valueAnimator.getAnimatedValue()).floatValue());
            }
        });
    }

    //显示手机验证view
    public void showSMSAuthView(){
        chooseLoginType=0;
        int width=ScreenUtils.getScreenWidth(context);
        // The panel starts one screen width to the left and slides back to 0.
        final ValueAnimator valueAnimator=ValueAnimator.ofFloat(-width,0);
        valueAnimator.setTarget(sms_input_ll);
        valueAnimator.setDuration(500).start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                sms_input_ll.setTranslationX(((Float) valueAnimator.getAnimatedValue()).floatValue());
            }
        });
    }

    //隐藏手机验证view
    public void hideSMSAuthView(){
        int width=ScreenUtils.getScreenWidth(context);
        // Reverse of showSMSAuthView: the code panel slides from 0 to one screen width left, off
        // screen.
        final ValueAnimator valueAnimator=ValueAnimator.ofFloat(0,-width);
        valueAnimator.setTarget(sms_input_ll);
        valueAnimator.setDuration(500).start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                sms_input_ll.setTranslationX(((Float) valueAnimator.getAnimatedValue()).floatValue());
            }
        });
    }

    //显示数据输入view
    public void showDataInputView(){
        chooseLoginType=1;
        data_input_ll.setVisibility(View.VISIBLE);
        int width=ScreenUtils.getScreenWidth(context);
        // The form enters from the right edge: translation goes from the screen width down to 0.
        final ValueAnimator valueAnimator=ValueAnimator.ofFloat(width,0);
        valueAnimator.setTarget(data_input_inner_ll);
        valueAnimator.setDuration(500).start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                data_input_inner_ll.setTranslationX(((Float) valueAnimator.getAnimatedValue()).floatValue());
            }
        });
        // The confirm button follows 100 ms later through HANDLER_PASSWORD_LOGIN_ENTER_ANIM, which
        // also makes it visible.
        handler.sendEmptyMessageDelayed(HANDLER_PASSWORD_LOGIN_ENTER_ANIM, 100);

    }

    //隐藏数据输入view
    public void hideDataInputView(){
        int width=ScreenUtils.getScreenWidth(context);

        // Slides the confirm button off to the right, from 0 to one screen width.
        final ValueAnimator valueAnimator=ValueAnimator.ofFloat(0,width);
        valueAnimator.setTarget(sure_btn);
        valueAnimator.setDuration(500).start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                sure_btn.setTranslationX(((Float) valueAnimator.getAnimatedValue()).floatValue());
            }
        });
        handler.sendEmptyMessageDelayed(HANDLER_PASSWORD_LOGIN_OUT_ANIM, 100);
    }

    //发送短信功能
    public void sendSMSAuthCode(){
        // Set before the request so the get-code click is refused while it is in flight; the
        // countdown later starts from this 30.
        timeDelete=30;//验证码重新发送时间
        loadingDialog=new BjrsProgressDialog(context);
        loadingDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String str_return= NetDataLayer.http_sendsmscode(UserHelper.telephone);
                    JSONObject back_info=new JSONObject(str_return);

                    // A 0 from CheckData.checkData means the send succeeded; the helper is told,
                    // then the countdown, code box, toast and dialog close are posted in that
                    // order.
                    if(CheckData.checkData(context, back_info)==0){//验证成功
                        smsAuthHelper.sendSuccess();
                        // Trace: the first tick shows 30 and drops timeDelete to 29, reposting
                        // each second until it reaches 0 about 30 seconds later.
                        handler.sendEmptyMessage(HANDLER_TIME_DELETE);
                        handler.sendEmptyMessage(HANDLER_SEND_SMS_SUCCESS);
                        toastStr="短信发送成功，请注意查收！";
                        handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                        handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
                        return;
                    }else if(back_info.optString("errorcode").equals("-1")){
                        toastStr=back_info.optString("data");
                        timeDelete=0;
                        // When the server says a code was already sent, the toast is swapped for
                        // the 30-second text and the code box is still revealed; timeDelete was
                        // just set to 0, so the button is free again.
                        if(toastStr.equals("验证码已发送，请稍后再试！")){
                            toastStr="30秒内不得重复发送，请稍后再试";
                            handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                            handler.sendEmptyMessage(HANDLER_SEND_SMS_SUCCESS);
                        }else{
                            handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                // Reached on a failed reply or an exception: the countdown is cleared so the
                // get-code button works again, and the loading dialog is closed.
                timeDelete=0;
                handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
            }
        }).start();
    }

    //判断验证码输入对错
    public void authAuthCode(final String code){
        // A new dialog for each check; the verify call runs off the main thread.
        loadingDialog=new BjrsProgressDialog(context);
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String str_return= NetDataLayer.http_checksmscode(UserHelper.telephone,code);
                    JSONObject back_info=new JSONObject(str_return);
                    // Only errorcode "0" counts as verified; "-1" shows the server's data text,
                    // and any other reply or an exception falls through to the generic failure
                    // toast. Both failure paths clear the code box.
                    if(back_info.optString("errorcode").equals("0")){
                        //验证成功，显示重设密码界面
                        handler.sendEmptyMessage(HANDLER_AUTH_SUCCESS);
                        handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
                        return;
                    }else if(back_info.optString("errorcode").equals("-1")){
                        toastStr=back_info.optString("data");
                        handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                        handler.sendEmptyMessage(HANDLER_AUTH_FAIL);
                        handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
                        return;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                toastStr="验证失败，请重试!";
                handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                handler.sendEmptyMessage(HANDLER_AUTH_FAIL);
                handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
            }
        }).start();
    }

    //重置密码
    public void modifyPassWord(final String passwordStr){
        loadingDialog=new BjrsProgressDialog(context);
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uri.encode escapes the password so characters such as & or = cannot break
                    // the parameter string.
                    String parameter="&password="+Uri.encode(passwordStr);
                    String str_return= NetDataLayer.edit_user_info(parameter);
                    JSONObject back_info=new JSONObject(str_return);
                    // On success the cached user is refreshed from the reply and the screen
                    // closes; the dismiss message below is still posted on every path.
                    if(back_info.optString("errorcode").equals("0")){
                        toastStr="修改密码成功,请记住您的新密码";
                        handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                        //更新用户信息
                        UserHelper.updateUser(back_info);
                        //关闭当前界面
                        Activity_ModifyPassWord.this.finish();
                    }else if(back_info.optString("errorcode").equals("-1")){
                        toastStr=back_info.optString("data");
                        handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
            }
        }).start();
    }

    /**
     * Created as a field on the main thread, so every message runs there; messages posted from one
     * thread are handled in the order sent.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case HANDLER_DIALOG_DISMISS:
                    try{
                        // The dialog is null until the first request and may already be closed;
                        // any error from dismissing is caught.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
                case HANDLER_SHOW_TOAST:
                    Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
                    break;
                case HANDLER_AUTH_SUCCESS:
                    hideSMSAuthView();
                    showDataInputView();
                    break;
                case HANDLER_AUTH_FAIL:
                    input_auth_vcinput.setEmptyText();
                    break;
                case HANDLER_SEND_SMS_SUCCESS:
                    // The guard lets repeat sends, such as the already-sent case, reuse the box
                    // already shown instead of animating it again.
                    if(input_auth_vcinput.getVisibility()!=View.VISIBLE){
                        showInputAuthView();
                    }
                    break;
                case HANDLER_TIME_DELETE:
                    // Each pass shows the remaining seconds, then decrements and reposts itself
                    // one second later; at 0 the label switches to the resend text and the loop
                    // stops.
                    if(timeDelete<=0){
                        get_smscode_tv.setText("重新获取");
                    }else{
                        get_smscode_tv.setText(timeDelete+"秒后重新获取");
                        timeDelete--;
                        handler.sendEmptyMessageDelayed(HANDLER_TIME_DELETE, 1000);
                    }
                    break;
                case HANDLER_PASSWORD_LOGIN_ENTER_ANIM:
                    // Shows the button that init hid and slides it in from the right edge, 100 ms
                    // after the form starts moving.
                    sure_btn.setVisibility(View.VISIBLE);
                    int ent_width=ScreenUtils.getScreenWidth(context);
                    final ValueAnimator enter_valueAnimator=ValueAnimator.ofFloat(ent_width,0);
                    enter_valueAnimator.setTarget(sure_btn);
                    enter_valueAnimator.setDuration(500).start();
                    enter_valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            sure_btn.setTranslationX(((Float) valueAnimator.getAnimatedValue()).floatValue());
                        }
                    });
                    break;
            }
        }
    };
}

/*
 * Shows a login screen where a user signs in by phone, with an SMS code or a password, or through
 * QQ or WeChat, and sends every kind of login through one background runnable. Clicks and
 * callbacks run on the main thread, while network work runs on new threads that report back only
 * by posting message codes to the shared handler. The handler shows toasts, closes the loading
 * dialog, plays the slide animations and continues the WeChat steps. Shared fields such as
 * usernameStr, passwordStr, isPasswordLogin, toastStr and timeDelete are written before a thread
 * starts or a message is posted, and are read later by the runnable or the handler. WeChat sign-in
 * comes back as a local broadcast carrying a token URL, which Volley fetches before a user-info
 * fetch and the login call. On success the user data is stored, a message service may start,
 * observers are notified and the screen finishes.
 */
package com.elbefen.bjrs.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.CheckData;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.bjrs.lib.AppObserverManager;
import com.elbefen.bjrs.server.MsgService;
import com.elbefen.bjrs.view.BjrsProgressDialog;
import com.elbefen.mynciclib.helper.KeyBoardOper;
import com.elbefen.mynciclib.helper.SMSAuthHelper;
import com.elbefen.mynciclib.helper.ScreenUtils;
import com.elbefen.mynciclib.lib.DLog;
import com.elbefen.mynciclib.lib.SystemBarTintManager;
import com.elbefen.mynciclib.view.VerificationCodeInput;
import com.elbefen.share.ElbefenShareSDK;
import com.elbefen.share.qqsharesdk.QQLogin;
import com.elbefen.share.qqsharesdk.qqlogininterface;
import com.elbefen.share.weiboapi.WeiBoShare;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/***
 * 登录界面，支持短信、密码及QQ、微信三方登录
 */
public class Activity_Login extends Activity {
    public static boolean registerNewUser = false;
    private Context context;
    private RelativeLayout linelayout;
    /**
     * Message codes that select a case in handleMessage. The values 4 and 11 have no case, so a
     * message posted with either of them does nothing.
     */
    private final int HANDLER_SHOW_TOAST = 1;
    private final int HANDLER_TIME_DELETE = 2;
    private final int HANDLER_DISMISS_LOADING = 3;
    private final int HANDLER_DIALOG_DISMISS = 5;
    private final int HANDLER_SEND_SMS_SUCCESS = 6;
    private final int HANDLER_LOGIN_SUCCESS = 7;
    private final int HANDLER_SMS_LOGIN_FAIL = 8;
    private final int HANDLER_PASSWORD_LOGIN_ENTER_ANIM = 9;
    private final int HANDLER_PASSWORD_LOGIN_OUT_ANIM = 10;
    private final int HANDLER_WX_LOGIN = 12;
    private final int HANDLER_WX_RETURN = 13;
    private final int HANDLER_OPEN_KEYBOARD = 14;
    private final int HANDLER_AUTH_SUCCESS = 15;
    private final int HANDLER_AUTH_FAIL = 16;

    View mainView;
    TextView smslogin_tv, password_login_tv, get_smscode_tv, reget_smscode_tv;
    EditText user_phone_et;
    EditText user_password_et;
    Button sure_btn;
    View sms_input_rl, data_input_ll, inputauth_ll, data_input_inner_ll;
    VerificationCodeInput input_auth_vcinput;
    ImageView delete_input_img;
    ImageView usernameIcon, passwordIcon;
    /**
     * The view that should receive the keyboard. It is set from input_auth_vcinput.focus() once a
     * code has been sent, and HANDLER_OPEN_KEYBOARD reads it; it stays null until then.
     */
    View fView;

    /**
     * Replaced by a new dialog at each operation. Every dismissal acts on whichever dialog the
     * field holds at the moment it runs, not on the one that was open when the work started.
     */
    BjrsProgressDialog loadingDialog = null;
    /**
     * Volley queue created in init and stopped in onDestroy. Only the WeChat token and user-info
     * requests use it.
     */
    RequestQueue mQueue;

    /**
     * Text for the next HANDLER_SHOW_TOAST. Worker threads set it and then post the message, but
     * the handler reads the field when it runs, so the toast shows the value held at that time.
     */
    String toastStr = "";
    /**
     * Set only by showSMSAuthView and showDataInputView. The two tab listeners read it, so tapping
     * the tab that is already shown does nothing.
     */
    int chooseLoginType = 0;//0:短信登录，1：用户名/密码登录；

    String authCode = "";//短信登录验证码;
    /**
     * The send-code click only asks for a code while this value is 0 or below. sendSMSAuthCode
     * sets it to 30, and each HANDLER_TIME_DELETE tick lowers it by one.
     */
    int timeDelete = 0;//验证码s倒计时

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the activity,
     * which is the main thread. Every case below therefore runs there, and worker threads go
     * through it to touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SHOW_TOAST:
                    Toast.makeText(context, toastStr, Toast.LENGTH_SHORT).show();
                    break;
                case HANDLER_TIME_DELETE:
                    // Example with timeDelete = 30: the first tick shows "30秒后重新获取", sets 29 and
                    // reposts itself one second later. The tick that shows 1 sets 0, and the next
                    // tick shows 重新获取 and stops reposting.
                    if (timeDelete <= 0) {
                        reget_smscode_tv.setText("重新获取");
                    } else {
                        reget_smscode_tv.setText(timeDelete + "秒后重新获取");
                        timeDelete--;
                        handler.sendEmptyMessageDelayed(HANDLER_TIME_DELETE, 1000);
                    }
                    break;
                // HANDLER_DISMISS_LOADING and HANDLER_DIALOG_DISMISS do the same thing. The null
                // and isShowing checks make a second dismissal harmless, and any exception from
                // dismiss is printed and then dropped.
                case HANDLER_DISMISS_LOADING:
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                    break;
                case HANDLER_DIALOG_DISMISS:
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                    break;
                // Posted only after a code was sent. It hides the first get-code button and slides
                // in the code boxes only if they are not visible yet. It then moves focus into
                // input_auth_vcinput and opens the keyboard on that view 100 ms later.
                case HANDLER_SEND_SMS_SUCCESS:
                    get_smscode_tv.setVisibility(View.GONE);
                    if (inputauth_ll.getVisibility() != View.VISIBLE) {
                        showInputAuthView();
                    }
                    fView = input_auth_vcinput.focus();
                    handler.sendEmptyMessageDelayed(HANDLER_OPEN_KEYBOARD, 100);
                    break;
                case HANDLER_LOGIN_SUCCESS://登录成功通知相关界面刷新用户信息

                    AppObserverManager.notifyUserLogin(context); //通知所有观察者用户登录操作
                    break;
                // The code boxes are cleared only after an SMS-code attempt, so a failed password
                // login keeps what the user typed.
                case HANDLER_SMS_LOGIN_FAIL:
                    if (!isPasswordLogin) {
                        input_auth_vcinput.setEmptyText();
                    }
                    break;
                // Runs 100 ms after showDataInputView starts the fields sliding in. The confirm
                // button is made visible, then moves from one screen width to the right back to 0,
                // so the two slides are staggered.
                case HANDLER_PASSWORD_LOGIN_ENTER_ANIM://切换为密码登录进场动画
                    sure_btn.setVisibility(View.VISIBLE);
                    int distance = ScreenUtils.getScreenWidth(context);
                    // On a 1080 px wide screen the translation runs from 1080 to 0 over 500 ms.
                    // Each frame is applied by the update listener below.
                    ValueAnimator animator = ValueAnimator.ofFloat(distance, 0);
                    animator.setTarget(sure_btn);
                    animator.setDuration(500).start();
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            sure_btn.setTranslationX((float) animation.getAnimatedValue());
                        }
                    });
                    break;
                // Second half of hideDataInputView. 100 ms after the button starts sliding out,
                // the input fields move right by one screen width. data_input_ll stays VISIBLE; it
                // is only moved off screen.
                case HANDLER_PASSWORD_LOGIN_OUT_ANIM://密码登录退场动画
                    int distance1 = ScreenUtils.getScreenWidth(context);
                    ValueAnimator animator1 = ValueAnimator.ofFloat(0, distance1);
                    animator1.setTarget(data_input_inner_ll);
                    animator1.setDuration(500).start();
                    animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            data_input_inner_ll.setTranslationX((float) animation.getAnimatedValue());
                        }
                    });
                    break;
                // Posted by the WeChat user-info callback right after it sets responseJSONObject.
                // The login then runs on a new thread with that JSON as detaildata.
                case HANDLER_WX_LOGIN:
                    new Thread(new MyLoginRunnable(2, null, responseJSONObject)).start();

                    break;
                case HANDLER_WX_RETURN:
                    return_wxLogin();
                    break;
                case HANDLER_OPEN_KEYBOARD:
                    if (fView != null) {
                        KeyBoardOper.showKeyBoard(context, fView);
                    }
                    break;
                // Performs the same switch as tapping the password tab, except that the keyboard
                // is not hidden first.
                case HANDLER_AUTH_SUCCESS://短信密码校验成功
                    hideSMSAuthView();//短信登录隐藏
                    showDataInputView();//用户名/密码登录显示
                    break;
                case HANDLER_AUTH_FAIL://短信密码校验失败
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.color_transparent, false);
        setContentView(R.layout.activity_login);
        // The order matters. getViewId fills the view fields, init sets context and configures
        // those views, and addListener needs both, including context for the broadcast
        // registration.
        getViewId();
        init();
        addListener();
    }

    /**
     * Finds every view that the other methods use. The weixinlogin and qqlogin fields are declared
     * further down the class.
     */
    public void getViewId() {
        mainView = findViewById(R.id.main_view);
        smslogin_tv = (TextView) findViewById(R.id.smslogin_tv);
        password_login_tv = (TextView) findViewById(R.id.password_login_tv);
        get_smscode_tv = (TextView) findViewById(R.id.get_smscode_tv);
        reget_smscode_tv = (TextView) findViewById(R.id.reget_smscode_tv);
        user_phone_et = (EditText) findViewById(R.id.user_phone_et);
        user_password_et = (EditText) findViewById(R.id.user_password_et);
        sure_btn = (Button) findViewById(R.id.sure_btn);
        sms_input_rl = findViewById(R.id.sms_input_rl);
        data_input_ll = findViewById(R.id.data_input_ll);
        inputauth_ll = findViewById(R.id.inputauth_ll);
        data_input_inner_ll = findViewById(R.id.data_input_inner_ll);
        input_auth_vcinput = (VerificationCodeInput) findViewById(R.id.input_auth_vcinput);
        // INVISIBLE, unlike GONE, keeps the panel laid out. showInputAuthView therefore reads a
        // real height from it to use as its slide offset.
        inputauth_ll.setVisibility(View.INVISIBLE);//把输入验证码的界面隐藏

        delete_input_img = (ImageView) findViewById(R.id.delete_input_img);

        usernameIcon = (ImageView) findViewById(R.id.usernameIcon);
        passwordIcon = (ImageView) findViewById(R.id.passwordIcon);

        weixinlogin = findViewById(R.id.wechat_login);
        qqlogin = findViewById(R.id.qq_login);
    }

    /**
     * Runs once from onCreate, after init. It wires the touch, click, text and focus handlers,
     * builds the SMS auth helper and registers the local receiver for WeChat results.
     */
    public void addListener() {
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard is hidden on the first finger-down anywhere on the main view. The
                // method returns false, so the touch still reaches the view's normal handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN && KeyBoardOper.isKeyBoardOpen(context)) {
                    KeyBoardOper.hideKeyBoard(context, sure_btn);
                }
                return false;
            }
        });
        // The send-code click asks this helper through auth(0, 20). Only a successful result,
        // whatever authNbr it carries, leads to sendSMSAuthCode, which sends the usernameStr that
        // the click stored.
        smsAuthHelper = new SMSAuthHelper(context, ApplicationApp.DIALOG_STYLE, new SMSAuthHelper.AuthSMSInterface() {
            @Override
            public void authResult(int authNbr, boolean authSuc) {
                if (authSuc) {
                    sendSMSAuthCode();
                }
            }
        });
        findViewById(R.id.return_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Login.this.finish();
            }
        });

        smslogin_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the password form is the current one. showSMSAuthView sets
                // chooseLoginType back to 0, so a second tap on this tab is ignored.
                if (chooseLoginType == 1) {
                    if (KeyBoardOper.isKeyBoardOpen(context)) {
                        KeyBoardOper.hideKeyBoard(context, sure_btn);
                    }
                    showSMSAuthView();//短信登录显示
                    hideDataInputView();//用户名/密码登录隐藏
                }
            }
        });
        password_login_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mirror of the SMS tab: it acts only while the SMS form is current, and
                // showDataInputView then sets chooseLoginType to 1.
                if (chooseLoginType == 0) {
                    if (KeyBoardOper.isKeyBoardOpen(context)) {
                        KeyBoardOper.hideKeyBoard(context, sure_btn);
                    }
                    hideSMSAuthView();//短信登录隐藏
                    showDataInputView();//用户名/密码登录显示
                }
            }
        });
        user_phone_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the phone field has text. init hides it with
                // GONE, and from then on this watcher switches it between INVISIBLE and VISIBLE.
                if (user_phone_et.getText().length() == 0) {
                    delete_input_img.setVisibility(View.INVISIBLE);
                } else {
                    delete_input_img.setVisibility(View.VISIBLE);
                }
            }
        });

        user_phone_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    // 此处为得到焦点时的处理内容

                    usernameIcon.setImageDrawable(getResources().getDrawable(R.drawable.login_phone_on));

                } else {
                    // 此处为失去焦点时的处理内容
                    usernameIcon.setImageDrawable(getResources().getDrawable(R.drawable.login_phone));

                }

            }
        });

        user_password_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == true) {
                    // 此处为得到焦点时的处理内容
                    passwordIcon.setImageDrawable(getResources().getDrawable(R.drawable.login_pass_on));

                } else {
                    // 此处为失去焦点时的处理内容
                    passwordIcon.setImageDrawable(getResources().getDrawable(R.drawable.login_pass));

                }

            }
        });

        delete_input_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher above, which hides this icon again.
                user_phone_et.setText("");
            }
        });
        // Shared by the first get-code button and the resend link. It copies the phone text into
        // usernameStr, which sendSMSAuthCode later sends. A valid number does nothing while the
        // countdown is above 0, and an invalid number always gets the toast.
        View.OnClickListener getSmsClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationApp.clickInterval(1000))
                    return;
                usernameStr = user_phone_et.getText().toString();
                if (UserHelper.isMobilePhone(usernameStr)) {
                    if (timeDelete <= 0)
                        smsAuthHelper.auth(0, 20);//获取短信验证码;
                } else {
                    Toast.makeText(context, "请输入11位正确的手机号码!", Toast.LENGTH_SHORT).show();
                }
            }
        };
        get_smscode_tv.setOnClickListener(getSmsClick);
        reget_smscode_tv.setOnClickListener(getSmsClick);

        //密码登录
        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationApp.clickInterval(1000))
                    return;
                // Marks this as a password login before the thread starts. The runnable reads
                // isPasswordLogin, usernameStr and passwordStr from the activity fields when it
                // runs.
                isPasswordLogin = true;
                usernameStr = user_phone_et.getText().toString();
                passwordStr = user_password_et.getText().toString();
                try {
                    // An empty field gets a toast first, and a username that is not a mobile
                    // number gets the next toast. Only when both checks pass is the dialog opened
                    // and the thread started, so no dialog opens on invalid input.
                    if (usernameStr.length() > 0 && passwordStr.length() > 0) {
                        if (UserHelper.isMobilePhone(usernameStr)) {
                            loadingDialog = new BjrsProgressDialog(context);
                            loadingDialog.show();//显示加载中对话框
                            new Thread(new MyLoginRunnable(0, null, null)).start();
                        } else {
                            Toast.makeText(context, "请输入11位正确的手机号码!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        UserHelper.showToast(context, "请输入账号或密码!");
                    }

                    // Runs whether or not the input was valid. If no view has focus,
                    // getCurrentFocus returns null, and the exception that follows is caught after
                    // any toast has already been shown.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
        input_auth_vcinput.setOnCompleteListener(new VerificationCodeInput.Listener() {

            // Called when every code box is filled. The code is sent as the password with
            // isPasswordLogin = false. The dialog is shown before the empty-field check, so an
            // empty phone number closes it again.
            public void onComplete(String content) {
                loadingDialog = new BjrsProgressDialog(context);
                loadingDialog.show();//显示加载中对话框
                isPasswordLogin = false;
                usernameStr = user_phone_et.getText().toString();
                passwordStr = content;
                try {
                    if (usernameStr.length() > 0 && passwordStr.length() > 0) {
                        // Unlike the password button, this path makes no phone-format check before
                        // starting the login.
                        new Thread(new MyLoginRunnable(0, null, null)).start();
                    } else {
                        UserHelper.showToast(context, "请输入账号!");
                        loadingDialog.dismiss();
                    }
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });


        // The tap is dropped when clickInterval(300) reports true. After login_wexinLogin, the
        // WeChat flow goes on only through the broadcast handled by MyReceiver.
        weixinlogin.setOnClickListener(new View.OnClickListener() {


            public void onClick(View view) {
                if (ApplicationApp.clickInterval(300))
                    return;
                login_wexinLogin();

            }
        });

        // login_QQLogin replaces qqloginapi on each tap, and onActivityResult uses that same field
        // to deliver the QQ result.
        qqlogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (ApplicationApp.clickInterval(300))
                    return;
                login_QQLogin();

            }
        });
        // Kept in a field so that onDestroy can unregister this same instance.
        receiver = new MyReceiver();

        IntentFilter filter = new IntentFilter();
        // Action names are prefixed with this app's package name. The receiver is local, so only
        // this app's own broadcasts (WXEntryActivity's) reach it; it is unregistered in onDestroy.
        filter.addAction(context.getPackageName() + ".wxlogin");
        filter.addAction(context.getPackageName() + ".regsuccesslogin");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);


    }

    /**
     * Sets context first, because the Volley queue and showSMSAuthView both use it. The password
     * form and the confirm button start INVISIBLE and appear only through showDataInputView and
     * its enter animation.
     */
    public void init() {
        context = this;
        delete_input_img.setVisibility(View.GONE);
        input_auth_vcinput.setInputType(InputType.TYPE_CLASS_NUMBER);
        data_input_ll.setVisibility(View.INVISIBLE);
        sure_btn.setVisibility(View.INVISIBLE);
        mQueue = Volley.newRequestQueue(context);
        showSMSAuthView();//默认显示短信登录界面
    }

    //显示短信登录
    public void showSMSAuthView() {
        // Marks the SMS tab blue and the password tab grey, then slides the SMS panel in from one
        // screen width to the left. On a 720 px screen it moves from -720 to 0 in 500 ms.
        // ValueAnimator does not move its target on its own, so each slide in this class is done
        // by its update listener.
        chooseLoginType = 0;
        smslogin_tv.setTextColor(Color.parseColor("#006FD5"));
        password_login_tv.setTextColor(Color.parseColor("#B2B2B2"));
        int distance = ScreenUtils.getScreenWidth(context);
        ValueAnimator animator = ValueAnimator.ofFloat(-distance, 0);
        animator.setTarget(sms_input_rl);
        animator.setDuration(500).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sms_input_rl.setTranslationX((float) animation.getAnimatedValue());
            }
        });
    }

    //隐藏短信登录
    public void hideSMSAuthView() {
        // Moves the SMS panel one screen width to the left without changing its visibility.
        // chooseLoginType is left for showDataInputView to set.
        int distance = ScreenUtils.getScreenWidth(context);
        ValueAnimator animator = ValueAnimator.ofFloat(0, -distance);
        animator.setTarget(sms_input_rl);
        animator.setDuration(500).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sms_input_rl.setTranslationX((float) animation.getAnimatedValue());
            }
        });
    }

    //显示用户名/密码登录
    public void showDataInputView() {
        // Makes the form visible before sliding it in from the right, so the first frames are
        // drawn. It then posts the button's enter animation 100 ms later.
        chooseLoginType = 1;
        smslogin_tv.setTextColor(Color.parseColor("#B2B2B2"));
        password_login_tv.setTextColor(Color.parseColor("#006FD5"));
        data_input_ll.setVisibility(View.VISIBLE);
        int distance = ScreenUtils.getScreenWidth(context);
        ValueAnimator animator = ValueAnimator.ofFloat(distance, 0);
        animator.setTarget(data_input_inner_ll);
        animator.setDuration(500).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                data_input_inner_ll.setTranslationX((float) animation.getAnimatedValue());
            }
        });
        handler.sendEmptyMessageDelayed(HANDLER_PASSWORD_LOGIN_ENTER_ANIM, 100);
    }

    //隐藏用户名/密码登录
    public void hideDataInputView() {
        // The reverse of showDataInputView. The button slides out to the right at once, and the
        // fields follow 100 ms later through HANDLER_PASSWORD_LOGIN_OUT_ANIM. Nothing here resets
        // any visibility.
        int distance = ScreenUtils.getScreenWidth(context);
        ValueAnimator animator = ValueAnimator.ofFloat(0, distance);
        animator.setTarget(sure_btn);
        animator.setDuration(500).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sure_btn.setTranslationX((float) animation.getAnimatedValue());
            }
        });
        handler.sendEmptyMessageDelayed(HANDLER_PASSWORD_LOGIN_OUT_ANIM, 100);
    }

    //显示验证码输入界面
    public void showInputAuthView() {
        // The panel is made visible first, and the height it kept while INVISIBLE becomes the
        // start offset. A 120 px panel, for example, starts at -120 and slides down to 0; the
        // update listener moves inputauth_ll.
        inputauth_ll.setVisibility(View.VISIBLE);
        int height = inputauth_ll.getHeight();
        ValueAnimator animator = ValueAnimator.ofFloat(-height, 0);
        animator.setTarget(data_input_ll);
        animator.setDuration(500).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                inputauth_ll.setTranslationY((float) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Shared by the click handlers, sendSMSAuthCode and MyLoginRunnable. During QQ and WeChat
     * logins usernameStr is overwritten with the openid.
     */
    String usernameStr = "", passwordStr = "";
    boolean isPasswordLogin = false;
    SMSAuthHelper smsAuthHelper;

    //发送短信验证码
    public void sendSMSAuthCode() {
        // The value 30 is set before the request starts, so a second get-code tap during the
        // request is ignored. On any failure the value is set back to 0 so the user can try again.
        timeDelete = 30;
        loadingDialog = new BjrsProgressDialog(context);
        loadingDialog.show();//显示加载中对话框
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject j = new JSONObject(NetDataLayer.http_sendsmscode(usernameStr));
                    // On success the countdown starts, the code panel opens, the dialog closes and
                    // a toast shows, all through the handler. The early return skips the reset
                    // below.
                    if (CheckData.checkData(context, j) == 0) {
                        smsAuthHelper.sendSuccess();
                        handler.sendEmptyMessage(HANDLER_TIME_DELETE);
                        handler.sendEmptyMessage(HANDLER_SEND_SMS_SUCCESS);
                        handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
                        toastStr = "短信发送成功，请注意查收！";
                        handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                        return;
                    } else if (j.optString("errorcode").equals("-1")) {
                        toastStr = j.optString("data");
                        handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
                timeDelete = 0;
                handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
            }
        }).start();
    }

    /**
     * Closes the loading dialog whenever another screen comes in front. Any login thread that is
     * running keeps going.
     */
    @Override
    protected void onPause() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Performs one login on a worker thread. It turns its arguments and the activity's fields into
     * a server call, then reports back only through handler messages and toastStr.
     */
    public class MyLoginRunnable implements Runnable {
        private int logintype = 0;
        private JSONObject logindata, detaildata;

        public MyLoginRunnable(int logintype, JSONObject logindata, JSONObject detaildata) {
            this.logintype = logintype;
            this.logindata = logindata;
            this.detaildata = detaildata;
        }

        /**
         * logintype 0 is phone login, by password or by SMS code; isPasswordLogin tells the server
         * which. 1 is QQ, with logindata and detaildata from the QQ SDK. 2 is WeChat, with
         * detaildata from the userinfo request. Type 3 sends nothing, so s stays empty and the run
         * ends with the generic error toast.
         */
        public void run() {
            try {
                String s = "";
                // A login is attempted only when the push id is non-empty. Otherwise nothing is
                // sent and the run ends with the generic error toast.
                UserHelper.pushToken = ApplicationApp.pushManager.getBoardCastId();
                if (UserHelper.pushToken != null && UserHelper.pushToken.length() > 0) {
                    if (logintype == 0) {
                        s = NetDataLayer.http_login(usernameStr, passwordStr, UserHelper.pushToken, isPasswordLogin);
                    } else if (logintype == 1) {
                        // QQ gender 男 becomes 1. Anything else, including 女 or a missing key,
                        // becomes 2.
                        String sex = "2";
                        if (detaildata.optString("gender").equals("男")) {
                            sex = "1";
                        } else if (detaildata.optString("gender").equals("女")) {
                            sex = "2";
                        }
                        // The openid replaces usernameStr, so after a QQ or WeChat login that
                        // field no longer holds the typed phone number.
                        usernameStr = logindata.getString("openid");//使用openid作为用户名
                        // The nickname is URL-encoded as UTF-8 before it is passed on, and the QQ
                        // branch sends an empty unionid.
                        s = NetDataLayer.http_extend_login("qq", URLEncoder.encode(detaildata.optString("nickname"), "UTF-8"), sex, detaildata.optString("figureurl_qq_2"), usernameStr, "", UserHelper.pushToken);
                    } else if (logintype == 2) {
                        Log.e("tag", "wx detaildata=" + detaildata);
                        // A WeChat sex value of 1 stays 1, while 0, 2 or a missing value become 2.
                        String sex = "2";
                        if (detaildata.optString("sex").equals("1")) {
                            sex = "1";
                        }
                        usernameStr = detaildata.getString("openid");
                        // headimg is preferred. optString returns an empty string for a missing
                        // key, so headimgurl is used when headimg is absent or empty.
                        String headimgurl = detaildata.optString("headimg");
                        if (headimgurl.isEmpty()) {
                            headimgurl = detaildata.optString("headimgurl");
                        }
                        s = NetDataLayer.http_extend_login("wx", URLEncoder.encode(detaildata.optString("nickname"), "UTF-8"), sex, headimgurl, usernameStr, detaildata.optString("unionid"), UserHelper.pushToken);

                    } else if (logintype == 3) {
                        DLog.e("tag", "detaildata=" + detaildata);
                        String sex = "2";
                        if (detaildata.optString("sex").equals("1")) {
                            sex = "1";
                        }
                    }
                    // An empty reply is not parsed and also ends with the generic error.
                    if (s.length() > 0) {
                        JSONObject jo = new JSONObject(s);
                        // A non-zero check result shows the parsed error text, closes the dialog
                        // and clears the code boxes. It then returns before the generic error
                        // below.
                        if (CheckData.checkData(context, jo) != 0) {
                            String errorMsg = CheckData.parseData(jo);
                            toastStr = errorMsg;
                            handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                            handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
                            handler.sendEmptyMessage(HANDLER_SMS_LOGIN_FAIL);
                            return;
                        }
                        // The parsed payload is itself JSON. loginIn stores it, then
                        // getUserInfData must return true for the login to count; otherwise
                        // loginOut undoes it and the generic error follows.
                        JSONObject dataJson = new JSONObject(CheckData.parseData(jo));
                        Log.d("来自于登录页面准备数据保存", "run: " + dataJson.toString());
                        UserHelper.loginIn(context, dataJson);
                        if (UserHelper.getUserInfData(context)) {
                            //第一次登录
                            if (dataJson.optString("newpeople", "0").equals("1") || !Activity_Reg_Success_User.ifStr(UserHelper.userName) || !Activity_Reg_Success_User.StrNum(UserHelper.userName)) {
                                Intent intent = new Intent();
                                Bundle bn = new Bundle();
                                bn.putString("faceurl", dataJson.optString("avatar"));
                                bn.putString("loginname", dataJson.optString("loginname"));
                                bn.putString("sex", dataJson.optString("gender", "1"));
                                intent.setClass(context, Activity_Reg_Success_User.class);
                                intent.putExtras(bn);
                                context.startActivity(intent);
                            }
                            // The message service starts only when userId is non-empty.
                            if (!UserHelper.userId.isEmpty()) {
                                Intent intent = new Intent(context, MsgService.class);
                                context.startService(intent);
                            }
                            handler.sendEmptyMessage(HANDLER_LOGIN_SUCCESS);//通知相关界面刷新用户信息
                            toastStr = "登录成功";
                            handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                            // finish is called here on the worker thread, after the success
                            // messages have been posted.
                            Activity_Login.this.finish();
                            return;
                        } else {
                            UserHelper.loginOut();
                        }
                    }
                }

            } catch (Exception x) {
                x.printStackTrace();
            }
            // Reached after any exception, an empty push id, an empty reply or a failed user-info
            // step. The toast, dismiss and code-clear messages are posted in that order.
            toastStr = "登录出错，请检查！";
            handler.sendEmptyMessage(HANDLER_SHOW_TOAST);
            handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
            handler.sendEmptyMessage(HANDLER_SMS_LOGIN_FAIL);
        }
    }

    // 第三方的登录
    QQLogin qqloginapi;
    private View qqlogin;
    private View weixinlogin;

    /**
     * Set on the main thread by the WeChat user-info callback. HANDLER_WX_LOGIN hands it to the
     * runnable, because the message itself carries no data.
     */
    private JSONObject responseJSONObject = null;

    MyReceiver receiver;
    /**
     * Token URL from the last accepted WeChat broadcast. return_wxLogin requests it.
     */
    private String responseURL = "";

    /**
     * Builds a new QQLogin helper with two callbacks and starts it. The first callback only logs.
     * The detail callback opens a cancellable loading dialog and starts a type 1 login with both
     * JSON objects.
     */
    public void login_QQLogin() {
        try {
            qqloginapi = new QQLogin(context, new qqlogininterface() {

                public void getlogindata(JSONObject logindata) {

                    DLog.e("tag", "getlogindata=" + logindata.toString());
                }

                // The dialog setup has its own try block, so a failure to show the dialog still
                // lets the login thread start.
                public void getldetaildata(JSONObject logindata,
                                           JSONObject detailData) {
                    try {
                        loadingDialog = new BjrsProgressDialog(context);
                        loadingDialog.setProgressText("加载中,请稍后...");
                        loadingDialog.setCancelable(true);
                        loadingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new Thread(new MyLoginRunnable(1, logindata, detailData))
                            .start();

                }
            });
            qqloginapi.qqlogin();
        } catch (Exception e) {
            // If creating or starting the QQ login throws, the error is printed and any loading
            // dialog that is showing is closed.
            e.printStackTrace();
            try {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }

    }

    /**
     * Only sends the authorization request to the WeChat app; the reply arrives later as the
     * .wxlogin broadcast. If the app is not installed, the user is told and nothing is sent.
     */
    public void login_wexinLogin() {
        try {
            if (ElbefenShareSDK.wxapi.isWXAppInstalled() == false) {
                Toast.makeText(context, "微信客户端未安装，请确认!", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            ElbefenShareSDK.wxapi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Called on the main thread by HANDLER_WX_RETURN. It opens a cancellable dialog, fetches
     * responseURL as text and reads access_token and openid from the reply. It then fetches the
     * userinfo URL as JSON and passes that reply on through HANDLER_WX_LOGIN, and each failure
     * shows the retry toast and closes the dialog.
     */
    public void return_wxLogin() {
        loadingDialog = new BjrsProgressDialog(context);
        loadingDialog.setProgressText("加载中,请稍后...");
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        Response.Listener<String> reListener = new Response.Listener<String>() {

            public void onResponse(String s) {
                // 响应中含有access_token，不写入日志
                DLog.e("TAG", "onResponse");
                // If the reply lacks access_token or openid, or is not JSON, the user is told and
                // the loading dialog is closed, as for a failed request.
                try {
                    JSONObject jo = new JSONObject(s);
                    String detailurl = "https://api.weixin.qq.com/sns/userinfo?access_token="
                            + jo.getString("access_token")
                            + "&openid="
                            + jo.getString("openid");

                    Response.Listener<JSONObject> deListener = new Response.Listener<JSONObject>() {

                        public void onResponse(JSONObject s) {
                            DLog.e("TAG", "onResponse=" + s);
                            responseJSONObject = s;
                            handler.sendEmptyMessage(HANDLER_WX_LOGIN);
                        }
                    };

                    Response.ErrorListener deerrListener = new Response.ErrorListener() {

                        public void onErrorResponse(VolleyError volleyError) {
                            DLog.e("TAG", volleyError.getMessage());
                            Toast.makeText(context, "获取数据失败，请重试！",
                                    Toast.LENGTH_SHORT).show();
                            handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);

                        }
                    };
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                            detailurl, null, deListener, deerrListener) {

                        // Decodes the body as UTF-8 whatever the response headers say. An encoding
                        // or JSON error becomes a ParseError, which Volley delivers to
                        // deerrListener.
                        @Override
                        protected Response<JSONObject> parseNetworkResponse(
                                NetworkResponse response) {
                            try {
                                String jsonString = new String(response.data,
                                        "UTF-8");
                                JSONObject js = new JSONObject(jsonString);
                                return Response.success(js,
                                        HttpHeaderParser
                                                .parseCacheHeaders(response));
                            } catch (UnsupportedEncodingException e) {
                                return Response.error(new ParseError(e));
                            } catch (Exception je) {
                                return Response.error(new ParseError(je));
                            }
                        }
                    };

                    // The second request is queued from inside the first request's callback, so
                    // the two run strictly one after the other.
                    mQueue.add(jsonObjectRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "获取数据失败，请重试！", Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);
                }
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError volleyError) {
                DLog.e("TAG", volleyError.getMessage());
                Toast.makeText(context, "获取数据失败，请重试！", Toast.LENGTH_SHORT)
                        .show();
                handler.sendEmptyMessage(HANDLER_DIALOG_DISMISS);

            }
        };
        // A plain GET of the token URL that MyReceiver accepted; reListener above handles the
        // reply.
        StringRequest stringRequest = new StringRequest(responseURL,
                reListener, errListener);
        mQueue.add(stringRequest);

    }

    /**
     * Accepts only an https URL whose host is api.weixin.qq.com, ignoring case. A null URL,
     * another scheme, another host or a URL with no host returns false; for example, an http URL
     * to the same host fails on the scheme.
     */
    private static boolean isWeixinApiUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "api.weixin.qq.com".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Unregisters the receiver so that no more WeChat broadcasts arrive, then stops the Volley
     * queue's dispatch threads.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        mQueue.stop();
        super.onDestroy();
    }

    /**
     * Accepts a WeChat result only when the action is this package's .wxlogin, the action extra is
     * wxlogin and the url extra passes isWeixinApiUrl. It then stores the URL and posts
     * HANDLER_WX_RETURN. The .regsuccesslogin action is registered, but it fails this check and
     * does nothing.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.e("tag", "intent.getAction()=" + intent.getAction()
                    + " action= " + intent.getExtras().getString("action"));
            try {
                if (intent.getAction().equals(context.getPackageName() + ".wxlogin")
                        && intent.getExtras().getString("action")
                        .equals("wxlogin")) {
                    String url = intent.getExtras().getString("url");
                    if (!isWeixinApiUrl(url)) {
                        return;
                    }
                    // Stored for return_wxLogin, which the handler calls next on the main thread.
                    responseURL = url;
                    DLog.e("tag", "responseURL=" + responseURL);
                    handler.sendEmptyMessage(HANDLER_WX_RETURN);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.e("tag", "requestCode=" + requestCode + " resultCode="
                + resultCode);
        // A cancelled result is ignored for every request code.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // QQ登录回调
        if (requestCode == 11101
                || requestCode == 10102) {
            try {
                // Passes the result to the Tencent SDK together with the listener of the current
                // qqloginapi. If no QQ login was started, qqloginapi is null, and the exception is
                // caught and printed.
                Tencent.onActivityResultData(requestCode, resultCode, data,
                        qqloginapi.loginListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (requestCode == 32973) {
                // Only RESULT_OK is forwarded to the Weibo handler, and only when wbShare has been
                // set.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Log.e("tag", "data=" + data.getExtras());
                        if (wbShare != null) {

                            wbShare.onActivityResult(requestCode, resultCode,
                                    data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    WeiBoShare wbShare;

    /**
     * Back finishes the screen. The method returns false for every key, so no key event is marked
     * as handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DLog.e("tag", "Login_WebActivity onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return false;
    }
}

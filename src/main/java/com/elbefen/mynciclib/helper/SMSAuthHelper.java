/*
 * Decides whether a request for an SMS code must first pass an image captcha, and reports the
 * decision through AuthSMSInterface together with the caller's type. sendSuccess stores the
 * current time in SharedPreferences, and auth reads it back. Within ten minutes of that time a
 * dialog asks for the drawn code; otherwise success is reported at once. After the dialog is
 * shown, the instance's handler opens the soft keyboard 100 ms later.
 */
package com.elbefen.mynciclib.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

/**
 * 短信验证辅助类
 * com.elbefen.mynciclib.helper
 */
public class SMSAuthHelper {
    // 短信验证保存文件名
    private final String PreferencesName = "smsauth";
    // 时间数据 的 保存名称
    private final String saveDataName = "sendTime";

    // 短信验证有效时间
    private int authTimeInterval = 10 * 60 * 1000;

    // 短信验证码输入框
    EditText smsauth_et;

    /**
     * 相关背景样式
     */
    public static final int SMSAUTH_BLUE = 10;
    /**
     * initData inflates a layout and colours the button only for SMSAUTH_BLUE and SMSAUTH_SBLUE.
     */
    public static final int SMSAUTH_SBLUE = 20;

    // 验证码类
    YZCode yzCode;


    // 提示框类型 请看BaseDialog
    int dialogStyle = 0;
    // 提示框为哪一个
    int dialogColor = SMSAUTH_BLUE;
    // 记录发送短信验证的时间
    long sendTime = 0;
    // 验证码画面的验证码记录数
    String yzCodeStr = "";

    /**
     * 验证完成的事件回调
     */
    AuthSMSInterface authSMSInterface;

    /**
     * 当前验证码标识
     */
    int type = 0;

    /**
     * Used for preferences, inflation, the dialog and the toast; it is held for the helper's whole
     * lifetime.
     */
    Context context;

    public interface AuthSMSInterface {
        /**
         * type is whatever value was last passed to auth, so overlapping auth calls share one type
         * field.
         */
        void authResult(int type, boolean isSuccess);
    }

    /**
     * SMSAuthHelper初始化
     *
     * @param context            上下文
     * @param dialogStyle        提示框样式
     * @param authSMSInterface   验证完成回调函数
     */
    public SMSAuthHelper(Context context,
                         int dialogStyle,
                         AuthSMSInterface authSMSInterface) {
        this.context = context;
        this.dialogStyle = dialogStyle;
        this.authSMSInterface = authSMSInterface;
    }

    /**
     * 短信验证
     * @param type 当前验证码标识
     */
    public void auth(int type) {
        this.type = type;
        initData();
    }

    /**
     * 短信验证
     * @param type 当前验证码标识
     * @param dialogColor 对话框颜色  SMSAUTH_BLUE / SMSAUTH_SBLUE
     */
    public void auth(int type, int dialogColor) {
        this.type = type;
        this.dialogColor = dialogColor;
        initData();
    }

    /**
     * The YZCode is created once and reused, so each refresh draws a new code from the same
     * instance.
     */
    private void initData() {
        if (yzCode == null) {
            yzCode = new YZCode();
        }

        SharedPreferences preferences = context.getSharedPreferences(
                PreferencesName,
                Context.MODE_PRIVATE
        );
        // A missing entry gives 0. The interval check then fails for any current clock, so the
        // first auth passes without a captcha.
        sendTime = preferences.getLong(saveDataName, 0);
        // 距离上次发送短信不超过10分钟时需先通过图形验证码, 否则直接验证通过
        if (Math.abs(System.currentTimeMillis() - sendTime) < authTimeInterval) {
            // Example: a send 3 minutes ago gives 180000 ms, which is less than 600000, so the
            // captcha is shown. Math.abs also catches a stored time that lies in the future.
            LayoutInflater infl = LayoutInflater.from(context);
            View view = null;
            if (dialogColor == SMSAUTH_BLUE) {
                view = infl.inflate(R.layout.view_smsauth, null);
            } else if (dialogColor == SMSAUTH_SBLUE) {
                view = infl.inflate(R.layout.view_smsauth_sblue, null);
            }
            smsauth_et = (EditText) view.findViewById(R.id.smsauth_et);
            final ImageView smsauth_img = (ImageView) view.findViewById(R.id.smsauth_img);
            smsauth_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image draws a fresh code, replaces the expected answer and
                    // clears the input, so an old entry cannot match the new image.
                    smsauth_img.setImageBitmap(yzCode.createBitmap());
                    yzCodeStr = yzCode.getCode();
                    smsauth_et.setText("");
                }
            });
            smsauth_img.setImageBitmap(yzCode.createBitmap());
            yzCodeStr = yzCode.getCode();
            BaseDialog dialog = new BaseDialog(
                    context,
                    "self_define",
                    dialogStyle,
                    new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View v, String editTextStr) {
                            // The button with id dialogcancel is the one that checks the code; any
                            // other button reports failure and closes the dialog.
                            if (v.getId() == R.id.dialogcancel) {
                                // The match ignores case, so input "ab3x" passes for code "AB3X".
                                // On a mismatch the dialog stays open and no result is reported.
                                if (yzCodeStr.toLowerCase().equals(smsauth_et.getText().toString().toLowerCase())) {
                                    if (authSMSInterface != null) {
                                        authSMSInterface.authResult(type, true);
                                    }
                                    dialog.dismiss();
                                } else {
                                    Toast.makeText(context, "验证失败,请重试!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (authSMSInterface != null) {
                                    authSMSInterface.authResult(type, false);
                                }
                                dialog.dismiss();
                            }
                        }
                    }
            );
            dialog.setSelfDefineView(view);
            dialog.setButtonText("取消", "验证");
            if (dialogColor == SMSAUTH_BLUE) {
                dialog.dialogcancel.setTextColor(Color.parseColor("#5fc1ff"));
            } else if (dialogColor == SMSAUTH_SBLUE) {
                dialog.dialogcancel.setTextColor(Color.parseColor("#097cd9"));
            }
            dialog.dialogtitle.setVisibility(View.GONE);
            dialog.show();
            // The delay gives the dialog time to show before the keyboard is requested for
            // smsauth_et.
            handler.sendEmptyMessageDelayed(HANDLER_OPEN_KEYBOARD, 100);
        } else {
            if (authSMSInterface != null) {
                authSMSInterface.authResult(type, true);
            }
        }
    }



    /**
     * 获取到短信验证码后调用这个方法记录时间
     */
    public void sendSuccess() {
        SharedPreferences preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(saveDataName, System.currentTimeMillis());
        // commit writes synchronously, so an auth call made right after sees the new time.
        editor.commit();
    }

    /**
     * Declared after the methods but set at construction, before any auth call can post this
     * message.
     */
    private final int HANDLER_OPEN_KEYBOARD = 1;
    //短信验证显示后延迟打开软键盘
    Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_OPEN_KEYBOARD:
                    KeyBoardOper.showKeyBoard(context, smsauth_et);
                    break;
            }
        }
    };
}

/*
 * Renders the account page: a header with the user's face, name, sex and phone, a set of record
 * entries, and rows for advice, cache clearing, update checking and logout. Record entries look up
 * their page URL by display name in the "app" array of ApplicationApp.mainUIDataJO and open it in
 * Activity_NoShareWebView. onCreateView binds the views and sets isInit, and init and initUser do
 * nothing until then. onResume refreshes user data on a worker thread and posts both of them back
 * to the UI thread. Worker threads and the update callback report back only by posting the three
 * UPLOAD_ codes to handler.
 */
package com.elbefen.bjrs.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.activity.Activity_Advice;
import com.elbefen.bjrs.activity.Activity_Login;
import com.elbefen.bjrs.activity.Activity_ModifyUserInfo;
import com.elbefen.bjrs.activity.Activity_NoShareWebView;
import com.elbefen.bjrs.helper.CheckData;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.mynciclib.helper.HttpUpdateManager;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.helper.UpdateInterface;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the views whose clicks need a logged-in user; the update,
 * clear-cache and go-to-login views get their own anonymous listeners and work without a login.
 */
public class Fragment_MyInfo extends Fragment implements android.view.View.OnClickListener {
    /**
     * Set in onCreate and used as the context for intents, dialogs, toasts and runOnUiThread,
     * including from worker threads.
     */
    private Activity activity;
    private View mview;
    private RelativeLayout layoutRecordContact;
    private RelativeLayout layoutRecordExam;
    private RelativeLayout layoutRecordCompetion;
    private RelativeLayout layoutRecordPrize;
    private LinearLayout layoutRSAsk;
    private LinearLayout layoutSystemSetting;
    private LinearLayout layoutAboutUs;//关于我们


    private ImageView iView_userFace;
    private TextView tView_userName;
    private ImageView iView_sex;
    private TextView tView_phone;
    private LinearLayout showUserInfoLayout;

    private LinearLayout suggest;
    private LinearLayout clear_data;
    private LinearLayout check_update;
    private Button logout;
    // 判断当前页面是否加载完成
    boolean isInit = false;

    /**
     * Message codes for handler: 21 after a successful face upload, 22 after cache clearing (sent
     * on success and on failure), 23 when the update check reports no newer version.
     */
    final public int UPLOAD_UPFACE_SUCCESS = 21;
    final public int UPLOAD_CLEAR_SUCCESS = 22;
    final public int UPLOAD_TOAST_UPDATE = 23;

    /**
     * Kept in a field so onDestroy can call stopDialog on it; it stays null until the update row
     * is clicked.
     */
    public HttpUpdateManager update = null;

    /**
     * Shown instead of layout_my_info_gotologin when UserHelper.userId is non-empty; init switches
     * the pair.
     */
    private RelativeLayout layout_show_user_detail;
    private RelativeLayout layout_my_info_gotologin;
    private Button my_info_btn_gotologin;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // isInit is set only after getViewId and addListener have run, so until the view exists
        // init and initUser return at once rather than touch unbound fields.
        mview = inflater.inflate(R.layout.fragment_myinfo, container, false);
        getViewId();
        addListener();
        isInit = true;
        return mview;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * addListener uses these fields directly, so this lookup must run before it.
     */
    private void getViewId() {
        layoutRecordContact = (RelativeLayout) mview.findViewById(R.id.radio_button_record_contact);
        layoutRecordExam = (RelativeLayout) mview.findViewById(R.id.radio_button_record_exam);
        layoutRecordCompetion = (RelativeLayout) mview.findViewById(R.id.radio_button_record_competition);
        layoutRecordPrize = (RelativeLayout) mview.findViewById(R.id.radio_button_record_prize);
        logout = (Button) mview.findViewById(R.id.btn_logout);
        iView_userFace = (ImageView) mview.findViewById(R.id.userface);
        tView_userName = (TextView) mview.findViewById(R.id.username);
        iView_sex = (ImageView) mview.findViewById(R.id.sex);
        tView_phone = (TextView) mview.findViewById(R.id.phone);
        showUserInfoLayout = (LinearLayout) mview.findViewById(R.id.layout_show_userinfo);
        clear_data = (LinearLayout) mview.findViewById(R.id.clear_data);
        check_update = (LinearLayout) mview.findViewById(R.id.check_update);
        suggest = (LinearLayout) mview.findViewById(R.id.suggest);

        layout_show_user_detail = (RelativeLayout) mview.findViewById(R.id.layout_show_user_detail);
        layout_my_info_gotologin = (RelativeLayout) mview.findViewById(R.id.my_info_layout_gotologin);
        my_info_btn_gotologin = (Button) mview.findViewById(R.id.my_info_btn_gotologin);
    }

    /**
     * Runs once for each inflated view, right after getViewId.
     */
    private void addListener() {
        logout.setOnClickListener(this);
        layoutRecordContact.setOnClickListener(this);
        layoutRecordExam.setOnClickListener(this);
        layoutRecordCompetion.setOnClickListener(this);
        layoutRecordPrize.setOnClickListener(this);
        showUserInfoLayout.setOnClickListener(this);
        suggest.setOnClickListener(this);

        check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each click builds a new HttpUpdateManager and replaces the previous one in
                    // update. The callback receives the server response as text.
                    update = new HttpUpdateManager(activity, false, ApplicationApp.DIALOG_STYLE, 14, true, new UpdateInterface() {
                        @Override
                        public void getUpdateContent(String content) {
                            Log.e("tag", "data=" + content);
                            try {
                                // An empty response is ignored. When the "ret" field is the string
                                // "false", code 23 is posted so the user sees that the version is
                                // current; any other value does nothing here. A body that isn't
                                // JSON or lacks "ret" throws, and the exception is only printed.
                                if (content.isEmpty())
                                    return;

                                JSONObject json = new JSONObject(content);
                                if (json.getString("ret").equals("false")) {
                                    handler.sendEmptyMessage(UPLOAD_TOAST_UPDATE);
                                    return;
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        clear_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // askdialog is assigned before the listener can fire, so the listener reaches
                    // the dialog through the field. Any button cancels the dialog, and only
                    // dialogsure starts the clearing.
                    askdialog = new BaseDialog(getActivity(), "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View view, String editTextStr) {
                            askdialog.cancel();
                            if (view.getId() == R.id.dialogsure) {
                                //webview没有一个显式清除所有缓存的方法，所以建立一个对象来清除缓存
                                WebView webView = new WebView(ApplicationApp.context);
                                // The throwaway WebView is built and used on the click's thread,
                                // before the worker starts, because a WebView must be created and
                                // used on the UI thread.
                                webView.clearCache(true);
                                webView.clearHistory();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Clearing runs off the UI thread. Code 22 is posted
                                            // from both the try and the catch, so the "done" toast
                                            // appears even if clearing throws.
                                            ApplicationApp.memoryCache.clear();

                                            UserHelper.clearAppData();

                                            handler.sendEmptyMessageDelayed(UPLOAD_CLEAR_SUCCESS, 0);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessageDelayed(UPLOAD_CLEAR_SUCCESS, 0);
                                        }
                                    }
                                }).start();
                            }
                        }
                    });
                    // The prompt shows the size from UserHelper.calCacheSize, computed when the
                    // row is clicked and before anything is cleared.
                    askdialog.setContentText("检查出" + UserHelper.calCacheSize() + "的缓存数据，确定清理吗？");
                    askdialog.setTitleText("提示");
                    askdialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the login screen with no login check, since init shows this button's layout only
        // while userId is empty.
        my_info_btn_gotologin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, Activity_Login.class);
                Fragment_MyInfo.this.startActivity(intent);
            }
        });

    }

    /**
     * Chooses between the user-detail block and the go-to-login block by whether UserHelper.userId
     * is non-empty; before onCreateView it does nothing.
     */
    public void init() {
        if (isInit) {
            if (!UserHelper.userId.isEmpty()) {
                layout_show_user_detail.setVisibility(View.VISIBLE);
                layout_my_info_gotologin.setVisibility(View.GONE);
            } else {
                layout_show_user_detail.setVisibility(View.GONE);
                layout_my_info_gotologin.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * A field rather than a local so that the listener handed to the dialog's own constructor can
     * refer to the dialog; a local could not be read inside the anonymous class before it is
     * assigned.
     */
    BaseDialog askdialog = null;

    @Override
    public void onClick(View view) {

        // Every click routed here first checks the login; with an empty userId, any of these views
        // opens Activity_Login instead of its own action.
        if (!UserHelper.userId.isEmpty()) {
            switch (view.getId()) {
                case R.id.radio_button_record_contact:
                    // Takes the first "app" entry whose name matches and opens its URL. The inner
                    // break leaves only the for loop, and the outer break then leaves the switch.
                    // If no entry matches, nothing opens. The other three record cases follow the
                    // same steps with their own names.
                    JSONArray appArray1 = ApplicationApp.mainUIDataJO.optJSONArray("app");
                    for (int i = 0; i < appArray1.length(); i++) {
                        JSONObject obj = appArray1.optJSONObject(i);
                        if (obj.optString("name").equals("练习记录")) {
                            String urlStr = obj.optString("url");
                            gotoWebView("练习记录", urlStr);
                            break;
                        }
                    }
                    break;
                case R.id.radio_button_record_exam:
                    JSONArray appArray2 = ApplicationApp.mainUIDataJO.optJSONArray("app");
                    for (int i = 0; i < appArray2.length(); i++) {
                        JSONObject obj = appArray2.optJSONObject(i);
                        if (obj.optString("name").equals("考试记录")) {
                            String urlStr = obj.optString("url");
                            gotoWebView("考试记录", urlStr);
                            break;
                        }
                    }
                    break;
                case R.id.radio_button_record_competition:
                    JSONArray appArray3 = ApplicationApp.mainUIDataJO.optJSONArray("app");
                    for (int i = 0; i < appArray3.length(); i++) {
                        JSONObject obj = appArray3.optJSONObject(i);
                        if (obj.optString("name").equals("竞赛记录")) {
                            String urlStr = obj.optString("url");
                            gotoWebView("竞赛记录", urlStr);
                            Log.d("竞赛记录", urlStr);
                            break;
                        }
                    }
                    break;
                case R.id.radio_button_record_prize:
                    JSONArray appArray4 = ApplicationApp.mainUIDataJO.optJSONArray("app");
                    for (int i = 0; i < appArray4.length(); i++) {
                        JSONObject obj = appArray4.optJSONObject(i);
                        if (obj.optString("name").equals("领奖记录")) {
                            String urlStr = obj.optString("url");
                            gotoWebView("领奖记录", urlStr);
                            break;
                        }
                    }
                    break;
                case R.id.suggest:
                    Intent intent = new Intent(ApplicationApp.context, Activity_Advice.class);
                    startActivity(intent);
                    break;
                case R.id.btn_logout:
                    // The dialog is not cancelable, so only its buttons close it. Both buttons
                    // dismiss it, and only dialogsure logs out through UserHelper.loginOut and
                    // then opens Activity_Login.
                    BaseDialog dialog = new BaseDialog(activity, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View view, String editTextStr) {
                            if (view.getId() == R.id.dialogsure) {
                                UserHelper.loginOut();
                                Intent intent = new Intent(activity, Activity_Login.class);
                                startActivity(intent);
                            } else if (view.getId() == R.id.dialogcancel) {

                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.setButtonText("确定", "取消");
                    dialog.setContentText("是否确定退出账户！");
                    // The logout prompt shows no title, while the clear-cache prompt sets one.
                    dialog.dialogtitle.setVisibility(View.GONE);
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case R.id.layout_show_userinfo:
                    Intent intent1 = new Intent(activity, Activity_ModifyUserInfo.class);
                    startActivity(intent1);
                    break;
                default:
                    break;
            }
        } else {
            Intent intent1 = new Intent(activity, Activity_Login.class);
            startActivity(intent1);
        }
    }


    /**
     * Uploads the image file named by fileName on a new thread, using the current userId and
     * token. Only when CheckData.checkData returns 0 is the parsed reply stored as the new face,
     * saved to ApplicationApp.sp under "userFace", and code 21 posted. Other results and
     * exceptions post nothing.
     */
    public void sendFaceImg(final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = NetDataLayer.upload_user_face(UserHelper.userId, UserHelper.token, 1, fileName);
                    JSONObject faceJO = new JSONObject(result);
                    if (CheckData.checkData(activity, faceJO) == 0) {
                        UserHelper.userFace = CheckData.parseData(faceJO);
                        ApplicationApp.sp.putString("userFace", UserHelper.userFace);
                        handler.sendEmptyMessage(UPLOAD_UPFACE_SUCCESS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Checks the login again because this method is public and can be reached without going
     * through onClick. The display name goes into the extras as "title" and the address as "url".
     */
    public void gotoWebView(String name, String urlStr) {
        //所有action跳转到无分享webview
        if (!UserHelper.userId.isEmpty()) {

            Intent intent = new Intent(activity, Activity_NoShareWebView.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", name);
            bundle.putString("url", urlStr);
            intent.putExtras(bundle);
            startActivity(intent);

        } else {
            Toast.makeText(this.activity, "您还未登陆，不可继续", Toast.LENGTH_SHORT).show();
        }

    }

    // 返回名称匹配的最后一项的url
    public String getRecordUrl(String urlname) {
        // onClick stops at the first match, but this scan keeps going. Example: with two entries
        // both named A, pointing to u1 and then u2, onClick opens u1 while getRecordUrl("A")
        // returns u2. With no match the result stays an empty string.
        String url = "";
        JSONArray appArray = ApplicationApp.mainUIDataJO.optJSONArray("app");
        for (int i = 0; i < appArray.length(); i++) {
            JSONObject obj = appArray.optJSONObject(i);
            if (obj.optString("name").equals(urlname)) {
                url = obj.optString("url");
            }
        }
        return url;
    }

    /**
     * Fills the header from the UserHelper fields; like init, it needs isInit.
     */
    public void initUser() {
        if (isInit) {

            //设置用户头像
            if (UserHelper.userId.isEmpty()) { //判断是登陆用户还是未登陆用户
                iView_userFace.setImageResource(R.drawable.contact_face_default);
                iView_sex.setVisibility(View.GONE);
                tView_userName.setText("用户名");
                tView_phone.setText("未登录");
            } else {
                // A field counts as unset when it is null, empty or the literal text "null", and
                // each check below treats those three cases alike.
                if (UserHelper.userFace == null || UserHelper.userFace.length() <= 0 || UserHelper.userFace.equals("null")) {
                    iView_userFace.setImageResource(R.drawable.contact_face_default);
                } else {
                    // Calls cleanImageCache for the face before setRoundImageView, the same pair
                    // of calls handler makes after an upload.
                    ImageLoader.cleanImageCache(UserHelper.userFace, ApplicationApp.savePath, "");
                    ImageLoader.setRoundImageView(UserHelper.userFace, iView_userFace, ApplicationApp.savePath);
                }

                //显示用户名
                if (UserHelper.userName == null || UserHelper.userName.length() <= 0 || UserHelper.userName.equals("null")) {
                    tView_userName.setText("未设置");
                } else {
                    tView_userName.setText(UserHelper.userName);
                }

                //显示用户性别
                if (UserHelper.userSex == null || UserHelper.userSex.length() <= 0 || UserHelper.userSex.equals("null")) {
                    iView_sex.setVisibility(View.GONE);
                } else {
                    // Sex is parsed as an integer: 0 shows the man icon and 1 the woman icon. Any
                    // other number leaves the icon's visibility and image as they were.
                    int userSex = Integer.parseInt(UserHelper.userSex);
                    if (userSex == 0) {
                        iView_sex.setVisibility(View.VISIBLE);
                        iView_sex.setImageResource(R.drawable.sex_man);
                    } else if (userSex == 1) {
                        iView_sex.setVisibility(View.VISIBLE);
                        iView_sex.setImageResource(R.drawable.sex_women);
                    }
                }

                //设置手机号
                if (UserHelper.telephone == null || UserHelper.telephone.length() <= 0 || UserHelper.telephone.equals("null")) {
                    tView_phone.setText("未设置");
                } else {
                    tView_phone.setText(UserHelper.telephone);
                }
            }
        }
    }

    /**
     * Returns the URL of the last "app" entry named 个人中心, or an empty string if none matches,
     * using the same scan as getRecordUrl.
     */
    public String getModifyUserWebUrl() {
        String url = "";
        JSONArray appArray = ApplicationApp.mainUIDataJO.optJSONArray("app");
        for (int i = 0; i < appArray.length(); i++) {
            JSONObject obj = appArray.optJSONObject(i);
            if (obj.optString("name").equals("个人中心")) {
                url = obj.optString("url");
            }
        }
        return url;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For a logged-in user, UserHelper.getUserInfData runs on a new thread. Either result
        // redraws the page on the UI thread with whatever UserHelper now holds, and a failure also
        // shows a toast. A logged-out user gets an immediate redraw with no request.
        if (!UserHelper.userId.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (UserHelper.getUserInfData(activity)) {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        init();
                                        initUser();
                                    }
                                });
                    } else {
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        init();
                                        initUser();
                                        Toast.makeText(activity, "用户个人信息请求失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }
            }).start();
        } else {
            init();
            initUser();
        }
    }


    @Override
    public void onDestroy() {
        Log.e("tag", "selfsetting onDestory()");
        // update is set only after the update row has been clicked, so the null check covers
        // fragments where it never was.
        if (update != null) {
            update.stopDialog();
        }
        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. The
     * toasts and the image reload here run on that thread, not on the worker threads that post
     * these codes.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_UPFACE_SUCCESS:
                    Toast.makeText(activity, "提交成功", Toast.LENGTH_SHORT).show();
                    ImageLoader.cleanImageCache(UserHelper.userFace, ApplicationApp.savePath, "");
                    ImageLoader.setRoundImageView(UserHelper.userFace, iView_userFace, ApplicationApp.savePath);
                    break;
                case UPLOAD_CLEAR_SUCCESS:
                    Toast.makeText(ApplicationApp.context, "清理完成!", Toast.LENGTH_SHORT).show();
                    break;
                case UPLOAD_TOAST_UPDATE:
                    Toast.makeText(ApplicationApp.context, "当前版本已是最新", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}

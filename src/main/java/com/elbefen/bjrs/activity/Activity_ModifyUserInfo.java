/*
 * Shows and edits the signed-in user's profile, whose values live in static UserHelper fields.
 * Each onResume shows a loading dialog, refetches the profile on a worker thread and fills the
 * rows on the UI thread through initUser, which posts COMPLETE_LOAD so handler closes the dialog.
 * All text fields share one inline panel: showEditText records a query key in edit and a flag in
 * dynamicHandler, the confirm button appends the encoded text, and edit_userinfo sends it,
 * refetches, and posts the flag so handler redraws only that row. The face is picked,
 * size-checked, cropped, written into the image cache and uploaded by onActivityResult and
 * sendFaceImg, while phone and password changes open other screens.
 */
package com.elbefen.bjrs.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.CheckData;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.bjrs.view.BjrsProgressDialog;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogChooseListener;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.photoview.ImageDialogShow;
import com.yongchun.library.view.ImageCropActivity;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener: onClick dispatches on the view id of each row and the
 * logout button registered in addListener.
 */
public class Activity_ModifyUserInfo extends Activity_Base implements OnClickListener {
    private ImageView iv_face, iv_edit_sex;
    private TextView tv_phone, tv_password, tv_username, tv_description, tv_email, tv_sex, tv_address;
    /**
     * Request code that onActivityResult handles as the crop result, reading outputPath from the
     * returned extras, then caching and uploading that image.
     */
    public final int PHOTOCUT = 69;
    private TextView update_info_cancel, update_info_sure, update_info_title_tv;
    private Button logout;
    private LinearLayout faceLayout, phoneLayout, usernameLayout,
            sexLayout, descriptionLayout, emailLayout, passwordLayout,
            addressLayout;
    private LinearLayout mRoot;
    private int dynamicHandler;// 用于判断是谁调用了handler
    /**
     * Handler message codes for a finished face upload and a finished profile load; both are above
     * the field flags 1 to 7 that edit_userinfo posts, so the switch cases never overlap.
     */
    public final int UPLOAD_UPFACE_SUCCESS = 21;
    public final int COMPLETE_LOAD = 22;
    /**
     * One input box reused for every text field; showEditText refills it and hidekeyboard empties
     * it.
     */
    private EditText mSubmit;
    /**
     * Query fragment being built for edit_userinfo: a key such as "&email" from showEditText, or a
     * complete "&sex=0" or "&sex=1" from the sex dialog.
     */
    private String edit = "";
    private Context context;
    private Activity activity;
    /**
     * Face menu entries; the index is the itemid tested in the face dialog, 0 to view and 1 to
     * pick a new image.
     */
    String[] mItems = new String[]{"查看头像", "更换头像"};
    /**
     * Created anew on every onResume and dismissed when handler gets COMPLETE_LOAD.
     */
    BjrsProgressDialog loadingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before getViewId, since findViewById only finds views in the
        // inflated layout, and addListener needs those views to be non-null.
        setContentView(R.layout.activity_modify_user_info);
        titletext.setText("个人信息");
        context = this;
        // activity and context both point at this instance; activity is what the dialogs and
        // intents receive.
        activity = (Activity) context;
        getViewId();
        addListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh dialog on each resume, so returning from the phone, password or image screens
        // also shows it while the profile reloads.
        loadingDialog = new BjrsProgressDialog(context);
        loadingDialog.show();
        refreshUserInfo();
    }

    /**
     * Runs the blocking profile fetch off the UI thread, then fills the rows on the UI thread
     * whether or not it succeeded; on failure a toast appears and the rows show whatever
     * UserHelper already held.
     */
    private void refreshUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (UserHelper.getUserInfData(context)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initUser();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "用户个人信息请求失败", Toast.LENGTH_SHORT).show();
                            initUser();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies UserHelper's fields into the rows; it touches views, so refreshUserInfo calls it
     * through runOnUiThread.
     */
    public void initUser() {
        // A value that is null, empty or the literal text "null" counts as unset; the face then
        // gets the default drawable, and each field below uses the same three-way test.
        if (UserHelper.userFace != null && UserHelper.userFace.length() > 0 && !UserHelper.userFace.equals("null")) {
            // Same cleanImageCache then setRoundImageView pair that handler runs after an upload.
            ImageLoader.cleanImageCache(UserHelper.userFace, ApplicationApp.savePath, "");
            ImageLoader.setRoundImageView(UserHelper.userFace, iv_face, ApplicationApp.savePath);
        } else {
            iv_face.setImageResource(R.drawable.contact_face_default);
        }
        if (UserHelper.userName != null && UserHelper.userName.length() > 0 && !UserHelper.userName.equals("null")) {
            tv_username.setText(UserHelper.userName);
        } else {
            // Unlike handler's cases, initUser blanks unset fields instead of writing a
            // placeholder text.
            tv_username.setText("");
        }
        if (UserHelper.userSex != null && UserHelper.userSex.length() > 0 && !UserHelper.userSex.equals("null")) {
            // Sex is stored as a numeric string: 0 shows the first label with the man icon, 1 the
            // second with the woman icon, and any other number leaves text and icon as they were.
            int sex = Integer.parseInt(UserHelper.userSex);
            if (sex == 0) {
                tv_sex.setText("男");
                iv_edit_sex.setVisibility(View.VISIBLE);
                iv_edit_sex.setImageResource(R.drawable.sex_man);
            } else if (sex == 1) {
                tv_sex.setText("女");
                iv_edit_sex.setVisibility(View.VISIBLE);
                iv_edit_sex.setImageResource(R.drawable.sex_women);
            }
        } else {
            tv_sex.setText("");
            iv_edit_sex.setVisibility(View.GONE);
            iv_edit_sex.setImageDrawable(null);
        }
        if (UserHelper.telephone != null && UserHelper.telephone.length() > 0 && !UserHelper.telephone.equals("null")) {
            tv_phone.setText(UserHelper.telephone);
        } else {
            tv_phone.setText("");
        }
        if (UserHelper.description != null && UserHelper.description.length() > 0 && !UserHelper.description.equals("null")) {
            tv_description.setText(UserHelper.description);
        } else {
            tv_description.setText("");
        }
        // Only email is trimmed before the "null" comparison, so a value like " null " also counts
        // as unset here.
        if (UserHelper.email != null && UserHelper.email.length() > 0 && !UserHelper.email.trim().equals("null")) {
            tv_email.setText(UserHelper.email);
        } else {
            tv_email.setText("");
        }
        if (UserHelper.address != null && UserHelper.address.length() > 0 && !UserHelper.address.equals("null")) {
            tv_address.setText(UserHelper.address);
        } else {
            tv_address.setText("");
        }
        // Reached after both fetch outcomes, so the loading dialog from onResume is dismissed
        // either way.
        handler.sendEmptyMessage(COMPLETE_LOAD);
    }

    /**
     * Must run after setContentView; every later method assumes these fields are set.
     */
    private void getViewId() {
        mRoot = (LinearLayout) findViewById(R.id.root);
        mSubmit = (EditText) findViewById(R.id.submit);
        update_info_title_tv = (TextView) findViewById(R.id.update_info_title_tv);
        update_info_sure = (TextView) findViewById(R.id.update_info_sure);
        update_info_cancel = (TextView) findViewById(R.id.update_info_cancel);
        faceLayout = (LinearLayout) findViewById(R.id.layout_edit_face);
        usernameLayout = (LinearLayout) findViewById(R.id.layout_edit_username);
        sexLayout = (LinearLayout) findViewById(R.id.layout_edit_sex);
        passwordLayout = (LinearLayout) findViewById(R.id.layout_edit_password);
        phoneLayout = (LinearLayout) findViewById(R.id.layout_edit_phone);
        descriptionLayout = (LinearLayout) findViewById(R.id.layout_edit_description);
        emailLayout = (LinearLayout) findViewById(R.id.layout_edit_email);
        addressLayout = (LinearLayout) findViewById(R.id.layout_edit_address);
        logout = (Button) findViewById(R.id.radio_btn_logout);
        iv_face = (ImageView) findViewById(R.id.iv_edit_face);
        tv_phone = (TextView) findViewById(R.id.tv_edit_phone);
        tv_username = (TextView) findViewById(R.id.tv_edit_username);
        tv_sex = (TextView) findViewById(R.id.tv_edit_sex);
        iv_edit_sex = (ImageView) findViewById(R.id.iv_edit_sex);
        tv_description = (TextView) findViewById(R.id.tv_edit_description);
        tv_email = (TextView) findViewById(R.id.tv_edit_email);
        tv_password = (TextView) findViewById(R.id.tv_edit_password);
        tv_address = (TextView) findViewById(R.id.tv_edit_address);
    }

    /**
     * Each row and the logout button route to this activity's onClick; the inline panel's own
     * controls get separate listeners in commonListener.
     */
    private void addListener() {
        faceLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        usernameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        descriptionLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        logout.setOnClickListener(this);
        commonListener();
    }

    /**
     * The panel background, cancel button and title only close the panel, and closing discards the
     * typed text because hidekeyboard empties mSubmit.
     */
    private void commonListener() {
        mRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidekeyboard();
            }
        });
        update_info_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidekeyboard();
            }
        });
        update_info_title_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hidekeyboard();
            }
        });
        update_info_sure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String editText = mSubmit.getText().toString().trim();
                // For the name field (flag 2) the text must pass both Activity_Reg_Success_User
                // checks; otherwise a toast is shown and the panel stays open with the text kept,
                // since hidekeyboard is not reached.
                if (dynamicHandler == 2 && (!Activity_Reg_Success_User.ifStr(editText) || !Activity_Reg_Success_User.StrNum(editText))) {
                    Toast.makeText(context, "请输入中文姓名!", Toast.LENGTH_SHORT).show();
                } else {
                    hidekeyboard();
                    // Empty text sends nothing; the panel is already closed above, and edit keeps
                    // the bare key until the next showEditText replaces it.
                    if (editText.length() >= 1) {
                        // The field key set by showEditText gets its URL-encoded value appended
                        // here. For example, "&description" plus "a&b" gives "&description=a%26b".
                        edit += "=" + Uri.encode(editText);
                        // edit_userinfo captures the current string, so later changes to edit do
                        // not affect the request in flight.
                        edit_userinfo(edit, dynamicHandler);
                    }
                }
            }
        });

    }

    /**
     * Created on the main thread while the activity is constructed, so the no-argument Handler is
     * bound to the main looper and worker threads can post to it to update views.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cases 1 to 7 are the field flags from showEditText and the sex dialog, posted by
            // edit_userinfo after a save and refetch; each redraws only its own row and shows a
            // placeholder text when the value is unset.
            switch (msg.what) {
                case 1:
                    if (UserHelper.telephone != null && UserHelper.telephone.length() > 0 && !UserHelper.telephone.equals("null")) {
                        tv_phone.setText(UserHelper.telephone);
                    } else {
                        tv_phone.setText("未设置");
                    }
                    break;
                case 2:
                    if (UserHelper.userName != null && UserHelper.userName.length() > 0 && !UserHelper.userName.equals("null")) {
                        tv_username.setText(UserHelper.userName);
                    } else {
                        tv_username.setText("未设置");
                    }
                    break;

                case 3:
                    if (UserHelper.userSex != null && UserHelper.userSex.length() > 0 && !UserHelper.userSex.equals("null")) {
                        int sex = Integer.parseInt(UserHelper.userSex);
                        if (sex == 0) {
                            tv_sex.setText("男");
                            iv_edit_sex.setVisibility(View.VISIBLE);
                            iv_edit_sex.setImageResource(R.drawable.sex_man);
                        } else if (sex == 1) {
                            tv_sex.setText("女");
                            iv_edit_sex.setVisibility(View.VISIBLE);
                            iv_edit_sex.setImageResource(R.drawable.sex_women);
                        }
                    } else {
                        tv_sex.setText("");
                        iv_edit_sex.setVisibility(View.GONE);
                        iv_edit_sex.setImageDrawable(null);
                    }
                    break;
                case 4:
                    if (UserHelper.description != null && UserHelper.description.length() > 0 && !UserHelper.description.equals("null")) {
                        tv_description.setText(UserHelper.description);
                    } else {
                        tv_description.setText("未设置");
                    }
                    break;
                case 7:
                    if (UserHelper.address != null && UserHelper.address.length() > 0 && !UserHelper.address.equals("null")) {
                        tv_address.setText(UserHelper.address);
                    } else {
                        tv_address.setText("未设置");
                    }
                    break;
                // Posted by sendFaceImg after it stored the new face path: shows a toast, clears
                // the cache entry for that path and reloads the round face image.
                case UPLOAD_UPFACE_SUCCESS:
                    Toast.makeText(activity, "提交成功", Toast.LENGTH_SHORT).show();
                    ImageLoader.cleanImageCache(UserHelper.userFace, ApplicationApp.savePath, "");
                    ImageLoader.setRoundImageView(UserHelper.userFace, iv_face, ApplicationApp.savePath);
                    break;
                // Flags 5 and 6 both redraw the email row; showEditText uses 5 for email.
                case 5:
                case 6:
                    if (UserHelper.email != null && UserHelper.email.length() > 0 && !UserHelper.email.equals("null")) {
                        tv_email.setText(UserHelper.email);
                    } else {
                        tv_email.setText("未设置");
                    }
                    break;
                case COMPLETE_LOAD:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends one field change. On success it refetches the profile and posts dynamicHandlerFlag to
     * handler. Any other result code only shows the server's message in a toast. A JSON parse
     * failure is just logged with no message to the user.
     */
    private void edit_userinfo(final String editText, final Integer dynamicHandlerFlag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, which is why it runs on this worker thread.
                String result = NetDataLayer.edit_user_info(editText);
                try {
                    JSONObject resultobj = new JSONObject(result);
                    // checkData also receives the context; a code of 0 is treated as success.
                    int code = CheckData.checkData(context, resultobj);
                    String hintString = "";
                    if (code == 0) {
                        hintString = "数据修改成功";
                        makeText(hintString);
                        // Refetches on this worker thread before posting, so the handler case
                        // reads the saved value from UserHelper.
                        UserHelper.getUserInfData(context);
                        // handler is on the main looper, so the row update runs on the UI thread.
                        handler.sendEmptyMessage(dynamicHandlerFlag);
                    } else {
                        hintString = CheckData.parseData(resultobj);
                        makeText(hintString);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Lets the worker threads show toasts by moving the call onto the UI thread.
     */
    private void makeText(final String hintString) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, hintString, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Closes the inline panel: hides it, unfocuses and empties the input, and hides the soft
     * keyboard for its window.
     */
    public void hidekeyboard() {
        mRoot.setVisibility(View.GONE);
        mSubmit.clearFocus();
        mSubmit.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSubmit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radio_btn_logout:
                BaseDialog dialog = new BaseDialog(activity, "base", ApplicationApp.DIALOG_STYLE,
                        new BaseDialogListener() {
                            @Override
                            public void OnClick(Dialog dialog, View view, String editTextStr) {
                                // Only confirm logs out and closes the screen; cancel does nothing
                                // more, and either button dismisses the dialog.
                                if (view.getId() == R.id.dialogsure) {
                                    UserHelper.loginOut();
                                    finish();
                                } else if (view.getId() == R.id.dialogcancel) {

                                }
                                dialog.dismiss();
                            }
                        });
                dialog.setButtonText("确定", "取消");
                dialog.setContentText("是否确定退出账户！");
                dialog.dialogtitle.setVisibility(View.GONE);
                // Not cancelable, so the back key cannot close it and one of the two buttons must
                // be pressed.
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.layout_edit_face:
                BaseDialog choosedialog = new BaseDialog(activity, "list_choose", ApplicationApp.DIALOG_STYLE, null);
                choosedialog.setCancelable(true);
                choosedialog.setCanceledOnTouchOutside(true);
                choosedialog.setTitleText("选择头像");
                choosedialog.setChooseItem(mItems, 16, new BaseDialogChooseListener() {
                    @Override
                    public void OnItemClick(Dialog dialog, View view, int itemid) {
                        dialog.dismiss();
                        if (itemid == 0) {
                            // Shows the current face, passing default_head_boy along with the face
                            // path.
                            ImageDialogShow.startShow(Activity_ModifyUserInfo.this, UserHelper.userFace, R.drawable.default_head_boy);
                        } else if (itemid == 1) {
                            // onActivityResult handles the picker's result under
                            // ImageSelectorActivity.REQUEST_IMAGE.
                            ImageSelectorActivity.start(activity, 1);
                        }
                    }
                });
                choosedialog.show();
                break;
            case R.id.layout_edit_phone:
                Intent modifyphone = new Intent(activity, Activity_ModifyPhone.class);
                startActivity(modifyphone);
                break;

            case R.id.layout_edit_username:
                // Flag 2 makes the confirm button apply the name checks and makes handler redraw
                // the name row.
                showEditText("&loginname", "姓名", "请输入您的姓名：", tv_username.getText().toString(), 2);
                break;

            case R.id.layout_edit_sex:
                final String[] items = {"男", "女", "取消"};
                BaseDialog baseDialog = new BaseDialog(context, "list_choose", BaseDialog.STYLE_BOTTOM_WHITE, null);
                baseDialog.setChooseItem(items, 17, new BaseDialogChooseListener() {

                    @Override
                    public void OnItemClick(Dialog dialog, View view, int itemid) {
                        // Set to 3 for every item, including the third; only items 0 and 1 send a
                        // request, the third just dismisses.
                        dynamicHandler = 3;
                        if (itemid == 0) {
                            // The sex choice is a complete query fragment, so it goes straight to
                            // edit_userinfo without the text panel.
                            edit = "&sex=0";
                            edit_userinfo(edit, dynamicHandler);
                        } else if (itemid == 1) {
                            edit = "&sex=1";
                            edit_userinfo(edit, dynamicHandler);
                        }
                        dialog.dismiss();
                    }
                });
                baseDialog.setTitleText("请选择性别：");
                baseDialog.show();
                break;

            case R.id.layout_edit_description:
                // Prefills from the row's current text, which after an edit can be handler's
                // placeholder text for an unset value.
                showEditText("&description", "单位名称", "请输入您的单位名称：", tv_description.getText().toString(), 4);
                break;
            case R.id.layout_edit_email:
                showEditText("&email", "邮箱地址", "请输入您的邮箱地址：", tv_email.getText().toString(), 5);
                break;
            case R.id.layout_edit_address:
                showEditText("&address", "居住地址", "请输入您的住址：", tv_address.getText().toString(), 7);
                break;
            case R.id.layout_edit_password:
                // Changing the password needs a bound phone; without one, a dialog offers the
                // phone screen instead.
                if (UserHelper.telephone != null && UserHelper.telephone.length() > 0 && !UserHelper.telephone.equals("null")) {
                    Intent modifypassword = new Intent(activity, Activity_ModifyPassWord.class);
                    startActivity(modifypassword);
                } else {
                    // Reuses the dialog local declared under the logout case: switch cases share
                    // one block scope, so it is assigned here rather than declared again.
                    dialog = new BaseDialog(activity, "base", ApplicationApp.DIALOG_STYLE,
                            new BaseDialogListener() {
                                @Override
                                public void OnClick(Dialog dialog, View view, String editTextStr) {
                                    if (view.getId() == R.id.dialogsure) {
                                        Intent modifyphone = new Intent(activity, Activity_ModifyPhone.class);
                                        startActivity(modifyphone);
                                    } else if (view.getId() == R.id.dialogcancel) {

                                    }
                                    dialog.dismiss();
                                }
                            });
                    dialog.setButtonText("确定", "取消");
                    dialog.setContentText("你还未绑定手机号，是否前往绑定？");
                    dialog.dialogtitle.setVisibility(View.GONE);
                    // Unlike the logout dialog, this one can be closed with the back key.
                    dialog.setCancelable(true);
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the text panel for one field. edittext is the query key (e.g. "&email"), txt is the
     * current shown value, and handlerFlag becomes dynamicHandler.
     */
    public void showEditText(String edittext, String title, String hint, String txt, int handlerFlag) {
        // Records the flag and the key first; the confirm listener reads both when it builds the
        // request.
        dynamicHandler = handlerFlag;
        mRoot.setVisibility(View.VISIBLE);
        mSubmit.setFocusable(true);
        mSubmit.requestFocus();
        InputMethodManager imm = (InputMethodManager) mSubmit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard so it opens for the focused input.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        edit = edittext;
        mSubmit.setText("");
        update_info_title_tv.setText(title);
        mSubmit.setHint(hint);
        mSubmit.setText(txt);
        // Must follow setText(txt), since the index txt.length() is only valid once that text is
        // in the box; it puts the cursor at the end.
        mSubmit.setSelection(txt.length());
        mSubmit.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK && requestCode == ImageSelectorActivity.REQUEST_IMAGE) {
                // Picker result; only the first selected path is used.
                ArrayList<String> selectList = (ArrayList<String>) data.getSerializableExtra("outputList");
                String path = selectList.get(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without loading pixels, so the
                // size check stays cheap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Both sides must be at least 200 pixels; a 300 by 150 image fails the check and
                // only a toast is shown.
                if (options.outWidth >= 200 && options.outHeight >= 200) {
                    ImageCropActivity.startCrop(this, path);
                } else {
                    Toast.makeText(context, "请选择较大图片!", Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == PHOTOCUT) {
                String fileName = ApplicationApp.savePath + "/img/imgcache/"
                        + DataDispose.getStringMD5("http://" + ApplicationApp.ipAdd + UserHelper.userFace) + ".jpg";
                File picture = new File(data.getExtras().getString("outputPath"));
                Bitmap photo = null;
                photo = BitmapDispose.decodeUriAsBitmap(Uri.fromFile(picture), context);
                File f = new File(fileName);
                // Any earlier file at that name is removed before the new bitmap is written.
                if (f.exists()) {
                    f.delete();
                }
                // Saved with saveBitmap_PNG and 95, and the same file is then uploaded.
                BitmapDispose.saveBitmap_PNG(fileName, photo, 95);
                sendFaceImg(fileName);
            } else {
                // Other results go to the share SDK's Weibo handler when one exists.
                if (ApplicationApp.shareSDK.weiboShare != null) {
                    ApplicationApp.shareSDK.weiboShare.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            // Failures in all three branches are only printed; the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Uploads the saved file on a worker thread. On code 0 the parsed result becomes the new face
     * path, stored in UserHelper and in ApplicationApp.sp under "userFace", then handler refreshes
     * the image; any other code or an exception shows nothing to the user.
     */
    public void sendFaceImg(final String filename) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataJO;
                    String result = NetDataLayer.upload_user_face(UserHelper.userId, UserHelper.token, 1, filename);
                    dataJO = new JSONObject(result);
                    int code = CheckData.checkData(activity, dataJO);
                    if (code == 0) {
                        UserHelper.userFace = CheckData.parseData(dataJO);
                        ApplicationApp.sp.putString("userFace", UserHelper.userFace);
                        handler.sendEmptyMessage(UPLOAD_UPFACE_SUCCESS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onUserLogout(String showStr) {
        // Closes this screen when a logout is reported through this callback.
        finish();
    }

    @Override
    public void onUserLogin() {
    }

}

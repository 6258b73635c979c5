/*
 * Shows a splash image, then opens Activity_Main once the main UI data is ready. A cached copy is
 * read from the app file mainuidata. If that copy parses, the main screen opens after three
 * seconds. Otherwise a worker thread fetches the app list, and the handler either opens the main
 * screen after one second or offers close and retry. Loading starts only after the storage
 * permission check passes, either in onCreate or from onRequestPermissionsResult. The static
 * isFirst flag sends later launches in the same process straight to the main screen.
 */
package com.elbefen.bjrs.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.mynciclib.helper.AndroidPermission;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

import org.json.JSONObject;

public class Activity_Loading extends Activity {
    /**
     * Message codes the worker thread posts, so that navigation and dialogs run on the main
     * thread.
     */
    public final int HANDLER_INTO_MAIN = 1;
    public final int HANDLER_RELOAD_DATA = 2;
    private ImageView loadingimg = null;
    private Context context = null;
    private String loadimgpath = "";
    private Bitmap bm = null;
    private long starttime = 0;
    public static boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;
        super.onCreate(savedInstanceState);

        if (!isFirst) {//若不是第一次，自动跳转至MainActivity,不重新加载新Loading页
            intoMain();
        } else {
            setContentView(R.layout.activity_loading);
            ApplicationApp.lastpage = "LoadingActivity";
            starttime = System.currentTimeMillis();
            loadingimg = (ImageView) findViewById(R.id.loadingimg);
            try {
                //获取资源图片
                bm = BitmapDispose.getBitmap_from_Resouce(R.drawable.loadingimg, context);
                // The color of the top-left pixel fills the view's background and tints the status
                // bar, so the area around the image matches its edge. OutOfMemoryError is caught
                // separately because it is an Error, not an Exception.
                loadingimg.setBackgroundColor(bm.getPixel(0, 0));
                SystemBarTintManager.setSystemTitleColor(this, bm.getPixel(0, 0), false);
                loadingimg.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            try {
                // If the stored object is null, is not a String or is not valid JSON, the catch
                // resets the string to empty; mainUIDataJO is set only when parsing succeeds.
                ApplicationApp.mainUIDataStr = (String) FileDispose.readAppFileToObject(this, "mainuidata");
                if (!ApplicationApp.mainUIDataStr.isEmpty()) {
                    ApplicationApp.mainUIDataJO = new JSONObject(ApplicationApp.mainUIDataStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ApplicationApp.mainUIDataStr = "";
            }
            //判断权限
            if (AndroidPermission.getExternalStrongePermissions(this)) {
                checkUIData();
            }
        }
    }

    //如果未获取权限，则获取完权限再执行
    public void checkUIData() {
        // A parsed cache is used as is, so no network call is made; otherwise the fetch runs off
        // the main thread.
        if (ApplicationApp.mainUIDataJO != null) {
            handler.sendEmptyMessageDelayed(HANDLER_INTO_MAIN, 3000);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (loadUIData(Activity_Loading.this)) {
                        handler.sendEmptyMessageDelayed(HANDLER_INTO_MAIN, 1000);
                    } else {
                        handler.sendEmptyMessage(HANDLER_RELOAD_DATA);
                    }
                }
            }).start();
        }
    }

    /**
     * Created on the main thread together with the activity, so the no-argument constructor binds
     * it to the main looper.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A splash left by a back press during the delay or the fetch opens nothing later,
            // nor shows a dialog on its closed window.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case HANDLER_INTO_MAIN:
                    intoMain();
                    break;
                case HANDLER_RELOAD_DATA:
                    // Retry calls checkUIData again, which starts a new fetch, and close finishes
                    // the splash. The dialog cannot be cancelled, so a button must be chosen.
                    BaseDialog dialog = new BaseDialog(context, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View view, String editTextStr) {
                            dialog.dismiss();
                            if (view.getId() == R.id.dialogsure) {
                                finish();
                            } else if (view.getId() == R.id.dialogcancel) {
                                checkUIData();
                            }
                        }
                    });
                    dialog.setButtonText("关闭", "重试");
                    dialog.setContentText("连接服务器失败，请重试！");
                    dialog.dialogtitle.setVisibility(View.GONE);
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
            }
        }
    };

    /**
     * Finishing after startActivity removes the splash from the back stack.
     */
    public void intoMain() {
        Intent in = new Intent();
        in.setClass(this, Activity_Main.class);
        startActivity(in);
        isFirst = false;
        finish();
    }

    /**
     * Returns true only when the reply is non-empty and differs from the cached string; the file
     * is then overwritten and the reply parsed. An equal or empty reply, a network error or
     * invalid JSON returns false, and the caller treats that as a failed load. For invalid JSON,
     * the file has already been written at that point. Example: with an empty cache and a
     * non-empty reply, the reply is saved and true is returned.
     */
    public static boolean loadUIData(final Context context) {
        try {
            //更新引导页界面数据
            String jsonstr;
            jsonstr = NetDataLayer.get_Http_Post("http://" + ApplicationApp.ipAdd + "/api.php?action=getapplist", "");
            if (!ApplicationApp.mainUIDataStr.equals(jsonstr) && jsonstr.length() > 0) {//服务器与本地数据不同则重写保存数据
                FileDispose.writeObjectToAppFile(context, "mainuidata", jsonstr);
                ApplicationApp.mainUIDataJO = new JSONObject(jsonstr);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first array entries are checked, so WRITE_EXTERNAL_STORAGE must be listed
            // first and granted.
            case 50:
                // 请求被中断时grantResults数组可能为空
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //同意申请权限
                    checkUIData();
                } else {
                    //未获得权限，弹出对话框引导设置权限
                    BaseDialog dialog = new BaseDialog(context, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View view, String editTextStr) {
                            // Either button closes the splash; the confirm button first opens this
                            // app's system settings page.
                            if (view.getId() == R.id.dialogsure) {
                                //跳转到应用设置界面
                                Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            } else if (view.getId() == R.id.dialogcancel) {
                            }
                            finish();
                            dialog.dismiss();
                        }
                    });
                    dialog.setButtonText("去设置", "取消");
                    dialog.setContentText("未获取到存储权限，图片无法正常显示，请设置！");
                    dialog.dialogtitle.setVisibility(View.GONE);
                    dialog.setCancelable(false);
                    dialog.show();
                }
        }
    }
}

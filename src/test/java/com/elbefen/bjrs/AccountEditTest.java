/*
 * Robolectric tests of the personal information screens against a local stub server: editing each
 * field, replacing the avatar, binding a new phone and changing the password. Each change is
 * checked both in what the server stored and in what the app shows after restart(). Every test
 * starts a fresh app process and server in setUp and stops the server in tearDown, so tests share
 * no login or stored data. Native graphics and a fixed 360x640 dp xhdpi screen make the measured
 * bitmap sizes and layouts predictable. Helpers poll with idleUntil and a timeout, and fail
 * through assertTrue when a state never appears.
 */
package com.elbefen.bjrs;

import static com.elbefen.bjrs.AccountRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.activity.Activity_ModifyPassWord;
import com.elbefen.bjrs.activity.Activity_ModifyPhone;
import com.elbefen.bjrs.activity.Activity_ModifyUserInfo;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.yongchun.library.view.ImageCropActivity;
import com.yongchun.library.view.ImageSelectorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubserver.ReplacementServer;

/** 个人信息: each field, the avatar, the phone and the password, and what a restart shows of them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountEditTest {
    /**
     * The stub server for one test; its user and lastSmsCode records are what the assertions
     * compare against.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh process before each test keeps a login or saved preference from leaking in from
        // an earlier test.
        AppRun.newProcess();
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so the next test can start its own server.
        server.stop();
    }

    /** 我的 → 个人信息, once its fields are loaded. */
    private static Activity_ModifyUserInfo openInfo(Activity_Main main) {
        Activity_ModifyUserInfo info = open(tab(main).findViewById(R.id.layout_show_userinfo), Activity_ModifyUserInfo.class);
        // The username is filled only once the profile has arrived, so a non-empty name marks a
        // loaded screen; 10 s without one fails the test.
        assertTrue(AppRun.idleUntil(() -> !text(info, R.id.tv_edit_username).isEmpty(), 10000));
        return info;
    }

    /** Opens the edit panel of a row, types the value, confirms and waits for the row to show it. */
    private static void editField(Activity info, int row, String value, int shown) {
        // The row opens the shared edit panel, whose text field and confirm button are the same
        // for every row.
        info.findViewById(row).performClick();
        ((EditText) info.findViewById(R.id.submit)).setText(value);
        tapForToast(info.findViewById(R.id.update_info_sure), "数据修改成功", 10000);
        // The toast alone is not enough: the row must also show exactly the typed value.
        assertTrue(AppRun.idleUntil(() -> value.equals(text(info, shown)), 10000));
    }

    private static boolean myTabShows(Activity_Main main, String texts) {
        // The texts are joined with newlines, so "赵六\n13800000000\n" needs the name to be directly
        // followed by the phone.
        return AppRun.idleUntil(() -> AppRun.visibleTexts(tab(main)).contains(texts), 10000);
    }

    private static <T extends Activity> T open(View row, Class<T> type) {
        row.performClick();
        // Waits up to 5 s for the tap to start an activity of that type; if none starts, the test
        // fails.
        T next = AppRun.nextActivity(type, 5000);
        assertNotNull(next);
        return next;
    }

    /**
     * Taps 获取验证码 once while the server cannot be reached, then again; waits for the code
     * boxes and types a code other than the one sent.
     */
    private ViewGroup typeWrongCode(Activity a, int getCode, int input, String phone) {
        String address = ApplicationApp.ipAdd;
        ApplicationApp.ipAdd = "127.0.0.1:1";
        a.findViewById(getCode).performClick();
        // Waiting for the dialog to close makes sure the failed request has finished before the
        // real address is restored.
        assertTrue(AppRun.idleUntil(() -> !latestDialog().isShowing(), 10000));
        ApplicationApp.ipAdd = address;
        // Clears the toasts from the failed attempt, so that toastShows below sees only the answer
        // to the second request.
        ShadowToast.reset();
        a.findViewById(getCode).performClick();
        ViewGroup boxes = a.findViewById(input);
        assertTrue(AppRun.idleUntil(() -> boxes.getVisibility() == View.VISIBLE, 10000));
        // Types a code sure to differ from the one sent: "1111" if the stub sent "0000", and
        // "0000" otherwise, so a sent "4821" gets "0000".
        typeCode(boxes, server.lastSmsCode(phone).equals("0000") ? "1111" : "0000");
        assertTrue(toastShows("验证码错误", 10000));
        return boxes;
    }

    /** 头像 → 更换头像; the picker's answer when the user taps a w x h picture. */
    private static void pickFace(Activity info, int w, int h) throws Exception {
        info.findViewById(R.id.layout_edit_face).performClick();
        chooseInDialog("更换头像");
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The file name records the size, for example 400x300.png; mkdirs runs because the
        // Pictures directory may not exist yet.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), w + "x" + h + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x33, 0x99, 0xcc));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> list = new ArrayList<>();
        list.add(file.getPath());
        // Toasts are reset just before the result, so the latest toast is the app's reaction to
        // this picture.
        ShadowToast.reset();
        // Delivers the path list under "outputList", as if the picker had returned it with
        // RESULT_OK.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("outputList", list));
    }

    @Test
    public void eachFieldIsChangedAndShownAfterRestart() throws Exception {
        login("13800000000", "123456");
        Activity_ModifyUserInfo info = openInfo(startAtMyInfo());
        assertEquals("张三", text(info, R.id.tv_edit_username));

        // A name has to be Chinese, two characters or more: nothing is sent otherwise.
        info.findViewById(R.id.layout_edit_username).performClick();
        ((EditText) info.findViewById(R.id.submit)).setText("Zhang");
        tapForToast(info.findViewById(R.id.update_info_sure), "请输入中文姓名!", 2000);
        // The rejected name never reached the server, which still stores the old name.
        assertEquals("张三", server.user("10001").getString("loginname"));

        editField(info, R.id.layout_edit_username, "赵六", R.id.tv_edit_username);
        editField(info, R.id.layout_edit_description, "第二工作站", R.id.tv_edit_description);
        editField(info, R.id.layout_edit_email, "zhaoliu@example.org", R.id.tv_edit_email);
        editField(info, R.id.layout_edit_address, "新华路8号", R.id.tv_edit_address);
        // Sex is chosen in a dialog rather than typed, so it cannot go through editField.
        info.findViewById(R.id.layout_edit_sex).performClick();
        chooseInDialog("女");
        assertTrue(AppRun.idleUntil(() -> "女".equals(text(info, R.id.tv_edit_sex)), 10000));

        Activity_Main main = restart();
        // After restart, the 我的 tab shows the name changed above, followed by the unchanged phone.
        assertTrue(myTabShows(main, "赵六\n13800000000\n"));
        assertTrue(tab(main).findViewById(R.id.sex).isShown());
        Activity_ModifyUserInfo again = openInfo(main);
        // Waits for the address before reading the other fields at once.
        assertTrue(AppRun.idleUntil(() -> "新华路8号".equals(text(again, R.id.tv_edit_address)), 10000));
        assertEquals("赵六", text(again, R.id.tv_edit_username));
        assertEquals("女", text(again, R.id.tv_edit_sex));
        assertEquals("第二工作站", text(again, R.id.tv_edit_description));
        assertEquals("zhaoliu@example.org", text(again, R.id.tv_edit_email));
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndShownAfterRestart() throws Exception {
        login("13800000000", "123456");
        Activity_ModifyUserInfo info = openInfo(startAtMyInfo());
        ShadowActivity shadow = shadowOf(info);
        // Drains the activities started so far, so that the next getNextStartedActivityForResult
        // returns only what pickFace starts.
        while (shadow.getNextStartedActivityForResult() != null) {
            // the screens opened so far
        }
        // A 150 x 300 picture is refused as too small: a toast appears and no crop screen starts.
        pickFace(info, 150, 300);
        assertEquals("请选择较大图片!", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());

        // A 400 x 300 picture is accepted and leads to the crop screen.
        pickFace(info, 400, 300);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Runs the real crop activity on the crop intent and hands its result code and intent
        // back, as the system would after cropping.
        Activity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        ShadowToast.reset();
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertTrue(toastShows("提交成功", 10000));
        String face = server.user("10001").getString("face");
        // The stored face path starts with the user id 10001; on failure, the assertion message
        // shows the actual path.
        assertTrue(face, face.startsWith("/face/10001_"));

        Activity_Main main = restart();
        // After restart, the face URL is rebuilt from the scheme, the current server address and
        // the stored path.
        assertEquals("http://" + ApplicationApp.ipAdd + face, UserHelper.userFace);
        ImageView avatar = tab(main).findViewById(R.id.userface);
        // The cropped square (300 x 300), not the 96 px default picture.
        assertTrue(AppRun.idleUntil(() -> {
            Drawable d = avatar.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 300;
        }, 10000));
    }

    @Test
    public void phoneIsBoundWithItsSmsCode() throws Exception {
        login("13800000000", "123456");
        Activity_ModifyUserInfo info = openInfo(startAtMyInfo());
        Activity_ModifyPhone phone = open(info.findViewById(R.id.layout_edit_phone), Activity_ModifyPhone.class);
        EditText number = phone.findViewById(R.id.modify_phone_user_phone_et);
        // Ten digits are rejected on the device before any code is requested.
        number.setText("1370000000");
        tapForToast(phone.findViewById(R.id.modify_phone_get_smscode_tv), "请输入11位正确的手机号码!", 2000);

        // A wrong code: the server's message, the boxes emptied, the user still logged in.
        number.setText("13700000000");
        ViewGroup boxes = typeWrongCode(phone, R.id.modify_phone_get_smscode_tv, R.id.modify_phone_input_auth_vcinput, "13700000000");
        // After the wrong code, the first box must be emptied again.
        assertTrue(AppRun.idleUntil(() -> ((EditText) boxes.getChildAt(0)).getText().length() == 0, 5000));
        // The wrong code neither logs the user out nor changes the phone the server stores.
        assertEquals("10001", UserHelper.userId);
        assertEquals("13800000000", server.user("10001").getString("phone"));

        // The code the stub actually sent binds the number, and the screen then finishes.
        typeCode(boxes, server.lastSmsCode("13700000000"));
        assertTrue(AppRun.idleUntil(phone::isFinishing, 10000));
        assertEquals("13700000000", UserHelper.telephone);
        assertEquals("13700000000", server.user("10001").getString("phone"));

        Activity_Main main = restart();
        assertTrue(myTabShows(main, "张三\n13700000000\n"));
        // Logging in with the new phone and the unchanged password returns errorcode "0", so the
        // server now knows the account by that number.
        JSONObject relogin = new JSONObject(NetDataLayer.http_login("13700000000", "123456", "p", true));
        assertEquals("0", relogin.getString("errorcode"));
    }

    @Test
    public void passwordIsChangedAfterTheSmsCheck() throws Exception {
        login("13800000000", "123456");
        Activity_ModifyUserInfo info = openInfo(startAtMyInfo());
        Activity_ModifyPassWord pwd = open(info.findViewById(R.id.layout_edit_password), Activity_ModifyPassWord.class);
        // The password screen shows the logged-in phone, which is the number the codes are sent
        // to.
        assertEquals("13800000000", text(pwd, R.id.user_phone_tv));
        View panel = pwd.findViewById(R.id.modify_password_data_input_ll);

        ViewGroup boxes = typeWrongCode(pwd, R.id.modify_password_get_smscode_tv, R.id.modify_password_input_auth_vcinput, "13800000000");
        // A wrong code keeps the new-password panel hidden.
        assertNotEquals(View.VISIBLE, panel.getVisibility());

        typeCode(boxes, server.lastSmsCode("13800000000"));
        View sure = pwd.findViewById(R.id.modify_password_sure_btn);
        // Only a correct code reveals the panel and its confirm button.
        assertTrue(AppRun.idleUntil(() -> panel.getVisibility() == View.VISIBLE && sure.getVisibility() == View.VISIBLE, 10000));
        EditText password = pwd.findViewById(R.id.modify_password_user_password_et);
        // Five characters are refused with the length toast.
        password.setText("abc12");
        tapForToast(sure, "密码长度须大于6位!", 2000);
        // This password contains & and =, which must reach the server unchanged; the login with
        // the same text below proves that they do.
        password.setText("new&pass=8");
        tapForToast(sure, "修改密码成功,请记住您的新密码", 10000);
        assertTrue(pwd.isFinishing());
        // The profile stays as it was.
        assertEquals("张三", UserHelper.userName);
        // The phone saved in preferences is unchanged.
        assertEquals("13800000000", ApplicationApp.sp.getString("telephone", ""));

        Activity_Main main = restart();
        assertTrue(myTabShows(main, "张三\n13800000000\n"));
        // The old password now gets "-1" and the new one gets "0".
        assertEquals("-1", new JSONObject(NetDataLayer.http_login("13800000000", "123456", "p", true)).getString("errorcode"));
        assertEquals("0", new JSONObject(NetDataLayer.http_login("13800000000", "new&pass=8", "p", true)).getString("errorcode"));
    }

    @Test
    public void passwordRowWithoutPhoneOffersBinding() throws Exception {
        // A QQ login with an openid and no phone, so the account has no phone bound.
        JSONObject reply = new JSONObject(NetDataLayer.http_extend_login("qq", "", "1", "", "QQOPENID10003", "", "p"));
        UserHelper.loginIn(ApplicationApp.context, new JSONObject(reply.getString("data")));
        Activity_ModifyUserInfo info = openInfo(startAtMyInfo());
        info.findViewById(R.id.layout_edit_password).performClick();
        assertEquals("你还未绑定手机号，是否前往绑定？", dialogText());
        // The password screen must not open within 500 ms.
        assertNull(AppRun.nextActivity(Activity_ModifyPassWord.class, 500));
        tapDialog(R.id.dialogsure);
        // Confirming the dialog leads to the phone-binding screen instead.
        assertNotNull(AppRun.nextActivity(Activity_ModifyPhone.class, 2000));
    }
}

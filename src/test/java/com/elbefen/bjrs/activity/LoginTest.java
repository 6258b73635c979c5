/*
 * Robolectric tests that drive the login screen through the app's main activity, against a stub
 * server started for each test, and check both the app's state and the server's user records.
 * setUp calls AppRun.newProcess, removes the SMS outbox file, registers this test's observer and
 * starts the server; tearDown stops the server. Each test opens the main activity, reaches the
 * login screen from the My tab, then types, taps and waits through the static helpers at the
 * bottom, which MessagesTest also calls. Waits go through AppRun.idleUntil with time limits, and
 * taps on buttons that send requests go through tap, which spaces them out.
 */
package com.elbefen.bjrs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.elbefen.bjrs.AppRun;
import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.bjrs.lib.AppObserverInterface;
import com.elbefen.bjrs.lib.AppObserverManager;
import com.elbefen.bjrs.server.MsgService;
import com.elbefen.bjrs.wxapi.WXEntryActivity;
import com.elbefen.mynciclib.helper.SMSAuthHelper;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.yongchun.library.view.ImageCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import stubserver.ReplacementServer;

/** Login by password and by SMS code, first-login profile, third-party login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ReplacementServer server;
    /**
     * Set by the observer's onUserLogin; only the first test asserts it, right after the SMS
     * login.
     */
    private boolean loginNotified;
    /**
     * Stays registered with AppObserverManager for the whole test, because setUp puts it there
     * after clearing the shared list.
     */
    private final AppObserverInterface observer = new AppObserverInterface() {
        @Override
        public void onUserLogout(String msg) {
        }

        @Override
        public void onUserLogin() {
            loginNotified = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        // The outbox path comes from the stub.outbox property, defaulting to
        // target/sms-outbox.txt, so the file this deletes is the same one whatever the setting.
        new File(System.getProperty("stub.outbox", "target/sms-outbox.txt")).delete();
        // The observer list is static, so without clearing it observers from earlier test
        // instances would still be called and loginNotified could be set on the wrong instance.
        AppObserverManager.observerInterface.clear();
        AppObserverManager.register(observer);
        // Started last, after the process reset and the observer registration; the field is
        // reassigned in encryptedRepliesAreDecoded, so tearDown stops whichever server is current.
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newPhoneRegistersBySmsCodeCompletesProfileAndLogsInAgainByPassword() throws Exception {
        ActivityController<Activity_Main> main = startMain();
        Activity_Login login = openLogin(main.get());
        String code = requestCode(login, server, "13700000007");
        // Right after a code is requested, the resend label shows a running countdown: digits
        // followed by the fixed suffix, for example "59秒后重新获取".
        assertTrue(text(login, R.id.reget_smscode_tv).matches("\\d+秒后重新获取"));
        typeCode(login, code);
        // Typing all code boxes submits the code without any button press; the login activity
        // finishing is the sign that the server accepted it.
        assertTrue(AppRun.idleUntil(login::isFinishing, 10000));
        assertTrue(AppRun.idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        JSONObject user = server.user("13700000007");
        assertEquals(user.getString("id"), UserHelper.userId);
        // The token in memory must equal the one persisted under "token" in the app's shared
        // preferences.
        assertEquals(UserHelper.token, ApplicationApp.sp.getString("token", ""));
        assertEquals(ApplicationApp.pushManager.getBoardCastId(), ApplicationApp.sp.getString("pushToken", ""));
        // The push id is both saved locally under "pushToken" and stored by the server as the
        // user's apnscode.
        assertEquals(ApplicationApp.pushManager.getBoardCastId(), user.getString("apnscode"));
        assertNotNull(UserHelper.userInfJO);
        // Login starts MsgService; MessagesTest builds and runs that service from this same
        // started intent.
        assertEquals(MsgService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(loginNotified);

        // First login: the profile screen sets the avatar, name, sex and password.
        Activity_Reg_Success_User reg = next(Activity_Reg_Success_User.class).get();
        // Tapping the avatar starts a picker for a result; the test stands in for the picker by
        // answering that request.
        reg.findViewById(R.id.set_face_img).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(reg).getNextStartedActivityForResult();
        File picture = new File(reg.getCacheDir(), "picked.png");
        // A real 400×300 PNG is written to the cache directory so the crop step has an image to
        // decode.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(picture.getPath());
        // The picked path goes back under the "outputList" extra, and the app then starts the crop
        // activity for a result.
        shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("outputList", picked));
        ShadowActivity.IntentForResult cropRequest = shadowOf(reg).getNextStartedActivityForResult();
        // The crop activity is really built from the app's request intent, and its own result code
        // and intent are fed back, so the upload sends whatever it produced.
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropRequest.intent).setup().get();
        shadowOf(reg).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(AppRun.idleUntil(() -> "上传头像成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The uploaded avatar gets a server path under /face/.
        assertTrue(server.user("13700000007").getString("face").startsWith("/face/"));

        ((EditText) reg.findViewById(R.id.nick_et)).setText("王小明");
        // Choosing the girl option is stored by the server as sex "1".
        reg.findViewById(R.id.sex_girl_tv).performClick();
        ((EditText) reg.findViewById(R.id.password_et)).setText("abc12345");
        reg.findViewById(R.id.sure_btn).performClick();
        assertTrue(AppRun.idleUntil(reg::isFinishing, 10000));
        assertTrue(AppRun.idleUntil(() -> "资料修改成功！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        user = server.user("13700000007");
        assertEquals("王小明", user.getString("loginname"));
        assertEquals("1", user.getString("sex"));
        assertEquals("abc12345", user.getString("password"));

        // Back on My info: the profile shows; logout leads to the login screen; password login works.
        main.pause().resume();
        assertTrue(AppRun.idleUntil(() -> "王小明".equals(text(main.get(), R.id.username)), 10000));
        logoutFromMyInfo(main.get());
        Activity_Login again = next(Activity_Login.class).get();
        passwordLogin(again, "13700000007", "abc12345");
        assertTrue(AppRun.idleUntil(again::isFinishing, 10000));
        assertEquals(user.getString("id"), UserHelper.userId);
        // A user who already has a name goes straight back after password login, with no profile
        // screen started.
        assertNull("no profile screen for a named user", AppRun.nextStarted(Activity_Reg_Success_User.class));
    }

    @Test
    public void wrongInputGetsTheAppsMessagesAndARepeatedCodeNeedsTheCaptcha() throws Exception {
        Activity_Login login = openLogin(startMain().get());
        setText(login, R.id.user_phone_et, "12345");
        tap(login.findViewById(R.id.get_smscode_tv));
        assertEquals("请输入11位正确的手机号码!", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.password_login_tv).performClick();
        setText(login, R.id.user_phone_et, "13800000000");
        tap(login.findViewById(R.id.sure_btn));
        assertEquals("请输入账号或密码!", ShadowToast.getTextOfLatestToast());
        setText(login, R.id.user_password_et, "000000");
        tap(login.findViewById(R.id.sure_btn));
        // A password of "000000" for this number is refused with the server's error text shown as
        // a toast.
        assertTrue(AppRun.idleUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The password is sent whole, & and all, so the right one with more after it is still wrong.
        ShadowToast.reset();
        setText(login, R.id.user_password_et, "123456&");
        tap(login.findViewById(R.id.sure_btn));
        assertTrue(AppRun.idleUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(login.isFinishing());
        // After failed attempts no user is set: the user id stays the empty string.
        assertEquals("", UserHelper.userId);

        // SMS login: a wrong code is refused and the boxes are cleared.
        login.findViewById(R.id.smslogin_tv).performClick();
        String code = requestCode(login, server, "13900000000");
        // The typed code always differs from the real one: if the server sent "0000" the test
        // types "1111", otherwise "0000".
        typeCode(login, code.equals("0000") ? "1111" : "0000");
        assertTrue(AppRun.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The code boxes are the children of input_auth_vcinput, in order; the first one being
        // empty shows that all were cleared.
        EditText firstBox = (EditText) ((ViewGroup) login.findViewById(R.id.input_auth_vcinput)).getChildAt(0);
        assertTrue(AppRun.idleUntil(() -> firstBox.length() == 0, 10000));

        // After the countdown a new code needs the picture captcha (a code went out minutes ago).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("重新获取", text(login, R.id.reget_smscode_tv));
        setText(login, R.id.user_phone_et, "13800000000");
        tap(login.findViewById(R.id.reget_smscode_tv));
        // Asking for a code again shows a picture-captcha dialog instead of sending an SMS right
        // away.
        BaseDialog captcha = (BaseDialog) ShadowDialog.getLatestDialog();
        ((EditText) captcha.findViewById(R.id.smsauth_et)).setText("??");
        // dialogcancel is the button that checks the captcha here: a wrong entry shows a toast and
        // keeps the dialog open.
        captcha.dialogcancel.performClick();
        assertEquals("验证失败,请重试!", ShadowToast.getTextOfLatestToast());
        assertTrue(captcha.isShowing());
        // The expected captcha text is private to SMSAuthHelper, so it is read by reflection from
        // the login activity's helper.
        Field shown = SMSAuthHelper.class.getDeclaredField("yzCodeStr");
        shown.setAccessible(true);
        ((EditText) captcha.findViewById(R.id.smsauth_et)).setText((String) shown.get(login.smsAuthHelper));
        captcha.dialogcancel.performClick();
        assertFalse(captcha.isShowing());
        // Once the captcha passes, the code is sent and the countdown starts again.
        assertTrue(AppRun.idleUntil(() -> text(login, R.id.reget_smscode_tv).matches("\\d+秒后重新获取"), 10000));
        typeCode(login, server.lastSmsCode("13800000000"));
        assertTrue(AppRun.idleUntil(login::isFinishing, 10000));
        // This number belongs to the server's seeded user 10001, so the SMS login lands on that
        // existing account.
        assertEquals("10001", UserHelper.userId);
        assertEquals("张三", UserHelper.userName);
    }

    @Test
    public void qqAndWeChatLoginEndInTheAppsHandlingOfTheirAnswers() throws Exception {
        Activity_Login login = openLogin(startMain().get());
        tap(login.findViewById(R.id.qq_login));
        // Neither third-party client is available in the test environment, so each button ends in
        // the app's own failure toast.
        assertEquals("QQ登录失败", ShadowToast.getTextOfLatestToast());
        tap(login.findViewById(R.id.wechat_login));
        assertEquals("微信客户端未安装，请确认!", ShadowToast.getTextOfLatestToast());

        // WeChat grants the login: its entry activity hands the code on, and WeChat's web API
        // (played here) answers the token and the profile.
        login.mQueue = new RequestQueue(new NoCache(), request -> new NetworkResponse(
                (request.getUrl().contains("/sns/oauth2/access_token")
                        ? "{\"access_token\":\"WXTOKEN\",\"openid\":\"WXOPENID7\"}"
                        : "{\"openid\":\"WXOPENID7\",\"nickname\":\"微信用户\",\"sex\":\"2\",\"headimgurl\":\"\",\"unionid\":\"WXUNION7\"}")
                        .getBytes(StandardCharsets.UTF_8)));
        // The swapped queue must be started to dispatch requests; it is stopped again after the
        // login.
        login.mQueue.start();
        // The same broadcast from outside the app is not taken.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(login.getPackageName() + ".wxlogin")
                .putExtra("action", "wxlogin").putExtra("url", "https://api.weixin.qq.com/sns/oauth2/access_token?code=WXCODE7"));
        // A broadcast sent through the application with the right action and extras still does not
        // complete a login within two seconds.
        assertFalse(AppRun.idleUntil(login::isFinishing, 2000));
        // The entry activity is launched with errCode 0 and a code, as after a granted login, and
        // the login screen takes it from there.
        Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().putExtra("errCode", 0).putExtra("code", "WXCODE7")).setup();
        assertTrue(AppRun.idleUntil(login::isFinishing, 10000));
        login.mQueue.stop();
        // The server links the new account to the openid it got from the canned profile.
        assertEquals("WXOPENID7", server.user(UserHelper.userId).getString("wx"));
        assertEquals("微信用户", UserHelper.userName);
        Intent profile = AppRun.nextStarted(Activity_Reg_Success_User.class);
        // A new WeChat user is sent to the same profile screen as a new phone user.
        assertNotNull("a new WeChat user completes the profile", profile);
        Activity_Reg_Success_User reg = Robolectric.buildActivity(Activity_Reg_Success_User.class, profile).setup().get();
        ((EditText) reg.findViewById(R.id.nick_et)).setText("微信用户");
        ((EditText) reg.findViewById(R.id.password_et)).setText("wx&pass=7");
        reg.findViewById(R.id.sure_btn).performClick();
        assertTrue(AppRun.idleUntil(reg::isFinishing, 10000));
        // A password containing & and = reaches the server unchanged.
        assertEquals("wx&pass=7", server.user(UserHelper.userId).getString("password"));
    }

    @Test
    public void encryptedRepliesAreDecoded() throws Exception {
        // The default server is stopped so one can be started on altered data.
        server.stop();
        File dir = Files.createTempDirectory("stubdata").toFile();
        String json = new String(Files.readAllBytes(new File("stubs/server/data/data.json").toPath()), StandardCharsets.UTF_8);
        // Only the first "encrypt": false flag is switched to true; the following assertNotEquals
        // fails if the data had no such flag.
        String encrypted = json.replaceFirst("\"encrypt\": false", "\"encrypt\": true");
        assertNotEquals(json, encrypted);
        Files.write(new File(dir, "data.json").toPath(), encrypted.getBytes(StandardCharsets.UTF_8));
        // stub.data points the next server start at the temporary directory holding the altered
        // data.json.
        System.setProperty("stub.data", dir.getPath());
        try {
            server = AppRun.startServer();
        } finally {
            // Cleared in finally, so later server starts use the default data even if this start
            // throws.
            System.clearProperty("stub.data");
        }
        Activity_Login login = openLogin(startMain().get());
        passwordLogin(login, "13800000000", "123456");
        assertTrue(AppRun.idleUntil(login::isFinishing, 10000));
        assertEquals("10001", UserHelper.userId);
        assertEquals("张三", UserHelper.userName);
        // The decoded profile fills UserHelper.userInfJO, including the mail field.
        assertEquals("zhangsan@example.com", UserHelper.userInfJO.getString("mail"));
    }

    // ---- steps a user takes ----

    private static long lastTap;

    /** A tap at least a second after the last one (the app drops quicker repeats). */
    static void tap(View view) throws InterruptedException {
        // lastTap is static and starts at 0, so the first tap never waits; for example, a tap 500
        // ms after the previous one sleeps 600 ms, keeping taps at least 1100 ms apart.
        long wait = lastTap + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        view.performClick();
        // The time is taken after the click, so time spent handling the click counts toward the
        // next gap.
        lastTap = System.currentTimeMillis();
    }

    static ActivityController<Activity_Main> startMain() {
        // Storage access is granted before the main activity starts.
        AppRun.grantStorage();
        return AppRun.startMain();
    }

    static Activity_Login openLogin(Activity_Main main) {
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.my_info_btn_gotologin).performClick();
        // The login screen is opened by the main activity, so the test takes its controller from
        // the next started activity.
        return next(Activity_Login.class).get();
    }

    static void passwordLogin(Activity_Login login, String phone, String password) throws InterruptedException {
        // Switches the screen to password mode first, since the same phone field serves both
        // modes.
        login.findViewById(R.id.password_login_tv).performClick();
        setText(login, R.id.user_phone_et, phone);
        setText(login, R.id.user_password_et, password);
        tap(login.findViewById(R.id.sure_btn));
    }

    /** Asks for a code and returns the one the server sent once the code boxes show. */
    static String requestCode(Activity_Login login, ReplacementServer server, String phone) throws InterruptedException {
        setText(login, R.id.user_phone_et, phone);
        tap(login.findViewById(R.id.get_smscode_tv));
        // The code boxes becoming visible shows the send request has finished, so the server has a
        // code to return for this phone.
        assertTrue(AppRun.idleUntil(() -> login.findViewById(R.id.inputauth_ll).getVisibility() == View.VISIBLE, 10000));
        return server.lastSmsCode(phone);
    }

    static void typeCode(Activity_Login login, String code) {
        ViewGroup boxes = login.findViewById(R.id.input_auth_vcinput);
        // One character goes in each box in order; a code shorter than the number of boxes makes
        // substring throw.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }

    static void logoutFromMyInfo(Activity_Main main) {
        main.findViewById(R.id.btn_logout).performClick();
        ((BaseDialog) ShadowDialog.getLatestDialog()).dialogsure.performClick();
        // Logout takes effect at once: the user id is empty without any waiting.
        assertEquals("", UserHelper.userId);
    }

    static <T extends Activity> ActivityController<T> next(Class<T> type) {
        // Waits up to 20 seconds for an activity of the given type to be started and returns its
        // controller, or null if none was.
        ActivityController<T> controller = AppRun.nextController(type, 20000);
        // The failure message names the activity that was expected.
        assertNotNull("started " + type.getSimpleName(), controller);
        return controller;
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        // Works on any TextView subclass, including buttons and edit fields.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

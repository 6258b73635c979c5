/*
 * Exercises the 我的 tab of the main screen under Robolectric against a server started for each
 * test. It covers the logged-in profile card and its rows, a profile reply arriving after the
 * activity is destroyed, the logged-out entries that all lead to login, feedback, cache clearing
 * and logout. The helpers login, tab, startAtMyInfo, text, dialogText, latestDialog, tapDialog and
 * tapForToast come from the static import of AccountRun. The local tapAndGetStarted, appUrl and
 * sizeOf read back started intents, configured app urls and directory sizes.
 */
package com.elbefen.bjrs;

import static com.elbefen.bjrs.AccountRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elbefen.bjrs.activity.Activity_Advice;
import com.elbefen.bjrs.activity.Activity_Login;
import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.activity.Activity_ModifyUserInfo;
import com.elbefen.bjrs.activity.Activity_NoShareWebView;
import com.elbefen.bjrs.helper.UserHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ReplacementServer;

/** The 我的 tab: profile card, record rows, feedback, clear cache, logout, and the logged-out entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyInfoTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh app state and its own server, which tearDown stops.
        AppRun.newProcess();
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps a view and returns the screen it starts. */
    private static Intent tapAndGetStarted(View view) {
        view.performClick();
        // Idles for up to 200 ms so that the click's startActivity is recorded before the next
        // started intent is taken; a null result means the tap started nothing, and the test
        // fails.
        AppRun.idleUntil(() -> false, 200);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** The url of the first app[] entry of that name. */
    private static String appUrl(String name) throws Exception {
        // getJSONArray throws if mainUIDataJO has no app array, and a name with no match fails
        // with an AssertionError instead of returning null.
        JSONArray apps = ApplicationApp.mainUIDataJO.getJSONArray("app");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("name").equals(name)) {
                return apps.getJSONObject(i).getString("url");
            }
        }
        throw new AssertionError("no app entry " + name);
    }

    /**
     * A file's own length plus that of every descendant. listFiles returns null for a plain file
     * or a missing path, which ends the recursion; a folder holding files of 1000 and 2000 bytes
     * gives 3000 plus whatever length() reports for the folder itself.
     */
    private static long sizeOf(File f) {
        long size = f.length();
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += sizeOf(children[i]);
        }
        return size;
    }

    @Test
    public void cardShowsTheUserAndRowsOpenTheirPages() throws Exception {
        login("13800000000", "123456");
        View tab = tab(startAtMyInfo());
        // The detail card shows only once the profile has been displayed, so the texts are read
        // after it appears.
        assertTrue(AppRun.idleUntil(() -> tab.findViewById(R.id.layout_show_user_detail).isShown(), 10000));
        assertTrue(AppRun.visibleTexts(tab).contains("张三\n13800000000\n"));
        assertTrue(tab.findViewById(R.id.sex).isShown());
        assertFalse(tab.findViewById(R.id.my_info_layout_gotologin).isShown());

        // rows and names are paired by index: each record row must open the no-share web page with
        // that title and with the url of the app entry of the same name.
        int[] rows = {R.id.radio_button_record_contact, R.id.radio_button_record_exam,
                R.id.radio_button_record_competition, R.id.radio_button_record_prize};
        String[] names = {"练习记录", "考试记录", "竞赛记录", "领奖记录"};
        for (int i = 0; i < rows.length; i++) {
            Intent page = tapAndGetStarted(tab.findViewById(rows[i]));
            assertEquals(Activity_NoShareWebView.class.getName(), page.getComponent().getClassName());
            assertEquals(names[i], page.getStringExtra("title"));
            assertEquals(appUrl(names[i]), page.getStringExtra("url"));
        }
        assertEquals(Activity_ModifyUserInfo.class.getName(),
                tapAndGetStarted(tab.findViewById(R.id.layout_show_userinfo)).getComponent().getClassName());
    }

    /** The profile request that showing the tab starts may answer after the screen has gone. */
    @Test
    public void profileAnsweredAfterTheScreenIsGone() throws Exception {
        login("13800000000", "123456");
        AppRun.grantStorage();
        ActivityController<Activity_Main> controller = AppRun.startMain();
        View tab;
        // Clicking the tab, taking its view and destroying the activity all happen while the
        // server object's lock is held, so the profile reply is expected after the destroy.
        synchronized (server) {
            controller.get().findViewById(R.id.tab_my).performClick();
            tab = tab(controller.get());
            controller.destroy();
        }
        // The view taken before the destroy must still receive the user's name.
        assertTrue(AppRun.idleUntil(() -> "张三".equals(text(tab, R.id.username)), 10000));
    }

    @Test
    public void loggedOutTabOffersLoginAndEveryRowLeadsThere() {
        // When logged out, the go-to-login panel shows in place of the detail card.
        View tab = tab(startAtMyInfo());
        assertTrue(tab.findViewById(R.id.my_info_layout_gotologin).isShown());
        assertFalse(tab.findViewById(R.id.layout_show_user_detail).isShown());
        // A sample of entries, namely the login button, a record row, feedback and logout, must
        // each open the login screen when logged out.
        for (int id : new int[]{R.id.my_info_btn_gotologin, R.id.radio_button_record_exam, R.id.suggest,
                R.id.btn_logout}) {
            assertEquals(Activity_Login.class.getName(),
                    tapAndGetStarted(tab.findViewById(id)).getComponent().getClassName());
        }
    }

    @Test
    public void feedbackIsSentAndEmptyTextIsRefused() throws Exception {
        login("13800000000", "123456");
        tab(startAtMyInfo()).findViewById(R.id.suggest).performClick();
        Activity_Advice advice = AppRun.nextActivity(Activity_Advice.class, 5000);
        View send = advice.findViewById(R.id.advice_send_btn);
        // Empty feedback is refused with a toast, and nothing reaches the server.
        tapForToast(send, "请输入反馈内容", 2000);
        assertTrue(server.feedback().isEmpty());

        // The ampersand, the percent sign and the spaces check that the text arrives at the server
        // unchanged by encoding and not cut at the &.
        String content = "希望增加夜间模式 & 字号调节 100%";
        ((EditText) advice.findViewById(R.id.advice_content_et)).setText(content);
        tapForToast(send, "提交成功，感谢您的反馈", 10000);
        assertEquals(content, server.feedback().get(0));
        // A successful send also finishes the feedback screen.
        assertTrue(advice.isFinishing());
    }

    @Test
    public void clearCacheReportsTheSizeAndEmptiesIt() throws Exception {
        View tab = tab(startAtMyInfo());
        // The home tab's pictures land in the cache in the background: wait until it stops growing.
        File img = new File(ApplicationApp.savePath + "/img/");
        // last starts at -1 so the first reading can never match; the wait ends when two readings
        // 500 ms apart are equal, for example 5120 then 5120.
        long[] last = {-1};
        assertTrue(AppRun.idleUntil(() -> {
            AppRun.idleUntil(() -> false, 500);
            long size = sizeOf(img);
            boolean same = size == last[0];
            last[0] = size;
            return same;
        }, 15000));
        // Replaces the cache's files with one file of 3072 bytes so that the size the dialog
        // reports is known: 3072 / 1024 = 3.00K.
        File cache = new File(img, "imgcache");
        for (File f : cache.listFiles()) {
            f.delete();
        }
        try (FileOutputStream out = new FileOutputStream(new File(cache, "cached1"))) {
            out.write(new byte[3072]);
        }
        tab.findViewById(R.id.clear_data).performClick();
        assertEquals("检查出3.00K的缓存数据，确定清理吗？", dialogText());
        // Confirming clears it: img remains a directory but is empty, so every entry under it is
        // removed, not only imgcache.
        tapForToast(latestDialog().findViewById(R.id.dialogsure), "清理完成!", 5000);
        assertTrue(img.isDirectory());
        assertEquals(0, img.list().length);
    }

    @Test
    public void logoutNeedsConfirmation() throws Exception {
        login("13800000000", "123456");
        View tab = tab(startAtMyInfo());
        tab.findViewById(R.id.btn_logout).performClick();
        assertEquals("是否确定退出账户！", dialogText());
        // Cancelling closes the dialog and keeps the user logged in as 10001.
        tapDialog(R.id.dialogcancel);
        assertFalse(latestDialog().isShowing());
        assertEquals("10001", UserHelper.userId);

        tab.findViewById(R.id.btn_logout).performClick();
        View sure = latestDialog().findViewById(R.id.dialogsure);
        // Confirming starts the login screen and blanks the in-memory id. The default x shows that
        // userId and token stay in preferences as empty strings rather than being removed.
        assertEquals(Activity_Login.class.getName(), tapAndGetStarted(sure).getComponent().getClassName());
        assertEquals("", UserHelper.userId);
        assertEquals("", ApplicationApp.sp.getString("userId", "x"));
        assertEquals("", ApplicationApp.sp.getString("token", "x"));
    }
}

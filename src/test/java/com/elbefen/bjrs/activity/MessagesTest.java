/*
 * Tests of the message service, its notification and the message list, run after the seeded user
 * has logged in by password through LoginTest's helpers. setUp takes the MsgService intent started
 * at login and builds the service itself, so its polling runs on the test's main looper;
 * afterPolls advances time by the poll interval. Tests open the list the way the notification
 * would, then read rows, text colours and the local bjrsMsg table through the helpers at the
 * bottom. The server is shared state: tests add messages to it or restart it, and tearDown
 * destroys the service before stopping the server.
 */
package com.elbefen.bjrs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.bjrs.AppRun;
import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.bjrs.lib.AppObserverInterface;
import com.elbefen.bjrs.lib.AppObserverManager;
import com.elbefen.bjrs.server.MsgService;
import com.elbefen.mynciclib.lib.BaseDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Polling service, notification, message list, forced logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesTest {
    /**
     * Text colour of an unread row title, compared as the "#RRGGBB" string that colours builds.
     */
    private static final String UNREAD = "#097CD9";
    /**
     * Text colour of a read row title, in the same form.
     */
    private static final String READ = "#777777";

    private ReplacementServer server;
    private Application app;
    private ServiceController<MsgService> service;
    private Activity_Main main;
    private ActivityController<Activity_Msg> msg;
    /**
     * Each logout message the observer receives, in order; the forced-logout test looks for the
     * server's rejection text here.
     */
    private final List<String> observed = new ArrayList<>();
    private final AppObserverInterface observer = new AppObserverInterface() {
        @Override
        public void onUserLogout(String msg) {
            observed.add(msg);
        }

        @Override
        public void onUserLogin() {
        }
    };

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        AppObserverManager.observerInterface.clear();
        AppObserverManager.register(observer);
        server = AppRun.startServer();
        app = RuntimeEnvironment.getApplication();
        // 张三 logs in from My info; the app starts the message service, which runs here.
        main = LoginTest.startMain().get();
        Activity_Login login = LoginTest.openLogin(main);
        LoginTest.passwordLogin(login, "13800000000", "123456");
        assertTrue(AppRun.idleUntil(login::isFinishing, 10000));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MsgService.class.getName(), started.getComponent().getClassName());
        // Creating the service and giving it one start command begins its polling; no polling
        // happens before this.
        service = Robolectric.buildService(MsgService.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server stops, so it makes no further requests to a
        // stopped server.
        service.destroy();
        server.stop();
    }

    @Test
    public void notificationOpensTheListToReadDeleteAndClear() throws Exception {
        // The notification text carries the unread count; the seeded user starts with three unread
        // messages.
        assertTrue(AppRun.idleUntil(() -> "你有3条未读消息".equals(notificationText()), 10000));
        ListView list = openFromNotification();
        // Row order follows the stored messages, and only the third row has the prize image.
        assertEquals("欢迎使用客户端|系统维护公告|恭喜您在知识竞赛中获奖", titles(list));
        assertEquals(UNREAD + "|" + UNREAD + "|" + UNREAD, colours(list));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.prize_img).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.prize_img).getVisibility());

        // A message without a url shows its content and turns read.
        shadowOf(list).performItemClick(0);
        assertEquals("欢迎使用！您可以在这里查看通知消息。",
                ((BaseDialog) ShadowDialog.getLatestDialog()).content.getText().toString());
        // Opening a message marks it read, both in the row colour and in the table, which leaves
        // two unread rows.
        assertTrue(AppRun.idleUntil(() -> (READ + "|" + UNREAD + "|" + UNREAD).equals(colours(list)), 5000));
        assertEquals(2, count("isread=0"));

        // A message with a url opens it in the article reader.
        shadowOf(list).performItemClick(1);
        // A message with a url starts the reader, passing the title and an article url built from
        // ApplicationApp.ipAdd.
        Intent reader = AppRun.nextStarted(Activity_ShareWebView.class);
        assertNotNull(reader);
        assertEquals("系统维护公告", reader.getStringExtra("title"));
        assertEquals("http://" + ApplicationApp.ipAdd + "/api.php?action=articleinfo&id=3", reader.getStringExtra("url"));

        // Long press: delete one, then clear all.
        longPressAndChoose(list, 2, "删除通知");
        assertTrue(AppRun.idleUntil(() -> "欢迎使用客户端|系统维护公告".equals(titles(list)), 5000));
        assertEquals(0, count("newsid=9003"));
        longPressAndChoose(list, 0, "清除所有通知");
        assertTrue(AppRun.idleUntil(() -> list.getChildCount() == 0, 5000));
        // With no rows left, the error view in the list's surrounding layout becomes visible.
        assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).findViewById(R.id.error_view).getVisibility());
        assertEquals(0, count("1=1"));
    }

    @Test
    public void aNewServerMessageReachesTheListByTheServiceAndByPullToRefresh() throws Exception {
        assertTrue(AppRun.idleUntil(() -> notificationText() != null, 10000));
        ListView list = openFromNotification();
        server.addMessage("10001", new JSONObject().put("title", "新的通知一").put("content", "内容一"));
        // The new server message reaches the open list by the service's polling alone, and the
        // unread count in the notification rises from 3 to 4.
        assertTrue(afterPolls(() -> titles(list).endsWith("|新的通知一")));
        assertEquals("你有4条未读消息", notificationText());

        // With the service destroyed, the second message can only arrive through pull-to-refresh.
        service.destroy();
        server.addMessage("10001", new JSONObject().put("title", "新的通知二").put("content", "内容二"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        AppRun.pullToRefresh(swipe);
        assertTrue(AppRun.idleUntil(() -> titles(list).endsWith("|新的通知一|新的通知二") && !swipe.isRefreshing(), 10000));
        // The refreshed message comes in unread: the last row's colour is the unread one.
        assertEquals(UNREAD, colours(list).substring(colours(list).lastIndexOf('|') + 1));

        // A refresh that ends after the list has closed.
        synchronized (server) {
            // The refresh is started and the list activity destroyed within one block synchronized
            // on the server object.
            AppRun.pullToRefresh(swipe);
            msg.destroy();
        }
        // Afterwards the test only requires that the refresh indicator stops.
        assertTrue(AppRun.idleUntil(() -> !swipe.isRefreshing(), 10000));
    }

    /** A delete while two pages of 30 are listed: scrolling up still brings in every stored message. */
    @Test
    public void aDeleteKeepsTheOlderPagesWhole() throws Exception {
        assertTrue(AppRun.idleUntil(() -> notificationText() != null, 10000));
        // Adds 58 messages directly to the local table; with the three seeded ones that makes 61,
        // and deleting one leaves 60, exactly two pages of 30.
        for (int id = 1; id <= 58; id++) {
            ApplicationApp.bjrsDB.insertNews(new JSONObject().put("id", id).put("title", "旧通知" + id)
                    .put("prize", "0").put("createtime", "2024-03-01 09:00"));
        }
        ListView list = openFromNotification();
        longPressAndChoose(list, 0, "删除通知");
        // Scrolling to the top brings in the older page, so both the adapter and the table must
        // hold all 60.
        list.setSelection(0);
        assertTrue(AppRun.idleUntil(() -> list.getAdapter().getCount() == 60 && count("1=1") == 60, 5000));
    }

    @Test
    public void aRejectedSessionLogsTheUserOut() throws Exception {
        assertTrue(AppRun.idleUntil(() -> notificationText() != null, 10000));
        // The server forgets its sessions (a restart); the service's next poll is rejected.
        server.stop();
        // A new server instance holds no sessions, so the service's next poll with the old login
        // is rejected.
        server = AppRun.startServer();
        // loginOut clears the field first and the saved id after it, so wait for both.
        assertTrue(afterPolls(() -> UserHelper.userId.isEmpty() && ApplicationApp.sp.getString("userId", "x").isEmpty()));
        assertTrue(AppRun.idleUntil(() -> observed.contains("用户校验失败,请重新登录"), 5000));
        assertNull(notificationText());
        // After the logout, further polls make the service stop itself.
        assertTrue("the service stops once nobody is logged in", afterPolls(() -> shadowOf(service.get()).isStoppedBySelf()));
    }

    /** 退出登录 on 我的 takes the notification away, so nobody can open the list logged out. */
    @Test
    public void logoutClearsTheMessageNotification() {
        assertTrue(AppRun.idleUntil(() -> notificationText() != null, 10000));
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.btn_logout).performClick();
        // Confirms the logout with the dialog's sure button; the notification is removed right
        // away, with no polling.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogsure).performClick();
        assertEquals("", UserHelper.userId);
        assertNull(notificationText());
    }

    // ---- helpers ----

    /** Lets the service's poll interval pass (a few times at most) until the condition holds. */
    private static boolean afterPolls(BooleanSupplier condition) {
        // At most three poll intervals; each one advances the main looper by
        // MsgService.POLL_INTERVAL, then waits up to ten seconds for the condition.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MsgService.POLL_INTERVAL));
            if (AppRun.idleUntil(condition, 10000)) {
                return true;
            }
        }
        return false;
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the service posts under id 9461; null when none is showing.
        Notification n = shadowOf(nm).getNotification(9461);
        // EXTRA_TEXT is the notification's body line, turned into a String.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private ListView openFromNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent saved in the notification's PendingIntent is the one a user tap would start,
        // so building Activity_Msg from it follows the same route.
        Intent open = shadowOf(shadowOf(nm).getNotification(9461).contentIntent).getSavedIntent();
        msg = Robolectric.buildActivity(Activity_Msg.class, open).setup();
        // The list opened this way shows the title "通知".
        assertEquals("通知", msg.get().titletext.getText().toString());
        ListView[] list = new ListView[1];
        // A one-element array lets the lambda keep the ListView it found; the wait ends only once
        // rows are laid out.
        assertTrue(AppRun.idleUntil(() -> (list[0] = msg.get().findViewById(R.id.msg_listview)) != null
                && list[0].getChildCount() > 0, 10000));
        return list[0];
    }

    /** Row titles from top to bottom. */
    private static String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Only rows laid out as children are read, so the result depends on the screen size set by
        // @Config.
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.msg_content_tv)).getText());
        }
        return sb.toString();
    }

    private static String colours(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            int c = ((TextView) list.getChildAt(i).findViewById(R.id.msg_content_tv)).getCurrentTextColor();
            // The alpha byte is masked off before formatting: a colour of 0xFF097CD9 becomes
            // "#097CD9".
            sb.append(i > 0 ? "|" : "").append(String.format("#%06X", c & 0xFFFFFF));
        }
        return sb.toString();
    }

    private static void longPressAndChoose(ListView list, int row, String item) {
        // Calls the long-press listener directly, passing the row as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        // The options dialog is searched for a view with exactly this text.
        View choice = AppRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
        assertNotNull(item, choice);
        choice.performClick();
    }

    private static int count(String where) {
        // Counts the rows of user 10001 in bjrsMsg that match the extra condition; "1=1" counts
        // all of that user's rows.
        Cursor c = ApplicationApp.bjrsDB.querySQL("select count(*) from bjrsMsg where uid='10001' and " + where);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}

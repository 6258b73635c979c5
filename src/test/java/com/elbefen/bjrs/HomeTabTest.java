/*
 * Checks the home tab of Activity_Main against the main UI data the replacement server sends: the
 * carousel, the tiles, the category and FAQ pages and where each tap leads. Each test logs out,
 * deletes the cached "mainuidata" file and starts from the splash, so the data comes from the
 * server or from a cache the test writes itself. Expected values are read back from
 * ApplicationApp.mainUIDataJO where possible, so they follow the server's data. Navigation is
 * checked through the intents the shadow application records. The private nextStarted asserts the
 * very next intent, unlike AppRun.nextStarted, which skips others.
 */
package com.elbefen.bjrs;

import static com.elbefen.bjrs.AppRun.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.bjrs.activity.Activity_Login;
import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.activity.Activity_ModifyPhone;
import com.elbefen.bjrs.activity.Activity_NewsList;
import com.elbefen.bjrs.activity.Activity_NoShareWebView;
import com.elbefen.bjrs.activity.Activity_ShareWebView;
import com.elbefen.bjrs.bjrs.AppFunction;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.mynciclib.helper.FileDispose;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.ReplacementServer;

/** The home tab of the main screen, filled from the server's main UI data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTabTest {
    /**
     * The eight tiles in two rows of four, in the order of the data's "web" arrays: tile i shows
     * web[i / 4][i % 4].
     */
    private static final int[] TILES = {R.id.icon1_1, R.id.icon1_2, R.id.icon1_3, R.id.icon1_4,
            R.id.icon2_1, R.id.icon2_2, R.id.icon2_3, R.id.icon2_4};
    private ReplacementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        // Starts logged out, so tiles that need a login behave as they do for a new user.
        UserHelper.loginOut();
        app = RuntimeEnvironment.getApplication();
        // Without a cached copy, the splash has to fetch the main UI data from the server.
        app.deleteFile("mainuidata");
        server = AppRun.startServer();
        AppRun.grantStorage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeShowsCarouselTilesAndSwitchesPager() throws Exception {
        Activity_Main main = AppRun.startMain().get();
        // Read right after startMain, so it is the data loaded before the splash handed over to
        // the main screen.
        JSONObject data = ApplicationApp.mainUIDataJO;
        JSONArray img = data.getJSONArray("img");
        ViewPager carousel = (ViewPager) main.findViewById(R.id.scrollimg_vp);
        // One indicator dot per carousel image.
        assertEquals(img.length(), ((ViewGroup) main.findViewById(R.id.point_group_ll)).getChildCount());
        // The shown page gets the server's picture instead of the placeholder.
        assertTrue(AppRun.idleUntil(() -> {
            View page = currentPage(carousel, img);
            Drawable d = page == null ? null : ((ImageView) page.findViewById(R.id.item_img)).getDrawable();
            // The page is looked up again in each round, since the carousel moves on its own; a
            // bitmap 320 pixels wide counts as the server's picture, and the wait lasts up to 20
            // s.
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 320;
        }, 20000));

        JSONArray web = data.getJSONArray("web");
        for (int i = 0; i < TILES.length; i++) {
            View tile = main.findViewById(TILES[i]);
            // For example i = 5 reads web[1][1] for icon2_2; the label is the child tagged "text".
            assertEquals(web.getJSONArray(i / 4).getString(i % 4), ((TextView) tile.findViewWithTag("text")).getText().toString());
        }

        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_home_viewpager);
        // Only texts on visible views count, so the shown pager page decides what appears.
        String shown = AppRun.visibleTexts(pager);
        assertTrue(shown, shown.contains("常见问题\n政策法规\n通知公告\n工作动态\n办事指南\n培训信息\n媒体报道\n专题活动"));
        assertTrue(shown, shown.contains("如何修改登录密码？\n查看更多常见问题"));
        // The second FAQ title from the data must not be shown, only the first one.
        assertFalse(shown, shown.contains(data.getJSONArray("question").getJSONObject(1).getString("title")));

        TextView btnl = (TextView) main.findViewById(R.id.fragment_home_child_btnl);
        TextView btnr = (TextView) main.findViewById(R.id.fragment_home_child_btnr);
        // Each button selects its page and swaps the colours: the chosen button turns white and
        // the other black.
        btnr.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getResources().getColor(R.color.white), btnr.getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.black), btnl.getCurrentTextColor());
        btnl.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(main.getResources().getColor(R.color.white), btnl.getCurrentTextColor());
    }

    @Test
    public void carouselPageOpensItsArticle() throws Exception {
        ActivityController<Activity_Main> controller = AppRun.startMain();
        Activity_Main main = controller.get();
        JSONArray img = ApplicationApp.mainUIDataJO.getJSONArray("img");
        ViewPager carousel = (ViewPager) main.findViewById(R.id.scrollimg_vp);
        int first = carousel.getCurrentItem();
        // It moves on by itself.
        assertTrue(AppRun.idleUntil(() -> carousel.getCurrentItem() != first, 10000));
        // Pager positions can exceed the image count, so the modulo finds the data item; with 3
        // images, position 4 maps to img[1].
        JSONObject item = img.getJSONObject(carousel.getCurrentItem() % img.length());
        currentPage(carousel, img).findViewById(R.id.item_img).performClick();
        Intent intent = nextStarted(Activity_ShareWebView.class);
        // The article URL is built from ipAdd and the item's id, so it follows whichever port the
        // server uses.
        assertEquals("http://" + ApplicationApp.ipAdd + "/api.php?action=articleinfo&id=" + item.getInt("id"),
                intent.getStringExtra("url"));
        assertEquals(item.getString("title"), intent.getStringExtra("title"));

        // Its timer ends with the screen.
        controller.destroy();
        int last = carousel.getCurrentItem();
        // Ten seconds pass on the looper's clock with no real wait; a timer still posting after
        // destroy would move the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(last, carousel.getCurrentItem());
    }

    @Test
    public void tileOpensItsPage() throws Exception {
        Activity_Main main = AppRun.startMain().get();
        main.findViewById(R.id.icon1_4).performClick();   // 政策查询: login 0, phone 0
        Intent intent = nextStarted(Activity_NoShareWebView.class);
        assertEquals("政策查询", intent.getStringExtra("title"));
        assertEquals("http://" + ApplicationApp.ipAdd + "/cms/m/policy.php", intent.getStringExtra("url"));

        // A tile given no entry does nothing when tapped.
        new AppFunction(main, (ViewGroup) main.findViewById(R.id.icon1_4)).setData(null);
        main.findViewById(R.id.icon1_4).performClick();
        // The earlier intent was already taken by nextStarted, so any intent here could only come
        // from the tap on the rebound tile.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tileAsksForLoginThenPhone() throws Exception {
        Activity_Main main = AppRun.startMain().get();
        View practice = main.findViewById(R.id.icon1_1);  // login 1, phone 0
        View exam = main.findViewById(R.id.icon1_2);      // login 1, phone 1
        exam.performClick();
        // Logged out, the exam tile opens the login screen.
        nextStarted(Activity_Login.class);

        // A user with an empty phone: the exam tile asks for a phone and shows a toast, while
        // practice needs only the login.
        UserHelper.loginIn(main, new JSONObject().put("id", "10003").put("loginname", "王五").put("phone", ""));
        exam.performClick();
        nextStarted(Activity_ModifyPhone.class);
        assertEquals("抱歉，要使用此功能请先设置手机号码！", ShadowToast.getTextOfLatestToast());
        practice.performClick();
        assertEquals("在线练习", nextStarted(Activity_NoShareWebView.class).getStringExtra("title"));

        // With a phone set, the exam tile opens its page.
        UserHelper.loginIn(main, new JSONObject().put("id", "10001").put("loginname", "张三").put("phone", "13800000000"));
        exam.performClick();
        assertEquals("http://" + ApplicationApp.ipAdd + "/cms/m/exam.php",
                nextStarted(Activity_NoShareWebView.class).getStringExtra("url"));
    }

    @Test
    public void categoryOpensItsNewsList() throws Exception {
        Activity_Main main = AppRun.startMain().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_home_viewpager);
        // tap sends touch events, since these labels react to touches rather than clicks.
        tap(AppRun.findText(pager, "政策法规"));
        Intent intent = nextStarted(Activity_NewsList.class);
        assertEquals("2", intent.getStringExtra("typeid"));
        assertEquals("政策法规", intent.getStringExtra("title"));
        // getBooleanExtra defaults to false here, so an absent extra also passes; only the FAQ
        // category, typeid "1", must set it true.
        assertFalse(intent.getBooleanExtra("showSearch", false));

        tap(AppRun.findText(pager, "常见问题"));
        intent = nextStarted(Activity_NewsList.class);
        assertEquals("1", intent.getStringExtra("typeid"));
        assertTrue(intent.getBooleanExtra("showSearch", false));
    }

    @Test
    public void faqTitleOpensArticleAndMoreOpensList() throws Exception {
        Activity_Main main = AppRun.startMain().get();
        // The pager is switched first; findText searches the whole pager, so it finds views on
        // pages not shown as well.
        main.findViewById(R.id.fragment_home_child_btnr).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_home_viewpager);
        tap(AppRun.findText(pager, "如何修改登录密码？"));
        Intent intent = nextStarted(Activity_ShareWebView.class);
        assertEquals("http://" + ApplicationApp.ipAdd + "/api.php?action=articleinfo&id=1", intent.getStringExtra("url"));
        assertEquals("如何修改登录密码？", intent.getStringExtra("title"));

        tap(AppRun.findText(pager, "查看更多常见问题"));
        intent = nextStarted(Activity_NewsList.class);
        assertEquals("1", intent.getStringExtra("typeid"));
        assertEquals("常见问题", intent.getStringExtra("title"));
        assertTrue(intent.getBooleanExtra("showSearch", false));
    }

    @Test
    public void homeRedrawsWhenServerDataDiffersFromCache() throws Exception {
        // A cache from an older start: the splash shows it at once, the home tab refetches.
        JSONObject old = new JSONObject(NetDataLayer.get_Http_Post("http://" + ApplicationApp.ipAdd + "/api.php?action=getapplist", ""));
        old.getJSONArray("type").getJSONObject(1).put("name", "旧分类");
        old.getJSONArray("img").getJSONObject(0).put("title", "旧标题");
        // Written under the same file name that setUp deletes, so the splash finds a copy that
        // differs from the server's.
        FileDispose.writeObjectToAppFile(app, "mainuidata", old.toString());

        Activity_Main main = AppRun.startMain().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_home_viewpager);
        View carousel = main.findViewById(R.id.scrollimg_vp);
        // Waits up to 20 s for the server's category name, after which the old name and the old
        // title must be gone.
        assertTrue(AppRun.idleUntil(() -> AppRun.visibleTexts(pager).contains("政策法规"), 20000));
        assertFalse(AppRun.visibleTexts(pager).contains("旧分类"));
        assertFalse(AppRun.visibleTexts(carousel).contains("旧标题"));
        String cached = (String) FileDispose.readAppFileToObject(app, "mainuidata");
        assertFalse(cached.contains("旧分类"));
        // Both sides are serialized by JSONObject, so the comparison does not depend on how the
        // file's text was laid out.
        assertEquals(new JSONObject(cached).toString(), ApplicationApp.mainUIDataJO.toString());
    }

    /** The carousel page at the pager's current position; null before the pager has laid it out. */
    private static View currentPage(ViewPager carousel, JSONArray img) {
        // Matches the carousel's children by the title of the current data item; null when no
        // child shows that title yet, and pages with equal titles would be taken as the first
        // match.
        String title = img.optJSONObject(carousel.getCurrentItem() % img.length()).optString("title");
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View page = carousel.getChildAt(i);
            if (((TextView) page.findViewById(R.id.description_tv)).getText().toString().equals(title)) {
                return page;
            }
        }
        return null;
    }

    /** A short press, as these rows read touches rather than clicks. */

    private Intent nextStarted(Class<?> type) {
        // Takes only the next recorded intent and fails when none was recorded or when it is for
        // another activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}

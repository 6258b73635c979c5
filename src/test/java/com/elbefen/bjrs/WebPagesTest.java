/*
 * Covers the app's web screens against the replacement server: the article reader with sharing, a
 * function page without sharing, the web tab, and the login reached from a page link. toMain
 * starts the main screen and waits for its home texts. Tests then open pages by tapping those
 * texts, fetch the same URL with the WebView's cookies to see the page content, and call the
 * WebViewClient and the listner bridge directly. setUp resets static app state so each test begins
 * alike. The helpers for outside links, share dialogs and fetching are shared by all tests.
 */
package com.elbefen.bjrs;

import static com.elbefen.bjrs.AppRun.findText;
import static com.elbefen.bjrs.AppRun.pullToRefresh;
import static com.elbefen.bjrs.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elbefen.bjrs.activity.Activity_Login;
import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.activity.Activity_NoShareWebView;
import com.elbefen.bjrs.activity.Activity_ShareWebView;
import com.elbefen.bjrs.helper.AppDataHelper;
import com.elbefen.bjrs.helper.InnerFragmentWebView;
import com.elbefen.bjrs.helper.InnerWebViewNoShare;
import com.elbefen.bjrs.helper.InnerWebViewShare;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.bjrs.lib.AppObserverManager;
import com.elbefen.mynciclib.helper.DataDispose;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ReplacementServer;

/**
 * Article reader, web function pages, web tab. Robolectric's WebView runs no page: the tests fetch it
 * with the WebView's cookies and call its WebViewClient and `listner` bridge as WebView and the page's JS would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebPagesTest {
    private ReplacementServer server;
    /**
     * Kept so a test can pause and resume the main screen around opening another page.
     */
    private ActivityController<Activity_Main> mainCtl;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        // These static fields hold read links, observers and the reload flag. Clearing them keeps
        // one test's leftovers out of the next.
        ApplicationApp.clickLink = new JSONObject();
        AppObserverManager.observerInterface.clear();
        Activity_NoShareWebView.reloadFragmentweb = false;
        AppRun.grantStorage();
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A FAQ title opens the article with its cookies; share takes the page's meta text; the bridge works. */
    @Test
    public void articleOpensWithCookiesSharesMetaTextAndBridgeWorks() throws Exception {
        Activity_Main main = toMain();
        tap(findText(main.getWindow().getDecorView(), "如何修改登录密码？"));
        Activity_ShareWebView page = AppRun.nextActivity(Activity_ShareWebView.class, 5000);
        assertNotNull(page);
        String url = at("/api.php?action=articleinfo&id=1");
        assertEquals("如何修改登录密码？", page.titletext.getText().toString());
        WebView web = (WebView) page.findViewById(R.id.web_view_share);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(url);
        // The app sets uid, scode and clienttype=1 cookies for the page's address; the cookie
        // string serves as the failure message.
        assertTrue(cookie, cookie.contains("uid=") && cookie.contains("scode=") && cookie.contains("clienttype=1"));
        // Read: kept for the lists, and saved for the next start.
        assertEquals("1", ApplicationApp.clickLink.optString("1"));
        // Clearing the map and reloading it through readClickLink shows the mark was also saved,
        // not just held in memory.
        ApplicationApp.clickLink = new JSONObject();
        AppDataHelper.readClickLink(page);
        assertEquals("1", ApplicationApp.clickLink.optString("1"));
        // The loading dialog stays up until onPageFinished, which the test calls by hand below.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        String html = fetch(url);
        assertTrue(html.contains("<h1>如何修改登录密码？</h1>"));
        web.getWebViewClient().onPageFinished(web, url);
        assertFalse(progress.isShowing());
        // What the JavaScript injected on page finish hands over.
        InnerWebViewShare.JavascriptInterface bridge =
                (InnerWebViewShare.JavascriptInterface) shadowOf(web).getJavascriptInterface("listner");
        String description = meta(html, "description");
        String img = meta(html, "img");
        // The page's img meta points to the article image, which is used below both as the share
        // thumbnail and for saving.
        assertTrue(img.endsWith("/img/art2.png"));
        bridge.getShareText(description);
        bridge.getShareImg(img);
        // The thumbnail is stored under savePath/img, named by the MD5 of the image URL.
        File thumb = new File(ApplicationApp.savePath + "/img/" + DataDispose.getStringMD5(img) + ".jpg");
        assertTrue(AppRun.idleUntil(() -> thumb.length() > 0, 10000));

        page.rightView.performClick();
        // Sharing from the title bar builds the SMS text as 【title:description:url】 from the page
        // title and its description meta.
        assertEquals("【如何修改登录密码？:" + description + ":" + url + "】", smsBodyOfShare("短信"));

        // This bridge's share takes title, text, url, then image; the SMS body reads 【标题:内容:url】.
        bridge.share("标题", "内容", url, img);
        assertEquals("[微信, 朋友圈, QQ, 短信, 二维码]", shareItems().toString());
        assertEquals("【标题:内容:" + url + "】", smsBodyOfShare("短信"));

        // Saved images go to external storage under image/, named by the MD5 of the URL, so saving
        // the same URL twice finds the existing file.
        File saved = new File(Environment.getExternalStorageDirectory(), "image/" + DataDispose.getStringMD5(img) + ".jpg");
        bridge.getImg(img);
        assertTrue(AppRun.idleUntil(() -> "下载成功，请前往图库查看".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(saved.length() > 0);
        // A second save of the same URL is refused at once because the file exists.
        bridge.getImg(img);
        assertEquals("下载失败，图片已存在！", ShadowToast.getTextOfLatestToast());
        // A missing image ends in the download-failure toast.
        bridge.getImg(at("/img/missing.png"));
        assertTrue(AppRun.idleUntil(() -> "下载失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        otherSiteOpensOutside(web);

        bridge.closePage();
        assertTrue(page.isFinishing());
    }

    /** A home tile opens its page without share; the bridge shares, saves an image and closes. */
    @Test
    public void tileOpensNoSharePageAndBridgeWorks() throws Exception {
        Activity_Main main = toMain();
        clickText(main.getWindow().getDecorView(), "政策查询");
        Activity_NoShareWebView page = AppRun.nextActivity(Activity_NoShareWebView.class, 5000);
        assertNotNull(page);
        String url = at("/cms/m/policy.php");
        assertEquals("政策查询", page.titletext.getText().toString());
        WebView web = (WebView) page.findViewById(R.id.web_view_noShare);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Fetched with the page's cookies to confirm the server serves the expected page.
        assertTrue(fetch(url).contains("<h1>政策查询</h1>"));
        Dialog progress = ShadowDialog.getLatestDialog();
        web.getWebViewClient().onPageFinished(web, url);
        assertFalse(progress.isShowing());

        InnerWebViewNoShare.JavascriptInterface bridge =
                (InnerWebViewNoShare.JavascriptInterface) shadowOf(web).getJavascriptInterface("listner");
        String img = at("/img/art1.png");
        // This bridge's share takes the image before the URL, the reverse of the share page's
        // bridge; the SMS body still ends in the page URL.
        bridge.share("政策查询", "查政策", img, url);
        // Waits for the share dialog, a BaseDialog, to appear.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog, 10000));
        assertEquals("【政策查询:查政策:" + url + "】", smsBodyOfShare("短信"));

        String saved = new File(Environment.getExternalStorageDirectory(), "image/" + DataDispose.getStringMD5(img) + ".jpg").getPath();
        bridge.getImg(img);
        // On success, this page's toast names the full saved path.
        assertTrue(AppRun.idleUntil(() -> ("图片已保存到->" + saved).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(new File(saved).length() > 0);
        // a picture that is not there: the loading dialog goes too, so the page stays usable
        bridge.getImg(at("/img/missing.png"));
        // Captured right after the call, so the check below is on this download's loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.idleUntil(() -> !loading.isShowing(), 10000));
        assertTrue(AppRun.idleUntil(() -> "下载失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        otherSiteOpensOutside(web);

        bridge.closePage();
        assertTrue(page.isFinishing());
    }

    /** The web tab loads its page, pull-to-refresh reloads it, and its bridge reloads and saves an image. */
    @Test
    public void webTabLoadsAndReloads() throws Exception {
        Activity_Main main = toMain();
        main.findViewById(R.id.tab_web).performClick();
        WebView web = (WebView) main.findViewById(R.id.web_view);
        String url = at("/cms/m/web.php");
        // Opening the tab loads web.php into the tab's WebView and titles the screen.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("网页", main.titletext.getText().toString());
        String html = fetch(url);
        assertTrue(html.contains("如何查看练习记录？"));

        String article = at("/api.php?action=articleinfo&id=30");
        // An in-app link is loaded inside the same WebView.
        web.getWebViewClient().shouldOverrideUrlLoading(web, article);
        assertEquals(article, shadowOf(web).getLastLoadedUrl());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swiperefresh);
        // Pull-to-refresh reloads the tab's own page, not the article it navigated to.
        pullToRefresh(swipe);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(web, url);
        // onPageFinished ends the refresh spinner.
        assertFalse(swipe.isRefreshing());

        InnerFragmentWebView.JavascriptInterface bridge =
                (InnerFragmentWebView.JavascriptInterface) shadowOf(web).getJavascriptInterface("listner");
        web.getWebViewClient().shouldOverrideUrlLoading(web, article);
        // In the tab, closePage returns to the tab page instead of finishing an activity.
        bridge.closePage();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String img = at("/img/art3.png");
        File saved = new File(Environment.getExternalStorageDirectory(), "image/" + DataDispose.getStringMD5(img) + ".jpg");
        bridge.getImg(img);
        assertTrue(AppRun.idleUntil(() -> saved.length() > 0, 10000));
        otherSiteOpensOutside(web);

        // A web tab chosen while its screen is made goes with it before it had a view.
        ActivityController<Activity_Main> early = Robolectric.buildActivity(Activity_Main.class).create();
        // showTab(1) before the activity's views exist, and the destroy that follows, must not
        // throw; the test passes if both complete.
        early.get().showTab(1);
        early.destroy();
    }

    /**
     * A page's login.php link opens the login; after it the page and the web tab reload with the new cookies,
     * and the My-info record rows (login screen while signed out) open their pages.
     */
    @Test
    public void loginLinkThenPageAndWebTabReloadAndRecordRowsOpen() throws Exception {
        Activity_Main main = toMain();
        main.findViewById(R.id.tab_my).performClick();
        // While signed out, the record row opens the login screen.
        main.findViewById(R.id.radio_button_record_contact).performClick();
        assertNotNull(AppRun.nextActivity(Activity_Login.class, 5000));

        main.findViewById(R.id.tab_web).performClick();
        WebView tab = (WebView) main.findViewById(R.id.web_view);
        String tabUrl = at("/cms/m/web.php");
        String article = at("/api.php?action=articleinfo&id=30");
        // The tab is moved to an article so that the later reload back to web.php can be seen.
        tab.getWebViewClient().shouldOverrideUrlLoading(tab, article);
        main.findViewById(R.id.tab_home).performClick();

        clickText(main.getWindow().getDecorView(), "政策查询");
        // The main screen is paused as it would be under the new page. Resuming it later is what
        // brings the tab back to web.php.
        mainCtl.pause();
        Activity_NoShareWebView page = AppRun.nextActivity(Activity_NoShareWebView.class, 5000);
        assertNotNull(page);
        WebView web = (WebView) page.findViewById(R.id.web_view_noShare);
        String url = at("/cms/m/policy.php");
        // The login link is taken from the served HTML rather than written into the test.
        Matcher login = Pattern.compile("<a id=\"login\" href=\"([^\"]+)\"").matcher(fetch(url));
        assertTrue(login.find());
        assertTrue(login.group(1).contains("login.php"));
        // Returning true means the app handles the link itself by opening Activity_Login instead
        // of loading it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, login.group(1)));
        Activity_Login loginPage = AppRun.nextActivity(Activity_Login.class, 5000);
        assertNotNull(loginPage);
        ((EditText) loginPage.findViewById(R.id.user_phone_et)).setText("13800000000");
        ((EditText) loginPage.findViewById(R.id.user_password_et)).setText("123456");
        loginPage.findViewById(R.id.sure_btn).performClick();
        assertTrue(AppRun.idleUntil(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // After login, the page is reloaded and its cookies carry the new uid 10001, which the
        // server reflects in the page text.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("uid=10001"));
        assertTrue(fetch(url).contains("当前用户：张三（ID 10001）"));
        page.rightView.performClick();
        assertTrue(page.isFinishing());
        mainCtl.resume();
        // On resume, the web tab goes back to web.php and reloadFragmentweb ends false.
        assertEquals(tabUrl, shadowOf(tab).getLastLoadedUrl());
        assertFalse(Activity_NoShareWebView.reloadFragmentweb);

        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.radio_button_record_contact).performClick();
        Activity_NoShareWebView record = AppRun.nextActivity(Activity_NoShareWebView.class, 5000);
        assertNotNull(record);
        assertEquals("练习记录", record.titletext.getText().toString());
        String recordUrl = at("/cms/m/practice_record.php");
        assertEquals(recordUrl, shadowOf((WebView) record.findViewById(R.id.web_view_noShare)).getLastLoadedUrl());
        assertTrue(fetch(recordUrl).contains("当前用户：张三（ID 10001）"));
        // UserHelper.userId now holds the signed-in id.
        assertEquals("10001", UserHelper.userId);
    }

    // ---- helpers ----

    private Activity_Main toMain() {
        mainCtl = AppRun.startMain();
        Activity_Main main = mainCtl.get();
        // Both texts come from the main UI data, so finding both means the home screen has been
        // built.
        assertTrue(AppRun.idleUntil(() -> findText(main.getWindow().getDecorView(), "查看更多常见问题") != null
                && findText(main.getWindow().getDecorView(), "政策查询") != null, 10000));
        return main;
    }

    /** A link to another site opens in the browser; the WebView, and so its bridge, stays on the app's page. */
    private static void otherSiteOpensOutside(WebView web) {
        String shown = shadowOf(web).getLastLoadedUrl();
        String other = "http://www.example.com/page.html";
        // The client returns true: the WebView does not load the link itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, other));
        assertEquals(shown, shadowOf(web).getLastLoadedUrl());
        Intent i;
        // Started intents are drained until the one for the other URL; earlier ones, such as
        // screens opened before, are skipped.
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i != null && !other.equals(i.getDataString()));
        assertNotNull(other, i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
    }

    private static String at(String path) {
        return "http://" + ApplicationApp.ipAdd + path;
    }

    /** Clicks the view that holds the text (the tile around its label). */
    private static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The page as the WebView fetches it, with the cookies the app set for it. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Uses the same cookie store the app fills, so the server sees the same user as the
        // WebView.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        // For status 400 and above getInputStream throws, so the error body is read instead.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String meta(String html, String name) {
        // Matches only the exact form with name first and double quotes; another attribute order
        // would not be found.
        Matcher m = Pattern.compile("<meta name=\"" + name + "\" content=\"([^\"]*)\">").matcher(html);
        assertTrue(name, m.find());
        return m.group(1);
    }

    private static GridView shareGrid() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a BaseDialog that is showing.
        assertTrue(d instanceof BaseDialog && d.isShowing());
        return ((BaseDialog) d).share_grid_main;
    }

    private static java.util.List<String> shareItems() {
        GridView grid = shareGrid();
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each label is read by asking the adapter for that row's view.
            items.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.share_item_text)).getText().toString());
        }
        return items;
    }

    /** Picks an item of the open share dialog; returns the SMS text the messaging app receives. */
    private static String smsBodyOfShare(String item) {
        int position = shareItems().indexOf(item);
        // Clicks the item's grid position; for 短信 in [微信, 朋友圈, QQ, 短信, 二维码] that is position 3.
        shareGrid().performItemClick(null, position, position);
        Intent i;
        // Returns the sms_body of the first SENDTO intent, draining other intents on the way, or
        // null when none was started.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_SENDTO.equals(i.getAction())) {
                return i.getStringExtra("sms_body");
            }
        }
        return null;
    }
}

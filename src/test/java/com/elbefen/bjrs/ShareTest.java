/*
 * Checks the app's share paths under Robolectric: an article's share menu with its SDK items, the
 * SMS intent and the QR dialog, the page's own JavaScript share, and a payment call that reports
 * its result by broadcast. items reads the labels of the latest share dialog's grid through its
 * adapter, pick clicks one label at its position there, and decodeQr reads the dialog's QR bitmap
 * back to text with zxing. ImagePreviewTest also reads share menus through items.
 */
package com.elbefen.bjrs;

import static com.elbefen.bjrs.AppRun.findText;
import static com.elbefen.bjrs.AppRun.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.activity.Activity_ShareWebView;
import com.elbefen.bjrs.helper.InnerWebViewShare;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

/** The share menus from an article, the QR code, SMS, the SDK items, and payment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {
    /**
     * The article title is both the text tapped on the home screen and the expected title of the
     * share dialog.
     */
    private static final String TITLE = "如何修改登录密码？";
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        AppRun.grantStorage();
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An article's 分享 offers every item; each SDK ends in not-installed, SMS hands on, QR shows the url. */
    @Test
    public void articleShareMenuItems() throws Exception {
        Activity_Main main = AppRun.startMain().get();
        // Waits until the article title is present in the main window before tapping it.
        assertTrue(AppRun.idleUntil(() -> findText(main.getWindow().getDecorView(), TITLE) != null, 10000));
        tap(findText(main.getWindow().getDecorView(), TITLE));
        Activity_ShareWebView page = AppRun.nextActivity(Activity_ShareWebView.class, 5000);
        assertNotNull(page);
        // The url the article's share must carry, built from the server address.
        String url = "http://" + ApplicationApp.ipAdd + "/api.php?action=articleinfo&id=1";
        View share = page.findViewById(R.id.rightView);

        share.performClick();
        assertEquals(TITLE, ((BaseDialog) ShadowDialog.getLatestDialog()).dialogtitle.getText().toString());
        assertEquals("[微信, 朋友圈, QQ, 微博, 短信, 二维码]", items().toString());
        // Each pair is a menu item and the app name its not-installed toast mentions; the first
        // two items name the same app.
        String[][] notInstalled = {{"微信", "微信"}, {"朋友圈", "微信"}, {"QQ", "QQ"}, {"微博", "微博"}};
        for (String[] item : notInstalled) {
            pick(item[0]);
            assertEquals("请检查您的手机是否安装了" + item[1] + "！或者升级" + item[1] + "版本！",
                    ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Each pick closes the menu, so it is reopened before the next item.
            share.performClick();
        }

        pick("短信");
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body must be bracketed, start with the title and end with the article url; the text
        // in between is not checked.
        assertTrue(body, body.startsWith("【" + TITLE + ":") && body.endsWith(":" + url + "】"));

        share.performClick();
        pick("二维码");
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals(TITLE, ((TextView) qr.findViewById(R.id.txt_hint)).getText().toString());
        // The QR bitmap is taken from the dialog's ImageView and must decode to the article url.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrimg)).getDrawable()).getBitmap();
        assertEquals(url, decodeQr(code));

        // The page's own share with no link: the menu without Weibo, and without a QR code.
        WebView web = (WebView) page.findViewById(R.id.web_view_share);
        ((InnerWebViewShare.JavascriptInterface) shadowOf(web).getJavascriptInterface("listner"))
                .share("标题", "内容", "", "");
        // The JavaScript share opens its menu through the page, so the test waits for any dialog
        // other than the QR one before reading items.
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != qr, 2000);
        assertEquals("[微信, 朋友圈, QQ, 短信]", items().toString());
    }

    /** A payment through ZhiFuBao shows its progress and ends unpaid, told by the caller's broadcast. */
    @Test
    public void paymentEndsUnpaid() throws Exception {
        // A bare activity is enough to host both the receiver and the progress dialog.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String action = "com.elbefen.bjrs.ZHIFUBAO_RESULT";
        List<Intent> results = new ArrayList<>();
        // The receiver is registered as not exported and filtered on the action passed to
        // zhifubao_pay, so only that broadcast is collected.
        screen.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);

        // The order info goes into a JSON object under orderinfo, and the call shows its progress
        // dialog at once.
        ApplicationApp.shareSDK.zhifubao_pay(screen, ApplicationApp.DIALOG_STYLE, action,
                new JSONObject().put("orderinfo", "out_trade_no=1&total_amount=0.01"));
        BaseDialog progress = (BaseDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("正在支付...", progress.progresstextcontent.getText().toString());
        assertTrue(AppRun.idleUntil(() -> !results.isEmpty(), 5000));
        // The broadcast's resultStatus must be 6001, and the progress dialog must already be
        // dismissed when it arrives.
        assertEquals("6001", results.get(0).getStringExtra("resultStatus"));
        assertFalse(progress.isShowing());
    }

    /**
     * Builds each item's view through the adapter with no convert view and reads its label, so the
     * list is in adapter order, the same order positions are clicked in.
     */
    static List<String> items() {
        GridView grid = ((BaseDialog) ShadowDialog.getLatestDialog()).share_grid_main;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            list.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.share_item_text))
                    .getText().toString());
        }
        return list;
    }

    private static void pick(String item) {
        BaseDialog menu = (BaseDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // An item missing from the menu gives -1 and fails the test with its name as the message.
        int position = items().indexOf(item);
        assertTrue(item, position >= 0);
        ShadowToast.reset();
        // The view passed is null, and the position serves as both position and id.
        menu.share_grid_main.performItemClick(null, position, position);
        // Idles briefly so that the click's toast or started intent is in place before the caller
        // checks it.
        AppRun.idleUntil(() -> true, 100);
    }

    /** Reads the code as a phone camera would, with the white margin the dialog shows around it. */
    private static String decodeQr(Bitmap code) throws Exception {
        // Adds a white border of 20 pixels on each side, so a 200×200 code becomes 240×240, giving
        // the reader the quiet zone it needs to find the code.
        Bitmap shown = Bitmap.createBitmap(code.getWidth() + 40, code.getHeight() + 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shown);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(code, 20, 20, null);
        // Copies the pixels row by row, with the stride equal to the width, into the ARGB array
        // RGBLuminanceSource takes; the reader throws if no code is found.
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
    }
}

/*
 * Drives two image preview screens and the avatar dialog under Robolectric against the server
 * AppRun starts. It checks pages, titles, saved files and share payloads by the colour at the
 * centre of each image. Every test starts a new process and its own server in setUp and stops the
 * server in tearDown; img is the base url the image urls are built from. The static helpers work
 * as a chain: pages collects each pager child's PhotoView, loadedPages counts those holding a real
 * drawable, saveByLongPress walks the confirm dialog and returns the path read from the toast, and
 * pixel with assertNear compares colours within a tolerance.
 */
package com.elbefen.bjrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.activity.Activity_ModifyUserInfo;
import com.elbefen.bjrs.helper.CheckData;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.SmartMemoryCache;
import com.elbefen.mynciclib.photoview.ImageDialogShow;
import com.elbefen.mynciclib.photoview.PhotoView;

import org.json.JSONArray;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer;

/** The two image previews over the server's images, and the avatar dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImagePreviewTest {
    /**
     * Expected RGB values, without alpha, that the tests look for at the centre of art1, art2,
     * art3 and the user's face; assertNear compares them channel by channel.
     */
    private static final int ART1 = 0xaa3366, ART2 = 0x33aa66, ART3 = 0x6633aa, FACE1 = 0xff7f50;
    private ReplacementServer server;
    private String img;

    /**
     * newProcess runs first so that the storage grant and the server apply to the fresh app state;
     * img is built after startServer from ApplicationApp.ipAdd.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        AppRun.grantStorage();
        server = AppRun.startServer();
        img = "http://" + ApplicationApp.ipAdd + "/img/";
    }

    @After
    public void tearDown() {
        // Stops this test's server so that each test's server lives only for that test.
        server.stop();
    }

    /** Library preview: startPreview opens at the position, pages, saves the shown image and shares it. */
    @Test
    public void libraryPreviewPagesSavesAndShares() throws Exception {
        // The urls go in as one JSON array string, which is the form startPreview and the imgurl
        // extra both take.
        String urls = new JSONArray().put(img + "art1.png").put(img + "art2.png").put(img + "art3.png").toString();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Position 1 is zero-based, so the preview opens on art2 and the title reads 2/3.
        com.elbefen.photoview.Activity_ImgPreview.startPreview(caller, 1, urls, R.drawable.ic_launcher128);
        com.elbefen.photoview.Activity_ImgPreview preview =
                AppRun.nextActivity(com.elbefen.photoview.Activity_ImgPreview.class, 5000);
        assertNotNull(preview);
        ViewPager pager = preview.findViewById(R.id.previewviewpager);
        TextView title = preview.findViewById(R.id.title_tv);
        assertEquals("2/3", title.getText().toString());
        // Waiting until all three pages hold a drawable with positive width means every image has
        // arrived before paging, saving or sharing.
        assertTrue(AppRun.idleUntil(() -> loadedPages(pager) == 3, 10000));

        pager.setCurrentItem(2);
        // A condition that is never true turns idleUntil into a fixed idle of up to 300 ms, so the
        // page change and the title update can settle.
        AppRun.idleUntil(() -> false, 300);
        assertEquals("3/3", title.getText().toString());
        // saveByLongPress presses the first pager child, yet the saved file must be the shown
        // image, so its centre must be near ART3.
        assertNear(ART3, pixel(BitmapFactory.decodeFile(saveByLongPress(pager))));

        // Share: the menu with Weibo and the QR code; the thumbnail of the shown image arrives.
        ShadowToast.reset();
        // rightView opens the share menu as a BaseDialog, which is then read back as the latest
        // dialog.
        preview.findViewById(R.id.rightView).performClick();
        BaseDialog menu = (BaseDialog) ShadowDialog.getLatestDialog();
        assertEquals("bjrs图片分享", menu.dialogtitle.getText().toString());
        assertEquals("[微信, 朋友圈, QQ, 微博, 短信, 二维码]", ShareTest.items().toString());
        // share_bitmap is a private field read by reflection; it is filled in later, so the test
        // waits up to 10 s before comparing it with ART3.
        assertTrue(AppRun.idleUntil(() -> field(preview, "share_bitmap") != null, 10000));
        assertNear(ART3, pixel((Bitmap) field(preview, "share_bitmap")));
        // Position 4 of the six items is the SMS entry, and the intent it starts carries the shown
        // image's url in sms_body.
        menu.share_grid_main.performItemClick(null, 4, 4);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("【bjrs图片分享:查看图片:" + img + "art3.png】", sms.getStringExtra("sms_body"));
    }

    /** App preview by intent: opens at the position, saves into its own folder, shares; a bad list closes it. */
    @Test
    public void appPreviewSavesSharesAndRefusesABadList() throws Exception {
        // The app's own preview class gets the url list in the imgurl extra and the start index in
        // position.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.elbefen.bjrs.activity.Activity_ImgPreview.class)
                .putExtra("imgurl", new JSONArray().put(img + "art1.png").put(img + "art2.png").toString())
                .putExtra("position", 1);
        com.elbefen.bjrs.activity.Activity_ImgPreview preview =
                Robolectric.buildActivity(com.elbefen.bjrs.activity.Activity_ImgPreview.class, intent).setup().get();
        ViewPager pager = preview.findViewById(R.id.previewviewpager);
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(AppRun.idleUntil(() -> loadedPages(pager) == 2, 10000));
        String saved = saveByLongPress(pager);
        // This preview saves into its own folder, which the test checks by two directory names in
        // the returned path.
        assertTrue(saved, saved.contains("/Elbefen/") && saved.contains("/HHG_News_Img/"));
        assertNear(ART2, pixel(BitmapFactory.decodeFile(saved)));

        // paged back to the first picture, the share carries its thumbnail
        pager.setCurrentItem(0);
        preview.findViewById(R.id.rightView).performClick();
        BaseDialog menu = (BaseDialog) ShadowDialog.getLatestDialog();
        assertEquals("人社学习通图片分享", menu.dialogtitle.getText().toString());
        assertTrue(AppRun.idleUntil(() -> field(preview, "share_bitmap") != null, 10000));
        // With item 0 now current, the thumbnail is art1, so the share follows the pager's current
        // item rather than the start position.
        assertNear(ART1, pixel((Bitmap) field(preview, "share_bitmap")));

        // Reset so that the toast checked below can only come from the bad launch.
        ShadowToast.reset();
        // A plain file name in place of a JSON array gives a list the preview rejects: it shows
        // the no-image toast and finishes during setup.
        intent.putExtra("imgurl", "art1.png");
        Activity bad = Robolectric.buildActivity(com.elbefen.bjrs.activity.Activity_ImgPreview.class, intent).setup().get();
        assertEquals("未获取到图片", ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());
    }

    /** 我的 → 个人信息 → 头像 → 查看头像 shows the user's avatar from the server; a tap closes it. */
    @Test
    public void avatarDialogShowsTheUsersFace() throws Exception {
        // Logs in through the network layer and stores the parsed user data with UserHelper, so
        // the main screen starts logged in.
        JSONObject reply = new JSONObject(NetDataLayer.http_login("13800000000", "123456", "", true));
        UserHelper.loginIn(RuntimeEnvironment.getApplication(), new JSONObject(CheckData.parseData(reply)));
        Activity_Main main = AppRun.startMain().get();
        main.findViewById(R.id.tab_my).performClick();
        // The user-info row is looked up again on each check, because it may be null until the tab
        // has been shown.
        AppRun.idleUntil(() -> main.findViewById(R.id.layout_show_userinfo) != null
                && main.findViewById(R.id.layout_show_userinfo).isShown(), 5000);
        main.findViewById(R.id.layout_show_userinfo).performClick();
        Activity_ModifyUserInfo info = AppRun.nextActivity(Activity_ModifyUserInfo.class, 5000);
        assertNotNull(info);

        info.findViewById(R.id.layout_edit_face).performClick();
        // The face row opens a menu dialog; findText finds the view-avatar entry in that dialog's
        // decor view, and clicking it makes the avatar dialog the latest dialog.
        AppRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看头像").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView face = dialog.findViewById(R.id.show_user_face_img);
        assertTrue(AppRun.idleUntil(() -> face.getDrawable() != null, 10000));
        // drawableToBitmap turns whatever drawable the ImageView holds into a bitmap, so its
        // centre can be compared with FACE1.
        assertNear(FACE1, pixel(BitmapDispose.drawableToBitmap(face.getDrawable())));

        // The loader tells both kinds of callback of the face it now has, from the file or memory, with or without a view.
        int[] told = {0};
        // Only loads reported as successful with a non-null bitmap are counted; the length and
        // progress hooks do nothing.
        ImageLoader.ImageProgressCallBack callBack = new ImageLoader.ImageProgressCallBack() {
            public void imageLoaded(boolean isLoaded, String url, Bitmap bm) {
                told[0] += isLoaded && bm != null ? 1 : 0;
            }
            public void imageLength(String name, long length) {
            }
            public void imageProgress(long length, long progress) {
            }
        };
        // The profile screen's and the dialog's loads of the face share its file: let them end, then have the file.
        AppRun.joinAppThreads();
        // With no memory cache and a real view, this single call must report exactly one
        // successful load.
        ImageLoader.setImageView(UserHelper.userFace, face, ImageDialogShow.savePath, null, callBack);
        assertTrue(AppRun.idleUntil(() -> told[0] == 1, 10000));
        // Reset before the eight further calls.
        told[0] = 0;
        SmartMemoryCache memory = new SmartMemoryCache();
        // Two views (null or face) times two caches (null or memory) times two callback types,
        // ImageCallBack and ImageProgressCallBack, gives 2 × 2 × 2 = 8 calls, and each must report
        // the face once.
        for (ImageView view : new ImageView[]{null, face}) {
            for (SmartMemoryCache cache : new SmartMemoryCache[]{null, memory}) {
                ImageLoader.setImageView(UserHelper.userFace, view, ImageDialogShow.savePath, cache, (ImageLoader.ImageCallBack) callBack);
                ImageLoader.setImageView(UserHelper.userFace, view, ImageDialogShow.savePath, cache, callBack);
            }
        }
        assertEquals(8, told[0]);
        ((BaseDialog) dialog).mDialogView.performClick();
        // Clicking the dialog's own view dismisses it.
        assertTrue(!dialog.isShowing());
    }

    /** Long-presses a page and confirms; returns the file named in the toast. */
    private static String saveByLongPress(ViewPager pager) {
        // Reset so that the toast read after the confirm comes from this save.
        ShadowToast.reset();
        // A long press on the first pager child opens the confirm dialog checked next.
        pages(pager).get(0).performLongClick();
        BaseDialog confirm = (BaseDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要保存图片吗？", confirm.content.getText().toString());
        confirm.dialogsure.performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast != null && toast.startsWith("图片已保存至"));
        // The path is everything after the toast's prefix; for example, the prefix followed by
        // /a/b.png gives /a/b.png, and that file must exist and be non-empty.
        String path = toast.substring("图片已保存至".length());
        assertTrue(path, new File(path).length() > 0);
        return path;
    }

    /**
     * A ViewPager's children are only the pages it has created. Opened at position 1 with the
     * default offscreen limit of 1, pages 0 to 2 all exist, which the check loadedPages == 3
     * relies on.
     */
    private static List<PhotoView> pages(ViewPager pager) {
        List<PhotoView> list = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            list.add((PhotoView) pager.getChildAt(i).findViewById(R.id.iv_photo));
        }
        return list;
    }

    /**
     * An absent drawable, or one without a positive intrinsic width, does not count as loaded.
     */
    private static int loadedPages(ViewPager pager) {
        int n = 0;
        for (PhotoView p : pages(pager)) {
            Drawable d = p.getDrawable();
            n += d != null && d.getIntrinsicWidth() > 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * Reads the centre pixel, for example (50, 50) of a 100×100 bitmap; a null bitmap, such as a
     * file that decodeFile could not read, fails the test.
     */
    private static int pixel(Bitmap b) {
        assertNotNull(b);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Same colour within what JPEG and RGB_565 lose. */
    private static void assertNear(int rgb, int color) {
        // Each channel must differ by less than 20. For 0xaa3366, rgb >> 16 & 0xff gives a red of
        // 170, so a red of 160 passes and 150 fails.
        String msg = Integer.toHexString(rgb) + " vs " + Integer.toHexString(color);
        assertTrue(msg, Math.abs(Color.red(color) - (rgb >> 16 & 0xff)) < 20
                && Math.abs(Color.green(color) - (rgb >> 8 & 0xff)) < 20 && Math.abs(Color.blue(color) - (rgb & 0xff)) < 20);
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones; a
     * missing field or denied access fails the test as an AssertionError.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

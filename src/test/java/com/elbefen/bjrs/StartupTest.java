/*
 * Drives the launcher activity Activity_Loading against the replacement server along three paths.
 * A first start fetches the main UI data and stores it in the app file mainuidata. A later start
 * with the server stopped uses that file. A start with neither server nor file offers close and
 * retry. setUp gives every test a new process, removes the file and starts the server, and
 * tearDown stops it unless a test already stopped it and cleared the field. The last test delivers
 * the storage permission answer by hand with request code 50.
 */
package com.elbefen.bjrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.elbefen.bjrs.activity.Activity_Loading;
import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.lib.BaseDialog;

import org.json.JSONArray;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.ReplacementServer;

/** The splash loads (or reuses) the main UI data and hands over to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartupTest {
    /**
     * A test that stops the server itself sets this to null, so tearDown does not stop it a second
     * time.
     */
    private ReplacementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Deleting the cache here makes each test's first splash go to the server instead of
        // reusing an earlier test's data.
        app.deleteFile("mainuidata");
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void splashCachesServerDataAndSecondStartUsesCache() throws Exception {
        AppRun.grantStorage();
        Robolectric.buildActivity(Activity_Loading.class).setup();
        // Allows up to 20 s for the splash to fetch the data and open the main screen; the later
        // assertNull shows that a timeout yields null.
        Activity_Main main = AppRun.nextActivity(Activity_Main.class, 20000);
        assertNotNull("the splash did not reach Activity_Main", main);

        // The cache holds what the server built from its data file.
        JSONObject cached = new JSONObject((String) FileDispose.readAppFileToObject(app, "mainuidata"));
        // The expected values are read straight from the server's data file, so the checks follow
        // that file if its content changes.
        JSONObject main0 = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/data/data.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("main");
        JSONArray img = cached.getJSONArray("img");
        assertEquals(main0.getJSONArray("img").length(), img.length());
        assertEquals(main0.getJSONArray("img").getJSONObject(0).getString("title"), img.getJSONObject(0).getString("title"));
        assertEquals("http://" + ApplicationApp.ipAdd + main0.getJSONArray("img").getJSONObject(0).getString("image"),
                img.getJSONObject(0).getString("img"));
        assertEquals(main0.getJSONArray("type").toString(), cached.getJSONArray("type").toString());
        assertEquals(main0.getJSONArray("web").toString(), cached.getJSONArray("web").toString());
        assertEquals(main0.getJSONArray("question").length(), cached.getJSONArray("question").length());
        assertEquals("如何修改登录密码？", cached.getJSONArray("question").getJSONObject(0).getString("title"));
        // The in-memory copy held by ApplicationApp must equal what was written to the file.
        assertEquals(cached.toString(), ApplicationApp.mainUIDataJO.toString());
        assertTrue(AppRun.visibleTexts(main.getWindow().getDecorView()).contains("政策法规"));

        // A new process with the server gone starts from the cache, without the failure dialog;
        // a splash left by Back during its wait opens nothing later.
        server.stop();
        server = null;
        AppRun.newProcess();
        ActivityController<Activity_Loading> left = Robolectric.buildActivity(Activity_Loading.class).setup();
        left.get().onBackPressed();
        assertTrue(left.get().isFinishing());
        // The splash closed by Back is taken through to destroy. The 4 s wait after it shows that
        // its pending work starts no main screen.
        left.pause().stop().destroy();
        assertNull(AppRun.nextActivity(Activity_Main.class, 4000));
        Robolectric.buildActivity(Activity_Loading.class).setup();
        main = AppRun.nextActivity(Activity_Main.class, 20000);
        assertNotNull("the cached start did not reach Activity_Main", main);
        // No dialog at all: a start served from the cache does not show the connection-failure
        // dialog, even though the server is down.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(cached.toString(), ApplicationApp.mainUIDataJO.toString());
        assertTrue(AppRun.visibleTexts(main.getWindow().getDecorView()).contains("政策法规"));
    }

    @Test
    public void serverDownWithoutCacheShowsCloseRetryDialog() throws Exception {
        server.stop();
        AppRun.grantStorage();
        Activity splash = Robolectric.buildActivity(Activity_Loading.class).setup().get();
        // The dialog comes after the failed request, so the test waits up to 20 s for it.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        assertEquals("连接服务器失败，请重试！", dialog.content.getText().toString());
        assertEquals("关闭", dialog.dialogsure.getText().toString());
        assertEquals("重试", dialog.dialogcancel.getText().toString());
        // dialogsure carries the close label here. Clicking it finishes the splash and starts
        // nothing.
        dialog.dialogsure.performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // 重试 once the server is back reaches the main screen.
        splash = Robolectric.buildActivity(Activity_Loading.class).setup().get();
        // A second splash fails the same way. Comparing against the first dialog makes the wait
        // end on this splash's new dialog, not the old one.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog, 20000));
        // The server is back before retry is pressed, so the retried request succeeds.
        server = AppRun.startServer();
        ((BaseDialog) ShadowDialog.getLatestDialog()).dialogcancel.performClick();
        assertNotNull(AppRun.nextActivity(Activity_Main.class, 20000));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storagePermissionAskedWithCode50() {
        Activity splash = Robolectric.buildActivity(Activity_Loading.class).setup().get();
        // Created without the permission, the splash asks for it with request code 50.
        assertEquals(50, shadowOf(splash).getLastRequestedPermission().requestCode);

        // Denied: the dialog leads to the app's settings and the splash closes.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The result is delivered by hand, as the system would deliver it after the user's answer.
        splash.onRequestPermissionsResult(50, perms, new int[]{PackageManager.PERMISSION_DENIED});
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        assertEquals("未获取到存储权限，图片无法正常显示，请设置！", dialog.content.getText().toString());
        assertEquals("去设置", dialog.dialogsure.getText().toString());
        dialog.dialogsure.performClick();
        // The app's settings screen is opened through a package: data URI naming this app's own
        // package.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(splash.isFinishing());

        // Granted: the splash loads the data and goes on.
        splash = Robolectric.buildActivity(Activity_Loading.class).setup().get();
        // Granting on the shadow before delivering PERMISSION_GRANTED keeps the device's
        // permission state in line with the answer.
        AppRun.grantStorage();
        splash.onRequestPermissionsResult(50, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(AppRun.nextActivity(Activity_Main.class, 20000));
    }
}

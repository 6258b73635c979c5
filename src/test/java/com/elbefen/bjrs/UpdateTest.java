/*
 * Runs the check-update action on the My-info screen against the replacement server, whose
 * reported version a test may set. setUp gives the installed package a fixed signing certificate
 * and works out where the download will be stored. downloadedFileIs tells the package manager
 * which package and certificate that file holds. setCanRequestPackageInstalls decides whether
 * installs from unknown sources are allowed. From these inputs the tests expect one of four
 * outcomes: a latest-version toast, an install intent, a settings detour followed by an install,
 * or a deleted file with an error toast.
 */
package com.elbefen.bjrs;

import static com.elbefen.bjrs.AccountRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.provider.Settings;

import com.elbefen.bjrs.activity.Activity_Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

import stubserver.ReplacementServer;

/**
 * 我的 → 检查更新 against the update server. The device's package parser cannot read the server's placeholder
 * file, so each test tells the package manager what it would find in it (package and signing certificate).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateTest {
    /**
     * A downloaded file reporting this certificate is handed to the installer; one reporting a
     * different certificate is deleted.
     */
    private static final Signature OURS = new Signature("3082010a0282010100b1");
    private ReplacementServer server;
    private Application app;
    private ShadowPackageManager packages;
    private File apk;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        server = AppRun.startServer();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // Set on the installed package so the app has a certificate to compare the download
        // against.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{OURS};
        // Where HttpUpdateManager keeps the download: external storage when mounted, else the app's files.
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : app.getFilesDir();
        apk = new File(base, "Elbefen/.bjrs/files/update.apk");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the package parser reports for the downloaded file. */
    private void downloadedFileIs(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature};
        // Keyed by the download path, so the answer applies to the very file the app writes there.
        packages.setPackageArchiveInfo(apk.getPath(), info);
    }

    /** 检查更新, then 确定 on the 软件更新 dialog that shows the server's update log. */
    private void checkAndAccept(Activity_Main main) {
        tab(main).findViewById(R.id.check_update).performClick();
        // The dialog must be both created and showing before its title and update log are read.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("软件更新", text(latestDialog().getWindow().getDecorView(), R.id.dialogtitle));
        assertEquals("1. 修复已知问题\n2. 优化使用体验", dialogText());
        tapDialog(R.id.dialogsure);
    }

    /** The next screen the app starts. */
    private Intent nextStarted(long ms) {
        // The one-element array lets the lambda keep the intent it drained, since a lambda can
        // capture only effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the value seen by the condition
        // must be stored. If nothing starts within ms, the method returns null.
        AppRun.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, ms);
        return next[0];
    }

    @Test
    public void sameVersionIsTheLatest() {
        // With version 1 at the server, the check ends in a toast and leaves no dialog showing.
        server.setUpdateVersion(1);
        Activity_Main main = startAtMyInfo();
        tapForToast(tab(main).findViewById(R.id.check_update), "当前版本已是最新", 10000);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Unknown-source installs are allowed from the start, so the download goes straight to the
        // installer.
        packages.setCanRequestPackageInstalls(true);
        downloadedFileIs(app.getPackageName(), OURS);
        Activity_Main main = startAtMyInfo();
        checkAndAccept(main);
        assertEquals("软件更新", text(latestDialog().getWindow().getDecorView(), R.id.dialogtitle));
        // While downloading, the same dialog shows a progress bar.
        assertTrue(latestDialog().findViewById(R.id.progressBar).isShown());

        Intent install = nextStarted(15000);
        assertNotNull("no install step", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file reaches the installer as a content URI from the app's FileProvider authority,
        // with read permission granted, not as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.elbefen.bjrs.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved file must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/bjrs-1.1.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void installNeedsUnknownSourcesAndTheSameSignature() throws Exception {
        // canRequestPackageInstalls is left at its default, so the first install attempt is
        // refused with the hint.
        downloadedFileIs(app.getPackageName(), OURS);
        Activity_Main main = startAtMyInfo();
        // Unknown sources not allowed: a hint that leads to the setting.
        checkAndAccept(main);
        assertTrue(AppRun.idleUntil(() -> "安装应用需要打开未知来源权限，请去设置中开启权限".equals(dialogText()), 15000));
        tapDialog(R.id.dialogcancel);
        Intent settings = nextStarted(2000);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Allowed there: back on the main screen the file already downloaded goes to the installer.
        packages.setCanRequestPackageInstalls(true);
        // Coming back from the settings screen with installs now allowed starts the install of the
        // file already downloaded, with no new download.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = nextStarted(2000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.elbefen.bjrs.fileProvider", install.getData().getAuthority());

        // Allowed, but the file is signed by someone else: it is deleted, nothing is installed.
        downloadedFileIs(app.getPackageName(), new Signature("3082010a0282010100c2"));
        checkAndAccept(main);
        assertTrue(toastShows("更新异常，请您重新下载！", 15000));
        // The mismatched file is removed and no install intent is started.
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

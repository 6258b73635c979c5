/*
 * Boots the app as a user would, on a 360×640 dp xhdpi screen with native graphics. It starts a
 * replacement server, sets up a fresh process with storage granted and starts the main activity.
 * After giving that activity time, it prints the activity's visible texts and draws its window
 * into a PNG. The finally block stops the server whatever fails on the way.
 */
package com.elbefen.bjrs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elbefen.bjrs.activity.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ReplacementServer;

/**
 * The start command (see README): starts the replacement server, runs the launcher activity,
 * lets the splash hand over to the main screen, prints what it shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        ReplacementServer server = AppRun.startServer();
        try {
            AppRun.newProcess();
            AppRun.grantStorage();
            Activity_Main main = AppRun.startMain().get();
            // The condition never holds, so the looper runs to the full 3000 ms limit, giving
            // queued work time to finish before the screen is read.
            AppRun.idleUntil(() -> false, 3000);
            View root = main.getWindow().getDecorView();
            System.out.println("=== " + main.getClass().getSimpleName() + " ===");
            System.out.print(AppRun.visibleTexts(root));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

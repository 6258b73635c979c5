/*
 * Exercises two draggable video containers under Robolectric. VideoScreen hosts
 * VideoViewZoomLayout and forwards focus and configuration changes to its controller. The first
 * test registers that activity with configChanges so a rotation reaches the same instance, then
 * plays, pauses, seeks, rotates, docks and dismisses the video through clicks and synthesized
 * touches. The second test does the same with a WebView inside YoutubeLayout, and also reopens and
 * closes it. Shared helpers feed MotionEvents (gesture, tap), wait for a layout's scroll to end
 * (scrollEnded) and read the real length from the served MP4 (mp4DurationMs).
 */
package com.elbefen.bjrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elbefen.bjrs.videoview.VideoViewZoomLayout;
import com.elbefen.bjrs.videoview.YoutubeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;

import stubserver.ReplacementServer;

/**
 * The README example - a screen hosting VideoViewZoomLayout plays the server's video, pauses, seeks,
 * goes full screen, docks in a corner and is swiped away; YoutubeLayout does the same for a WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoViewTest {

    /** The README example: a screen that plays one video (manifest: configChanges="orientation|screenSize"). */
    public static class VideoScreen extends Activity {
        VideoViewZoomLayout video;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.video_zoom_layout);
            video = (VideoViewZoomLayout) findViewById(R.id.videozoomlayout);
            // Once it has the activity, the layout's full-screen button can set this activity's
            // requested orientation, as the test later checks.
            video.setActivity(this);
            video.playVideo(getIntent().getStringExtra("url"));
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            video.videoController.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Because configChanges covers the rotation, the activity is not recreated, and this
            // forward is how the controller learns the new configuration.
            video.videoController.onConfigurationChanged(newConfig);
        }
    }

    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playsPausesSeeksGoesFullScreenDocksAndIsSwipedAway() throws Exception {
        String url = "http://" + ApplicationApp.ipAdd + "/files/sample.mp4";
        ActivityInfo info = new ActivityInfo();
        info.name = VideoScreen.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Declaring orientation, screen size, screen layout and smallest width makes
        // configurationChange deliver onConfigurationChanged instead of recreating the activity.
        // The identity check after the rotation relies on this.
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_SCREEN_LAYOUT | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        ActivityController<VideoScreen> controller = Robolectric.buildActivity(VideoScreen.class,
                new Intent().setComponent(new ComponentName(info.packageName, info.name)).putExtra("url", url)).setup();
        controller.windowFocusChanged(true);
        VideoScreen screen = controller.get();
        VideoViewZoomLayout zoom = screen.video;
        VideoView videoView = screen.findViewById(R.id.videoview);
        ShadowVideoView player = shadowOf(videoView);
        View controls = screen.findViewById(R.id.myvideocontrol);
        View playBig = screen.findViewById(R.id.playbigbtn);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Waits for the first layout pass, because the touch positions below depend on real sizes.
        AppRun.idleUntil(() -> zoom.getHeight() > 0, 2000);

        // play: a tap on the picture hands the server's url to the player, a second tap pauses, the big
        // button plays on; the player (played here) reads the file
        View picture = screen.findViewById(R.id.videolayout);
        picture.performClick();
        // Playback starts on the first tap, with the URI taken from the intent's url extra.
        assertEquals(url, player.getVideoURIString());
        assertTrue(videoView.isPlaying());
        picture.performClick();
        assertFalse(videoView.isPlaying());
        playBig.performClick();
        assertTrue(videoView.isPlaying());
        // The shadow player decodes nothing, so the length is read from the served MP4 and set
        // before the prepared callback, which sizes the seek bar from it.
        player.setDuration(mp4DurationMs(url));
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(3000, seekBar.getMax());
        assertEquals("00:03", ((TextView) screen.findViewById(R.id.play_duration)).getText().toString());

        // seek: a tap in the middle of the seek bar moves the player there and shows the time
        tap(seekBar, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
        // A tap at half the bar's width lands near 1500 of 3000. The window from 1000 to 2000
        // leaves room for the bar's own padding, and about 1500 ms shows as 00:01.
        assertTrue(seekBar.getProgress() > 1000 && seekBar.getProgress() < 2000);
        // The player's position follows the bar's progress exactly.
        assertEquals(seekBar.getProgress(), videoView.getCurrentPosition());
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.play_time)).getText().toString());

        // pause with the small button, the big play button comes back
        screen.findViewById(R.id.playbtn).performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, playBig.getVisibility());
        playBig.performClick();
        assertTrue(videoView.isPlaying());

        // full screen: the button asks for landscape; the rotated screen fills with the video, in the frame's own
        // corner though the frame sits off its parent's (below a title bar)
        ((ViewGroup.MarginLayoutParams) zoom.getLayoutParams()).setMargins(20, 50, 0, 0);
        screen.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        // Requesting landscape rotates nothing by itself; the qualifier change plus
        // configurationChange play the system's part.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Same instance: the configChanges declared above prevented a recreation.
        assertTrue(screen == controller.get());
        // 3500 ms lets the landscape layout settle while staying under the controls' 4 s hide
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(zoom.getWidth() > zoom.getHeight());
        assertEquals(zoom.getWidth(), zoom.mainlayout.getWidth());
        assertEquals(zoom.getHeight(), zoom.mainlayout.getHeight());
        // mainlayout fills zoom from zoom's own top-left: its top is 0 relative to zoom, although
        // zoom itself sits 50 px down.
        assertEquals(0, zoom.mainlayout.getTop());

        // the controls hide by themselves 4 s after the last touch
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Another 1000 ms brings the time since the full-screen tap to 4500 ms, past the 4 s
        // delay, so the controls are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, controls.getVisibility());

        // back to portrait with the same button
        screen.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait, the frame is taller than it is wide again.
        AppRun.idleUntil(() -> zoom.getHeight() > zoom.getWidth(), 3000);

        // drag down: the video docks at half size in the lower left corner
        int w = zoom.getWidth();
        // Dragging from y 100 to 10 px above the bottom moves the finger over nearly the whole
        // height, enough to reach the docked state.
        gesture(zoom, w / 2f, 100, w / 2f, zoom.getHeight() - 10);
        // Docked means the scroll has ended and mainlayout's bottom sits exactly on framelayoutH.
        assertTrue(AppRun.idleUntil(() -> scrollEnded() && zoom.mainlayout.getBottom() == zoom.framelayoutH, 5000));
        // ratio is static and read after the scroll ends. At 0.5 the docked video is half of w and
        // flush left, e.g. 350 px wide for w = 700.
        assertEquals(0.5f, VideoViewZoomLayout.ratio, 0f);
        assertEquals(0, zoom.mainlayout.getLeft());
        assertEquals(w / 2, zoom.mainlayout.getWidth());

        // swipe the docked video away to the right: it stops and goes
        float y = zoom.mainlayout.getBottom() - 20;
        // A horizontal drag from x 40 to 300 along the docked video's lower edge dismisses it.
        gesture(zoom, 40, y, 300, y);
        assertEquals(View.GONE, zoom.mainlayout.getVisibility());
        // Dismissal stops the player as well as hiding the view.
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());

        // the screen closes: the network speed tick stops with it
        controller.pause().stop().destroy();
        // After destroy, no message 999 may remain queued on handler_timer.
        assertFalse(zoom.videoController.handler_timer.hasMessages(999));
    }

    @Test
    public void youtubeLayoutDocksAndDismissesItsWebView() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity is enough, since the layout is built in code and gets its child through
        // setMainLayout.
        YoutubeLayout layout = new YoutubeLayout(screen);
        screen.setContentView(layout);
        WebView page = new WebView(screen);
        layout.setMainLayout(page);
        page.loadUrl("http://" + ApplicationApp.ipAdd + "/cms/m/web.php");
        layout.settitleH(0);
        AppRun.idleUntil(() -> layout.getHeight() > 0, 2000);

        float x = layout.getWidth() / 2f;
        gesture(layout, x, 50, x, layout.getHeight() - 10);
        assertTrue(AppRun.idleUntil(() -> scrollEnded(), 5000));
        assertEquals(0.5f, YoutubeLayout.ratio, 0f);

        gesture(layout, 300, layout.getHeight() - 50, 40, layout.getHeight() - 50);
        assertEquals(View.GONE, page.getVisibility());
        // Dismissing also blanks the page by loading about:blank.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // opened again it scrolls back up to full size; closeView docks it and blanks it again
        page.loadUrl("http://" + ApplicationApp.ipAdd + "/cms/m/web.php");
        // openVideo scrolls back to full size, with ratio 1, and shows the WebView again.
        layout.openVideo();
        assertTrue(AppRun.idleUntil(() -> scrollEnded(), 5000));
        assertEquals(1f, YoutubeLayout.ratio, 0f);
        assertEquals(View.VISIBLE, page.getVisibility());
        layout.closeView();
        assertTrue(AppRun.idleUntil(() -> scrollEnded(), 5000));
        assertEquals(View.GONE, page.getVisibility());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // landscape, below a title bar: the child fills the layout from the layout's own corner
        YoutubeLayout titled = new YoutubeLayout(screen);
        View child = new View(screen);
        titled.setMainLayout(child);
        // In landscape mode with 20/50 margins, the child must still be laid out at top 0 with the
        // layout's full width, not shifted by the margins.
        titled.setLANDSCAPET(true);
        FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        below.setMargins(20, 50, 0, 0);
        screen.setContentView(titled, below);
        AppRun.idleUntil(() -> titled.getTop() == 50, 2000);
        assertEquals(0, child.getTop());
        assertEquals(titled.getWidth(), child.getWidth());
    }

    /**
     * A finger on the child moved from (x1, y1) to (x2, y2), delivered as ViewGroup dispatch does while the
     * child holds the touch (Robolectric's WebView has no frame, so it cannot take the finger itself).
     */
    private static void gesture(ViewGroup layout, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        // As in ViewGroup dispatch, events go to onInterceptTouchEvent until it returns true, then
        // straight to onTouchEvent. A gesture that is never intercepted fails the assertion.
        boolean taken = layout.onInterceptTouchEvent(event(down, MotionEvent.ACTION_DOWN, x1, y1));
        for (int i = 1; i <= 4; i++) {
            // Four equal steps: from x 40 to 300 the moves land at 105, 170, 235 and 300.
            MotionEvent move = event(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            if (taken) {
                layout.onTouchEvent(move);
            } else {
                taken = layout.onInterceptTouchEvent(move);
            }
        }
        assertTrue(taken);
        layout.onTouchEvent(event(down, MotionEvent.ACTION_UP, x2, y2));
        // A short idle lets the scroll work posted on release start before the caller checks.
        AppRun.idleUntil(() -> true, 100);
    }

    private static MotionEvent event(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A scroll task has ended: it tells so with the "ontouch" broadcast. */
    private static boolean scrollEnded() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.contentactivity".equals(i.getAction())) {
                // Clearing after a match makes the next call wait for a new scroll's broadcast
                // rather than see this one again.
                shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
                return true;
            }
        }
        return false;
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
    }

    /** The movie length from the file's mvhd box (version 0: timescale, duration), in ms. */
    private static int mp4DurationMs(String url) throws Exception {
        byte[] b;
        try (InputStream in = new URL(url).openStream()) {
            b = in.readAllBytes();
        }
        // An MP4 begins with a box whose type ftyp sits at bytes 4 to 7.
        assertEquals("ftyp", new String(b, 4, 4, "ISO-8859-1"));
        // ISO-8859-1 maps each byte to one char, so the string index of mvhd equals its byte
        // offset.
        int i = new String(b, "ISO-8859-1").indexOf("mvhd");
        // Version 0 is required because the 32-bit reads below follow that layout.
        assertEquals(0, b[i + 4]);
        // After the type come version and flags (4 bytes), then creation and modification times (4
        // each), so the timescale is at +16 and the duration at +20. For timescale 1000 and
        // duration 3000 this gives 1000L*3000/1000 = 3000 ms, and the long multiply avoids int
        // overflow.
        return (int) (1000L * ByteBuffer.wrap(b).getInt(i + 20) / ByteBuffer.wrap(b).getInt(i + 16));
    }
}

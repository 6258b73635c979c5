/*
 * Provides the harness that the app's Robolectric tests run through. newProcess resets the statics
 * a fresh process would have, startServer points the app at a local stub server, and startMain
 * runs the splash and returns the Activity_Main it hands over to. All waiting goes through
 * idleUntil, which advances the paused main looper in 100 ms steps of its clock while real time
 * passes, so both posted delays and background threads get a chance to finish. Started activities
 * are read from the shadow application's queue and built by hand, because Robolectric records them
 * but does not launch them.
 */
package com.elbefen.bjrs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbefen.bjrs.activity.Activity_Loading;
import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.helper.UserHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Runs the app under Robolectric the way a device would: main looper and clock move together. */
public final class AppRun {
    private AppRun() {
    }

    /**
     * The app's statics as a new process has them; Robolectric keeps one class loader across tests,
     * and Application.onCreate does not set these.
     */
    public static void newProcess() {
        // Threads still in the app's work from the last process end with it, and nothing that
        // they posted runs in the new one.
        joinAppThreads();
        // Drops the messages still queued on the main looper, so delayed callbacks from the last
        // test never run in the next; it comes after the join, so the joined threads can no longer
        // post after the reset.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        Activity_Loading.isFirst = true;
        ApplicationApp.mainUIDataJO = null;
        ApplicationApp.mainUIDataStr = "";
        UserHelper.userInfJO = null;
        try {
            // FileProvider keeps the roots of the first files directory it saw; each test has its own.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test at once rather than leaving stale
            // roots behind.
            throw new AssertionError(e);
        }
    }

    /** Waits for the threads still in the app's work (a screen's fetch or download; not a looper that waits for messages). */
    public static void joinAppThreads() {
        // A thread counts as app work by its current stack: it has a frame from the app's package
        // and none in Looper.loop. Each one is joined for up to 10 s, so the wait can take 10 s
        // per thread, and a thread still running after that is left alone.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String stack = Arrays.toString(t.getStackTrace());
            // The current thread is skipped, since joining itself would only wait out the
            // time-out.
            if (t != Thread.currentThread() && stack.contains("com.elbefen.") && !stack.contains("android.os.Looper.loop")) {
                try {
                    t.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Starts the replacement server on its configured port and points the app at it. */
    public static ReplacementServer startServer() throws java.io.IOException {
        ReplacementServer server = ReplacementServer.start(ReplacementServer.configuredPort());
        ApplicationApp.ipAdd = "127.0.0.1:" + ReplacementServer.configuredPort();
        return server;
    }

    /** Lets the main looper and its clock run until the condition holds; false on time-out. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time, while idleFor moves the looper's own clock. Each round
        // moves that clock 100 ms and sleeps at least 20 ms of real time, so a 5000 ms wait can
        // move the app's clock by up to about 25 s.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The sleep gives real time to threads fetching from the server, whose results
                // only show after the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a time-out.
                return false;
            }
        }
        // A last check after the deadline, so a condition that became true during the final sleep
        // still counts.
        return condition.getAsBoolean();
    }

    /** The storage permission a user grants at the first start. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the launcher as a user starts the app; the main screen that the splash hands over to. */
    public static ActivityController<Activity_Main> startMain() {
        // setup creates, starts and resumes the splash; its hand-over to Activity_Main only
        // arrives as a recorded intent, which is awaited for up to 20 s.
        Robolectric.buildActivity(Activity_Loading.class).setup();
        ActivityController<Activity_Main> main = nextController(Activity_Main.class, 20000);
        if (main == null) {
            throw new AssertionError("the splash did not reach Activity_Main");
        }
        return main;
    }

    /** Waits for the next activity of that type that the app starts and runs it; null when none comes. */
    public static <T extends Activity> ActivityController<T> nextController(Class<T> type, long timeoutMs) {
        Intent[] found = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. Each poll drains the
        // started queue, so intents for other activities seen on the way are thrown away.
        idleUntil(() -> (found[0] = nextStarted(type)) != null, timeoutMs);
        // The found intent is built into a real activity and set up; the result is null when none
        // came in time.
        return found[0] == null ? null : Robolectric.buildActivity(type, found[0]).setup();
    }

    /** As nextController, the activity itself. */
    public static <T extends Activity> T nextActivity(Class<T> type, long timeoutMs) {
        ActivityController<T> controller = nextController(type, timeoutMs);
        return controller == null ? null : controller.get();
    }

    /** The next started activity of that type, skipping others; null when none. */
    public static Intent nextStarted(Class<?> type) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Matches the exact class name; an intent without a component is skipped and lost from
            // the queue.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The first TextView under view that shows exactly text; null when none does. */
    public static TextView findText(View view, String text) {
        // Checks the view itself before its children, so the search is depth-first in layout
        // order. contentEquals compares by characters, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // The loop condition also tests the type, so a plain View runs no rounds.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A short press, as views that read touches rather than clicks see it. */
    public static void tap(View view) {
        // Both events share the down time t, and the up comes 50 ms later at the same point (1,1)
        // near the top-left corner with no move between them, so a listener that acts on ACTION_UP
        // sees a press.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** What the widget does when the user pulls down: it shows the spinner and tells its listener. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The listener is read from the private field mListener; when none is set, f.get returns
        // null and the call throws a NullPointerException.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /** The texts a user sees on the screen, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder sb = new StringBuilder();
        // Walks the views depth-first; for example a shown layout holding TextViews "A" and "B"
        // gives "A\nB\n".
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees add
        // nothing.
        if (!view.isShown()) {
            return;
        }
        // TextViews with empty text add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}

/*
 * Gives the account tests their shared steps for a logged-in user on the main screen's My-info
 * tab. login runs the app's own network and user-helper calls against the replacement server, so
 * the stored user state matches a real login. startAtMyInfo and restart then bring up
 * Activity_Main through the launcher and wait for Fragment_MyInfo to resume. restart first clears
 * the process statics through AppRun, so the app rebuilds its state from what it saved. The other
 * helpers read texts, tap views and dialogs and wait for toasts through Robolectric shadows, so
 * they need the screen to be up first.
 */
package com.elbefen.bjrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.fragment.Fragment_MyInfo;
import com.elbefen.bjrs.helper.CheckData;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.bjrs.helper.UserHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

/** Steps shared by the My-info, account and update tests: log in, start at the 我的 tab, restart. */
final class AccountRun {
    private AccountRun() {
    }

    /** A password login through the app's own calls, as Activity_Login makes it. */
    static void login(String phone, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject reply = new JSONObject(NetDataLayer.http_login(phone, password,
                ApplicationApp.pushManager.getBoardCastId(), true));
        // checkData returning 0 is taken as success; the message carries the whole reply, so a
        // failed login shows what the server answered.
        assertEquals("login " + reply, 0, CheckData.checkData(app, reply));
        // loginIn stores only the parsed data part of the reply; getUserInfData must then report
        // true, or later steps would run as a logged-out user.
        UserHelper.loginIn(app, new JSONObject(CheckData.parseData(reply)));
        assertTrue(UserHelper.getUserInfData(app));
    }

    /** Starts the app from its launcher and opens the 我的 tab. */
    static Activity_Main startAtMyInfo() {
        // Permissions go in before the launcher runs, so the splash finds them already granted.
        AppRun.grantStorage();
        Activity_Main main = AppRun.startMain().get();
        main.findViewById(R.id.tab_my).performClick();
        // The tab switch goes through the main looper, so the fragment may not exist yet and
        // myInfo can return null; the wait ends once it is attached and resumed, or after 5 s. Its
        // result is not asserted, so a tab that never opens fails later in the caller.
        AppRun.idleUntil(() -> myInfo(main) != null && myInfo(main).isResumed(), 5000);
        // Drains the recorded start intents, so that a later getNextStartedActivity or nextStarted
        // sees only screens opened after this point; the call itself removes each intent, which is
        // why the body is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started on the way
        }
        return main;
    }

    /** The app as a new process finds it: statics from its settings, then the launcher again. */
    static Activity_Main restart() {
        // Order matters: newProcess clears statics and joins leftover threads, onCreate then loads
        // statics again, and ipAdd is set last so that whatever onCreate left there is replaced by
        // the replacement server's address.
        AppRun.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        ApplicationApp.ipAdd = "127.0.0.1:" + ReplacementServer.configuredPort();
        return startAtMyInfo();
    }

    static Fragment_MyInfo myInfo(Activity_Main main) {
        // Returns the first Fragment_MyInfo the support manager holds, or null when it holds none.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_MyInfo) {
                return (Fragment_MyInfo) f;
            }
        }
        return null;
    }

    static View tab(Activity_Main main) {
        // Throws a NullPointerException when no Fragment_MyInfo is attached, since myInfo then
        // returns null.
        return myInfo(main).getView();
    }

    static String text(Activity a, int id) {
        // A missing id or a view that is not a TextView fails with an exception rather than
        // returning a value.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean toastShows(String toast, long ms) {
        // Only the most recent toast counts, so a later toast with other text hides an earlier
        // match.
        return AppRun.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), ms);
    }

    /** Taps a view and waits until the expected toast shows. */
    static void tapForToast(View view, String toast, long ms) {
        // The reset comes first, so a toast with the same text from an earlier step cannot satisfy
        // the wait.
        ShadowToast.reset();
        view.performClick();
        assertTrue("toast " + toast + " (latest: " + ShadowToast.getTextOfLatestToast() + ")", toastShows(toast, ms));
    }

    static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test instead of returning null, so callers can chain calls on the result.
        assertNotNull("no dialog", d);
        return d;
    }

    static String dialogText() {
        // Reads R.id.dialogcontent from the decor view of the latest dialog; it throws when that
        // dialog has no such TextView.
        return text(latestDialog().getWindow().getDecorView(), R.id.dialogcontent);
    }

    static void tapDialog(int button) {
        latestDialog().findViewById(button).performClick();
    }

    /** Taps the row of the latest list dialog that reads text. */
    static void chooseInDialog(String text) {
        // Depth-first search of the dialog's views for a TextView whose text is exactly equal; the
        // first match wins.
        TextView row = AppRun.findText(latestDialog().getWindow().getDecorView(), text);
        assertNotNull("no row " + text, row);
        row.performClick();
    }

    /** Types a code into a VerificationCodeInput, one digit a box. */
    static void typeCode(ViewGroup input, String code) {
        // Child i gets character i; for example "123" puts "1", "2" and "3" into boxes 0, 1 and 2.
        // The input needs at least code.length() children, each an EditText.
        for (int i = 0; i < code.length(); i++) {
            ((EditText) input.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }
}

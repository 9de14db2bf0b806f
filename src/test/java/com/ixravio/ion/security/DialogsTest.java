/*
 * Exercises the DialogController of a Robolectric-built IonActivity and the IonSessionHelper
 * session calls. The first test shows progress, error, Volley-error, session-reset, toast,
 * full-screen and modal dialogs in turn, pressing buttons and idling the main looper so click and
 * dismiss callbacks run. It also checks that a global listener saw show and dismiss for each
 * dialog type and that Checkpoint log entries were written. The second test signs in through the
 * FlowTestBase helpers, checks the session, then deletes it and confirms through the cookie store
 * and the server that it ended.
 */
package com.ixravio.ion.security;

import static com.ixravio.ion.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The dialog controller of an activity and the session helper.
 */
public class DialogsTest extends FlowTestBase {

    /**
     * Reads the body text of a platform-styled dialog from the standard message view.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dialogsShowHideAndNotifyTheGlobalListeners() {
        IonActivity activity = Robolectric.buildActivity(IonActivity.class).setup().get();
        DialogController dialogs = activity.getDialogs();
        List<String> events = new ArrayList<>();
        DialogController.OnDialogListener listener = new DialogController.OnDialogListener() {
            @Override
            public void onShow(int dialogType, DialogInterface dialog) {
                events.add("show " + dialogType);
            }

            @Override
            public void onDismiss(int dialogType, DialogInterface dialog) {
                events.add("dismiss " + dialogType);
            }
        };
        // The listener is registered globally, so it must be removed at the end or it would
        // receive events from later tests.
        DialogController.addGlobalDialogListener(listener);

        Dialog progress = dialogs.showProgressDialog();
        // Asking again while the progress dialog is up returns the same instance rather than
        // stacking a second one.
        assertSame(progress, dialogs.showProgressDialog());
        dialogs.hideProgressDialog();
        assertFalse(progress.isShowing());

        List<Integer> clicks = new ArrayList<>();
        AlertDialog error = dialogs.showError("Title", "Body", "OK", (d, which) -> clicks.add(which));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Button clicks reach their listeners through the main looper, so it is idled before
        // checking the recorded clicks.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);

        // The third argument handles the positive button, as the click recording 100 shows, while
        // the negative button is labelled for logging out.
        AlertDialog server = dialogs.showVolleyErrorWithLogoutOption(
                new ServerError(new NetworkResponse(500, new byte[0], false, 0, new ArrayList<>())),
                (d, which) -> clicks.add(-100), (d, which) -> clicks.add(100));
        assertEquals("Security could not complete the request because of a server error.",
                ((TextView) server.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Log out", server.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        server.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(clicks.contains(100));
        // Without an activity there is nothing to attach a dialog to, so null is returned instead.
        assertNull("no activity, no dialog", new DialogController(null).showCommunicationError((d, which) -> clicks.add(1)));

        AlertDialog offline = dialogs.showVolleyError(new NoConnectionError(), (d, which) -> clicks.add(-1), null);
        assertEquals("The server could not be reached. Check the network connection and try again.", message(offline));
        // A connection failure also shows a toast with a custom view whose text reads "Not
        // connected".
        assertEquals("Not connected", ((TextView) ShadowToast.getLatestToast().getView().findViewById(
                com.ixravio.android.ion.R.id.textNotConnected)).getText().toString());
        offline.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue("cancelling is the negative button", clicks.contains(-1));

        AlertDialog reset = dialogs.showSessionReset(null);
        assertEquals("Your session is no longer valid. You will be logged out.", message(reset));
        // hideErrorDialogs dismisses the session-reset dialog even though no button was pressed.
        dialogs.hideErrorDialogs();
        assertFalse(reset.isShowing());

        dialogs.showAcknowledgment("Saved", "Synced");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Only "Saved" is the latest toast until the looper advances two seconds, after which
        // "Synced" appears.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Synced", ShadowToast.getTextOfLatestToast());

        Dialog fullScreen = dialogs.showFullScreenDialog(new View(activity));
        assertTrue(fullScreen.isShowing());
        Dialog modal = dialogs.showAsModal(new View(activity));
        assertTrue(modal.isShowing());
        // cleanup dismisses the full-screen dialog; idling afterwards lets the dismiss callbacks
        // reach the listener before it is removed.
        dialogs.cleanup();
        assertFalse(fullScreen.isShowing());
        ShadowLooper.idleMainLooper();
        DialogController.removeGlobalDialogListener(listener);

        // containsAll ignores order, so this checks that every pair occurred, not the sequence.
        assertTrue(events.containsAll(List.of("show 1", "dismiss 1", "show 0", "dismiss 0", "show 2", "dismiss 2")));
        List<String> checkpoints = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Checkpoint")) {
            checkpoints.add(item.msg);
        }
        // Checkpoint entries are read from the log under that tag; the alert entry includes the
        // dialog title.
        assertTrue(checkpoints.containsAll(List.of("PROGRESS_DIALOG_SHOW", "PROGRESS_DIALOG_DISMISS", "ALERT_VIEW_SHOW: Title",
                "FULLSCREEN_DIALOG_SHOW")));
    }

    @Test
    public void sessionHelperChecksAndDeletesTheSession() throws Exception {
        signIn("general", "alice");
        IonActivity activity = Robolectric.buildActivity(IonActivity.class).setup().get();
        List<SessionCheckHandler.Status> statuses = new ArrayList<>();
        // Returning false from onFailure leaves failure handling to the helper; the test only
        // expects a success callback.
        IonSessionHelper.checkSession(activity, new SessionCheckHandler() {
            @Override
            public void onSuccess(Status status) {
                statuses.add(status);
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
        await(() -> !statuses.isEmpty());
        assertEquals(SessionCheckHandler.Status.unlocked, statuses.get(0));

        String sessionId = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        java.net.CookieStore cookies = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
        // The session counts as present while the cookie store holds an IONSESSION cookie for the
        // base URL.
        java.util.function.BooleanSupplier hasSessionCookie = () -> cookies.get(URI.create(BASE_URL)).stream()
                .anyMatch(cookie -> cookie.getName().equals("IONSESSION"));
        assertTrue(hasSessionCookie.getAsBoolean());
        IonSessionHelper.deleteSession(BASE_URL + "api/v2/authn/session", null);
        // Deletion is asynchronous, so the test polls until the cookie is gone before asking the
        // server about the old session id.
        await(() -> !hasSessionCookie.getAsBoolean());
        assertTrue(call("GET", "api/v2/authn/session", sessionId).contains("logged_off"));
    }
}

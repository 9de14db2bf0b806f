/*
 * Starts IonAuthnActivity against the base class's test server and checks where each session-check
 * outcome sends the app. An unlocked session stays LOGGED_IN. A locked session, or a failed check
 * during maintenance, opens the lock interstitial with PIN_REQUIRED. An ended or deauthorized
 * session opens the session end screen. Outcomes are read from the app's authn state and from the
 * started intents, which are consumed in order through nextStarted. Each start therefore clears
 * the earlier intents first.
 */
package com.ixravio.ion.security;

import static com.ixravio.ion.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each start of an authentication-aware activity checks the session with the server.
 */
public class SessionEnforcementTest extends FlowTestBase {

    /**
     * Clears the started intents so that nextStarted returns only what this start launched; setup
     * runs the activity through create, start and resume.
     */
    private IonAuthnActivity start() {
        clearStarted();
        return Robolectric.buildActivity(IonAuthnActivity.class).setup().get();
    }

    /**
     * Reads the id from the in-memory authn response; the server calls below address the session
     * by it.
     */
    private String sessionId() {
        return IonAuthnSessionUtils.getAuthnResponse().getSessionId();
    }

    @Test
    public void unlockedStaysLoggedInAndLockedAsksForTheUnlock() throws Exception {
        signIn("general", "alice");
        IonAuthnActivity activity = start();
        // The session check runs asynchronously, and the closing of its progress dialog marks its
        // end.
        await(() -> !activity.getDialogs().isProgressDialogShowing());
        assertTrue(activity.authenticated);
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        assertTrue(activity.getDialogs().fullScreenDialog == null);

        // Locks the session on the server, so the next start's check finds it locked.
        call("POST", "api/v2/authn/session/lock", sessionId());
        start();
        assertEquals(SSOLockInterstitialActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());
    }

    @Test
    public void anEndedSessionIsLoggedOut() throws Exception {
        signIn("general", "bob");
        // Deleting the server session makes the next start clear the stored response and drop the
        // state to NO_CERTIFICATE.
        call("DELETE", "api/v2/authn/session", sessionId());
        start();
        assertEquals(SSOSessionEndActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(IonAuthnSessionUtils.getAuthnResponse());
        assertEquals(AuthnState.NO_CERTIFICATE, app.getAuthnState());
    }

    /** The next start of the class or, for null, of a browser page, past the relaunches of earlier tests' ended screens. */
    private Intent nextStarted(Class<?> type) {
        // With a null type, intents that have a component are skipped until one without a
        // component turns up, such as a browser view. With a class, intents that have no
        // component, or a component of another class, are skipped. For example, asking for
        // SSOLoginActivity passes over a launcher intent.
        Intent intent = nextStarted();
        while (type == null ? intent.getComponent() != null : intent.getComponent() == null
                || !type.getName().equals(intent.getComponent().getClassName())) {
            intent = nextStarted();
        }
        return intent;
    }

    @Test
    public void afterA419TheSessionEndedScreenLogsInAgain() throws Exception {
        signIn("general", "alice");
        // The server deauthorizes the session, and the next check sees that response.
        server.deauthorize(sessionId());
        start();
        SSOSessionEndActivity ended = this.<SSOSessionEndActivity>launch(nextStarted(SSOSessionEndActivity.class)).get();
        ended.scheduler.shutdownNow(); // the user chooses Log in before the screen moves on by itself
        shadowOf(ended).clickMenuItem(R.id.menu_session_end_item_login);
        launch(nextStarted()); // the launcher, as are the stray relaunches
        launch(nextStarted(TenantManagementActivity.class));
        ActivityController<SSOLoginActivity> login = launch(nextStarted(SSOLoginActivity.class));
        // The base class's submit sends the credentials to the browser page's URL and returns the
        // redirect. The redirect reaches the login activity as a VIEW intent, the way a browser
        // would hand it back.
        Uri redirect = submit(nextStarted(null).getDataString(), "username=alice&password=alice-pass");
        login.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        await(() -> login.get().isFinishing());
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
    }

    @Test
    public void failedCheckNeedsTheUnlockAndAMaintenanceMessageShowsOnResume() throws Exception {
        signIn("general", "alice");
        // While maintenance is set, the session check fails, and a failed check is handled like a
        // lock.
        server.setMaintenance("Maintenance", "Back at noon.");
        IonAuthnActivity activity = start();
        assertEquals(SSOLockInterstitialActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());

        // After logout, the next started screen shows the maintenance text in a dialog. The stored
        // system message is then null, so the message is shown only once.
        app.getAuthenticationManager().logout(activity);
        launch(nextStarted());
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals("Back at noon.", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertNull(SystemMessage.systemMessage);
    }

    @Test
    public void theStartAfterAFailedCheckChecksAgain() throws Exception {
        signIn("general", "alice");
        server.setMaintenance("Maintenance", "Back at noon.");
        start();
        assertEquals(SSOLockInterstitialActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Clearing maintenance lets the second start check again instead of reusing the earlier
        // failure, and the state reaches LOGGED_IN.
        server.setMaintenance(null, null);
        start();
        await(() -> app.getAuthnState() == AuthnState.LOGGED_IN);
    }
}

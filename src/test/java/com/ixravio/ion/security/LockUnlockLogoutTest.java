/*
 * Drives the SDK's lock, unlock, logout and forced-logout flows end to end against the IonServer
 * started by FlowTestBase. Each test signs in through signedInActivity, which also stores the
 * AuthenticationManager in manager. The test then acts through manager and checks three things:
 * the activities started, via nextStarted; the SDK's AuthnState; and the session as the server
 * sees it, by calling api/v2/authn/session with the session id. Browser steps go through fetch and
 * submit, and redirects return to the waiting activity as ACTION_VIEW intents. Tests change the
 * server's behaviour by editing directory or by replacing the server.
 */
package com.ixravio.ion.security;

import static com.ixravio.ion.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelperImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Locking and unlocking the session, logging out and forcing a logout.
 */
public class LockUnlockLogoutTest extends FlowTestBase {
    /**
     * Set by signedInActivity; every test reads it only after signing in.
     */
    private AuthenticationManager manager;

    /**
     * Signs in, then builds and resumes IonAuthnActivity and waits until it is authenticated with
     * no progress dialog showing, so later calls start from a settled logged-in screen.
     */
    private IonAuthnActivity signedInActivity(String tenantId, String username) throws Exception {
        signIn(tenantId, username);
        manager = AuthenticationManager.Factory.get();
        IonAuthnActivity activity = Robolectric.buildActivity(IonAuthnActivity.class).setup().get();
        await(() -> activity.authenticated && !activity.getDialogs().isProgressDialogShowing());
        // Starts made during sign-in are dropped, so the next nextStarted returns what the test
        // itself caused.
        clearStarted();
        return activity;
    }

    /**
     * Returns the class name of the first activity started after the lock, which is the unlock
     * screen the SDK chose, once the state has become PIN_REQUIRED.
     */
    private String lockAndSeeTheUnlock(IonAuthnActivity activity) {
        manager.lockSession(activity);
        String unlock = nextStarted().getComponent().getClassName();
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());
        return unlock;
    }

    @Test
    public void lockedSessionUnlocksThroughTheChosenWay() throws Exception {
        IonAuthnActivity activity = signedInActivity("general", "alice");
        // With neither a PIN nor biometrics set up, locking starts SSOLockInterstitialActivity.
        manager.lockSession(activity);
        Intent interstitial = nextStarted();
        assertEquals(SSOLockInterstitialActivity.class.getName(), interstitial.getComponent().getClassName());
        ActivityController<SSOLockInterstitialActivity> lock = launch(interstitial);
        // The unlock button starts the tenant's reauth page, carrying the current session id in
        // the assize query parameter.
        lock.get().findViewById(R.id.lock_unlock_button).performClick();
        Intent reauthPage = nextStarted();
        assertEquals("/api/v2/authn/reauth/general", reauthPage.getData().getPath());
        assertEquals(IonAuthnSessionUtils.getAuthnResponse().getSessionId(), reauthPage.getData().getQueryParameter("assize"));
        // The page comes back with the signed-in username already filled in.
        assertTrue(fetch(reauthPage).contains("value=\"alice\""));
        Uri redirect = submit(reauthPage.getDataString(), "username=alice&password=alice-pass");
        // The form's redirect is delivered to the still-running interstitial through newIntent, as
        // a browser returning to it would; the interstitial then finishes and the state is
        // LOGGED_IN.
        lock.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        await(() -> lock.get().isFinishing());
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());

        // Once the user has a PIN, the same lock starts PinEntryActivity instead.
        IonAuthnSessionUtils.persistHasPin(app, true);
        assertEquals(PinEntryActivity.class.getName(), lockAndSeeTheUnlock(activity));

        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // With hardware able to authenticate and the user's biometric preference on, locking shows
        // a BiometricPrompt. reset() clears any earlier prompt, so the await sees only the new
        // one.
        BiometricUtils.setUserBiometricPreference(true);
        ShadowBiometricPrompt.reset();
        manager.lockSession(activity);
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A successful biometric result brings the state back to LOGGED_IN without any PIN entry.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await(() -> app.getAuthnState() == AuthnState.LOGGED_IN);

        // Sets the tenant's unlockRestrictionMode to sso_only and awaits a session check before
        // locking again; the next lock then picks the interstitial even though a PIN and
        // biometrics are set.
        directory.setProperty("tenant.general.unlockRestrictionMode", "sso_only");
        List<String> checked = new ArrayList<>();
        manager.checkSession(activity, new com.ixravio.ion.session.SessionCheckHandler() {
            @Override
            public void onSuccess(Status status) {
                checked.add(status.name());
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
        await(() -> !checked.isEmpty());
        assertEquals(SSOLockInterstitialActivity.class.getName(), lockAndSeeTheUnlock(activity));
    }

    @Test
    public void unlockSecretReauthenticationAndInactivity() throws Exception {
        IonAuthnActivity activity = signedInActivity("general", "bob");
        // Locks first, so that unlockSession has a locked session to act on; the outcome is
        // checked by asking the server for the session's status.
        lockAndSeeTheUnlock(activity);
        List<JSONObject> unlocked = new ArrayList<>();
        manager.unlockSession(activity, new CernResponseListenerImpl<CernResponse<JSONObject>>() {
            @Override
            public void onResponse(CernResponse<JSONObject> response) {
                unlocked.add(response.data);
            }
        });
        await(() -> !unlocked.isEmpty());
        assertTrue(call("GET", "api/v2/authn/session", IonAuthnSessionUtils.getAuthnResponse().getSessionId())
                .contains("\"status\":\"unlocked\""));

        // With a null second argument, the reauthentication starts for result with request code
        // 203 and REAUTHENTICATION_ACTION.
        manager.startReauthentication(activity, null);
        ShadowActivity.IntentForResult reauth = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, reauth.requestCode);
        assertEquals("com.ixravio.ion.security.REAUTHENTICATION_ACTION", reauth.intent.getAction());

        // isLoggedInWithInactivityCheck is true right after setLoggedIn and false once the clock
        // moves 16 minutes, and that second call also leaves the state at PIN_REQUIRED.
        IonAuthnHelper.setLoggedIn(true);
        assertTrue(manager.isLoggedInWithInactivityCheck());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        assertFalse(manager.isLoggedInWithInactivityCheck());
        assertEquals(AuthnState.PIN_REQUIRED, app.getAuthnState());

        // the unlock meets a server error, and the user chooses to log out
        answerWithAnErrorPage(500);
        manager.unlockSession(activity, new CernResponseListenerImpl<>());
        // The failure shows an AlertDialog. After its negative button is clicked and the looper
        // runs, the latest dialog must be the one SSOLogoutActionDialog holds.
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SSOLogoutActionDialog.getLogoutAlertDialog() == ShadowDialog.getLatestDialog());
    }

    @Test
    public void userLogoutConfirmsDeletesAndShowsTheSessionEndedScreen() throws Exception {
        IonAuthnActivity activity = signedInActivity("general", "alice");
        // A pre-logout hook that returns false vetoes the logout, so logout ends with the state
        // still LOGGED_IN.
        java.util.concurrent.Callable<Boolean> veto = () -> false;
        IonAuthnHelper.PRE_LOGOUT_HOOKS.add(veto);
        manager.logout(activity);
        await(() -> !com.ixravio.ion.session.IonSessionUtils.isLoggingOut());
        // PRE_LOGOUT_HOOKS is static, so the veto is removed at once; left in place, it would
        // block the logout tested below.
        IonAuthnHelper.PRE_LOGOUT_HOOKS.remove(veto);
        assertEquals("a vetoed logout", AuthnState.LOGGED_IN, app.getAuthnState());

        String sessionId = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        List<Intent> broadcasts = new ArrayList<>();
        // Registered for LOGOUT_ACTION without export; the broadcast it catches must carry the
        // tenant id, username and old session id.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SSOAuthnStateTracker.LOGOUT_ACTION), Context.RECEIVER_NOT_EXPORTED);
        List<String> hooks = new ArrayList<>();
        // This hook records that it ran, and because List.add returns true it lets the logout go
        // ahead.
        java.util.concurrent.Callable<Boolean> hook = () -> hooks.add("pre-logout");
        IonAuthnHelper.PRE_LOGOUT_HOOKS.add(hook);

        manager.userInitiatedLogout(activity);
        androidx.appcompat.app.AlertDialog confirm = SSOLogoutActionDialog.getLogoutAlertDialog();
        assertTrue(confirm.isShowing());
        ((SwitchCompat) confirm.findViewById(R.id.logout_remind_switch)).setChecked(false);
        // Turning off the remind switch is saved at once, before Continue is pressed.
        assertFalse(new PreferenceHelperImpl(app).remindForLogout());
        // Continue runs the hooks, ends the session on the server, clears the local authn response
        // and starts SSOSessionEndActivity flagged as user initiated.
        confirm.findViewById(R.id.logout_continue_button).performClick();

        Intent ended = nextStarted();
        IonAuthnHelper.PRE_LOGOUT_HOOKS.remove(hook);
        assertEquals(List.of("pre-logout"), hooks);
        assertTrue(ended.getBooleanExtra(SSOSessionEndActivity.USER_INITIATED_EXTRA, false));
        assertEquals(null, IonAuthnSessionUtils.getAuthnResponse());
        // The server now reports the old session as logged_off.
        assertTrue(call("GET", "api/v2/authn/session", sessionId).contains("logged_off"));
        await(() -> !broadcasts.isEmpty());
        assertEquals("general", broadcasts.get(0).getStringExtra(SSOAuthnStateTracker.EXTRA_TENANT_ID));
        assertEquals("alice", broadcasts.get(0).getStringExtra(SSOAuthnStateTracker.EXTRA_USERNAME));
        assertEquals(sessionId, broadcasts.get(0).getStringExtra(SSOAuthnStateTracker.EXTRA_SESSION_ID));

        SSOSessionEndActivity screen = this.<SSOSessionEndActivity>launch(ended).get();
        // The end screen names the tenant; its login menu item finishes the screen and starts the
        // app's launcher activity.
        assertEquals("Tenant general", ((TextView) screen.findViewById(R.id.logout_domain)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.menu_session_end_item_login);
        assertTrue(screen.isFinishing());
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                nextStarted().getComponent());
    }

    @Test
    public void followUpPageClientOnlyAndBackgroundLogouts() throws Exception {
        IonAuthnActivity activity = signedInActivity("ward", "bob");
        // For the ward tenant, logout starts the session-end screen and then SSOLogoutActivity,
        // whose launch opens a page that the server answers with a signed-out message.
        manager.logout(activity);

        assertEquals(SSOSessionEndActivity.class.getName(), nextStarted().getComponent().getClassName());
        Intent followUp = nextStarted();
        assertEquals(SSOLogoutActivity.class.getName(), followUp.getComponent().getClassName());
        launch(followUp);
        assertTrue(fetch(nextStarted()).contains("You are signed out."));

        activity = signedInActivity("general", "alice");
        String sessionId = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        // logoutClientOnly clears the local session and sets NO_CERTIFICATE, while the server
        // still reports the session as unlocked.
        manager.logoutClientOnly(activity);
        assertEquals(SSOSessionEndActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(AuthnState.NO_CERTIFICATE, app.getAuthnState());
        assertEquals(null, IonAuthnSessionUtils.getAuthnResponse());
        assertTrue(call("GET", "api/v2/authn/session", sessionId).contains("\"status\":\"unlocked\""));

        // For a background logout, a second package under the same uid is given an sso.json naming
        // another user, and a PACKAGE_ADDED broadcast for that package makes the app log out.
        signedInActivity("general", "alice");
        String sibling = "com.example.sibling";
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName(), sibling);
        // The sibling's files directory is derived by replacing this package name in the path with
        // the sibling's name.
        File siblingFiles = new File(app.getFilesDir().getAbsolutePath().replace(app.getPackageName(), sibling));
        siblingFiles.mkdirs();
        Files.write(new File(siblingFiles, "sso.json").toPath(),
                "{\"contactId\":\"c9\",\"tenantId\":\"general\",\"userName\":\"carol\"}".getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + sibling)));
        await(() -> IonAuthnApplication.backgroundLogoutOccurred);
        // The next IonAuthnActivity to start shows the session-end screen and resets
        // backgroundLogoutOccurred to false.
        Robolectric.buildActivity(IonAuthnActivity.class).setup();
        assertEquals(SSOSessionEndActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(IonAuthnApplication.backgroundLogoutOccurred);
    }

    @Test
    public void aBurstOf401sStartsOneReauthentication() throws Exception {
        IonAuthnActivity activity = signedInActivity("general", "alice");
        // A fresh server does not know the signed-in session, so both lock requests below are
        // refused.
        server.stop();
        server = new com.ixravio.ion.server.IonServer(directory, 8717).start(); // the server lost its sessions
        List<Object> finished = new ArrayList<>();
        // Records each finished request, so the test waits until both locks have completed before
        // looking at the starts.
        app.getQueue().addRequestFinishedListener(finished::add);
        manager.lockSession(activity);
        manager.lockSession(activity);
        await(() -> finished.size() == 2);
        // The two refusals lead to exactly one start: an interstitial with
        // REAUTHENTICATION_ACTION, with the state at REAUTH_REQUIRED and no second start queued.
        Intent reauth = nextStarted();
        assertEquals(SSOLockInterstitialActivity.class.getName(), reauth.getComponent().getClassName());
        assertEquals("com.ixravio.ion.security.REAUTHENTICATION_ACTION", reauth.getAction());
        assertEquals(AuthnState.REAUTH_REQUIRED, SSOAuthnStateTracker.getCurrentAuthnState());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forceLogoutEndsEverySessionOfTheApp() throws Exception {
        IonAuthnActivity activity = signedInActivity("general", "alice");
        String sessionId = IonAuthnSessionUtils.getAuthnResponse().getSessionId();
        // startForceLogout starts SSOForceLogoutActivity for result with
        // FORCE_LOGOUT_REQUEST_CODE.
        SSOLoginManager.startForceLogout(activity, BASE_URL);
        ShadowActivity.IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SSOLoginManager.FORCE_LOGOUT_REQUEST_CODE, start.requestCode);
        ActivityController<SSOForceLogoutActivity> force = launch(start.intent);
        // The first start after launch is skipped; the second is the abdicate page, and fetching
        // it ends the session on the server.
        nextStarted();
        Intent page = nextStarted();
        assertEquals("/api/v2/authn/session/abdicate", page.getData().getPath());
        fetch(page);
        assertTrue(call("GET", "api/v2/authn/session", sessionId).contains("terminated_session"));
        // After a pause and resume, the activity is finishing with FORCE_LOGOUT_RESULT_SUCCESS.
        force.pause().resume();
        assertTrue(force.get().isFinishing());
        assertEquals(SSOLoginManager.FORCE_LOGOUT_RESULT_SUCCESS, shadowOf(force.get()).getResultCode());
    }
}

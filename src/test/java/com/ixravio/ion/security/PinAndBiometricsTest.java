/*
 * Tests PIN creation, change and removal, PIN unlock and its failure paths, the PIN and biometric
 * wizards, and biometric unlock against the server from FlowTestBase. signedIn logs in and keeps a
 * resumed IonAuthnActivity in home, from which PinManager and AuthenticationManager start
 * PinEntryActivity. pinScreen launches that screen, and type enters digits and waits for the
 * answer. dialog and press then find the resulting alerts by title and click their buttons.
 * Assertions check screen titles and views, the SDK's user and state, and the session as the
 * server reports it.
 */
package com.ixravio.ion.security;

import static com.ixravio.ion.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelperImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Creating, changing, removing and unlocking with a PIN, the wizards and biometric unlock.
 */
public class PinAndBiometricsTest extends FlowTestBase {
    /**
     * Kept so the remove-PIN step can pause and resume the home screen around the settings screen.
     */
    private ActivityController<IonAuthnActivity> homeScreen;
    private IonAuthnActivity home;

    private void signedIn(String tenantId) throws Exception {
        signIn(tenantId, "alice");
        homeScreen = Robolectric.buildActivity(IonAuthnActivity.class).setup();
        home = homeScreen.get();
        // Waits until the home screen is authenticated and idle, then drops the starts made so
        // far.
        await(() -> home.authenticated && !home.getDialogs().isProgressDialogShowing());
        clearStarted();
    }

    /** Opens the PIN screen that the action started. */
    private PinEntryActivity pinScreen(Runnable action) throws Exception {
        // The action must start an activity; nextStarted returns the oldest start, which must be
        // PinEntryActivity.
        action.run();
        Intent intent = nextStarted();
        assertEquals(PinEntryActivity.class.getName(), intent.getComponent().getClassName());
        return this.<PinEntryActivity>launch(intent).get();
    }

    /** Types the digits and waits for the answer to the PIN. */
    private static void type(PinEntryActivity screen, String pin) {
        EditText field = screen.findViewById(R.id.pin_entry_field);
        // Digits are appended one at a time into the field, as typing would enter them.
        for (char digit : pin.toCharArray()) {
            field.append(String.valueOf(digit));
        }
        // Idling the looper for one second lets work that the screen posted with a delay run
        // before the wait for the progress dialog to close.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> !screen.getDialogs().isProgressDialogShowing());
    }

    private static String title(PinEntryActivity screen) {
        return screen.getSupportActionBar().getTitle().toString();
    }

    /** The showing alert with the title, waiting for it. */
    private static AlertDialog dialog(String title) {
        // A one-element array lets the lambda store the match; if several showing alerts share the
        // title, the last one in getShownDialogs wins.
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof AlertDialog && shown.isShowing() && title.equals(
                        ((TextView) shown.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString())) {
                    found[0] = (AlertDialog) shown;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void press(AlertDialog dialog, int button) {
        // The looper is idled so the click's handlers have run before the caller goes on.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void enableBiometrics() {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /**
     * The PIN is typed twice, to enter and then to confirm it, and the created alert is dismissed.
     */
    private void createPin(String pin) throws Exception {
        PinEntryActivity create = pinScreen(() -> PinManager.Factory.get().startCreatePin(home));
        type(create, pin);
        type(create, pin);
        press(dialog("PIN created"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(create.isFinishing());
    }

    @Test
    public void createChangeAndRemoveThePin() throws Exception {
        signedIn("general");
        PinEntryActivity create = pinScreen(() -> PinManager.Factory.get().startCreatePin(home));
        assertEquals("Create a PIN", title(create));
        assertEquals("Alice Moreno", ((TextView) create.findViewById(R.id.pin_name_display)).getText().toString());
        // After a confirmation that does not match, the next PIN is typed twice again as a new
        // entry and its confirmation.
        type(create, "2580");
        assertEquals("Confirm your PIN", title(create));
        type(create, "2581");
        assertEquals("The PINs do not match. Try again.", ((TextView) create.findViewById(R.id.pin_error_message_area)).getText().toString());
        // 1234 is confirmed correctly but still refused with the too-simple alert.
        type(create, "1234");
        type(create, "1234");
        press(dialog("PIN too simple"), DialogInterface.BUTTON_NEUTRAL);
        type(create, "2580");
        type(create, "2580");
        press(dialog("PIN created"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(IonAuthnSessionUtils.getUser().hasPin());
        assertTrue(create.isFinishing());

        PinEntryActivity change = pinScreen(() -> PinManager.Factory.get().startChangePin(home));
        assertEquals("Enter your current PIN", title(change));
        // The current PIN is checked before the title moves on to the new-PIN step, so the test
        // waits for the title.
        type(change, "2580");
        await(() -> "Enter a new PIN".equals(title(change)));
        type(change, "3690");
        assertEquals("Confirm your new PIN", title(change));
        type(change, "3690");
        press(dialog("PIN changed"), DialogInterface.BUTTON_NEUTRAL);

        // Remove PIN closes the settings screen; the confirmation shows on the screen the user comes back to
        homeScreen.pause();
        ActivityController<SecuritySettingsActivity> settings = launch(new Intent(app, SecuritySettingsActivity.class));
        settings.get().findViewById(R.id.btn_remove_pin).performClick();
        ShadowLooper.idleMainLooper();
        settings.pause();
        homeScreen.resume();
        settings.stop().destroy();
        // Confirming removes the PIN locally, and the server then reports userHasPin as false.
        press(dialog("Remove PIN"), DialogInterface.BUTTON_POSITIVE);
        await(() -> !IonAuthnSessionUtils.getUser().hasPin());
        assertTrue(call("GET", "api/v2/authn/session", IonAuthnSessionUtils.getAuthnResponse().getSessionId()).contains("\"userHasPin\":false"));

        // a user without a PIN who asks to change it is sent to create one
        PinEntryActivity noPin = pinScreen(() -> PinManager.Factory.get().startChangePin(home));
        // startChangePin still opens PinEntryActivity, which finishes and starts a second one that
        // shows the create flow.
        Intent restarted = nextStarted();
        assertTrue(noPin.isFinishing());
        assertEquals("Create a PIN", title(this.<PinEntryActivity>launch(restarted).get()));
    }

    @Test
    public void unlockWithThePinAndItsFailures() throws Exception {
        signedIn("general");
        createPin("2580");
        // With telephony declared, pressing the emergency call button sends
        // UNLOCK_EMERGENCY_BYPASS_ACTION as the first broadcast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AuthenticationManager manager = AuthenticationManager.Factory.get();

        PinEntryActivity unlock = pinScreen(() -> manager.lockSession(home));
        assertEquals("Enter your PIN", title(unlock));
        unlock.findViewById(R.id.emergency_call_pin_button).performClick();
        assertEquals(IonAuthnHelper.UNLOCK_EMERGENCY_BYPASS_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A wrong PIN shows the error area; the right one finishes the screen and restores
        // LOGGED_IN.
        type(unlock, "1111");
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.pin_error_message_area).getVisibility());
        type(unlock, "2580");
        await(unlock::isFinishing);
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());

        // With pinMaxAgeMinutes set to 0, the correct PIN gets the sign-in-required alert,
        // followed by the interstitial.
        directory.setProperty("pinMaxAgeMinutes", "0");
        unlock = pinScreen(() -> manager.lockSession(home));
        type(unlock, "2580");
        press(dialog("Sign in required"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(SSOLockInterstitialActivity.class.getName(), nextStarted().getComponent().getClassName());

        // No lock call comes before these direct unlocks, so the state is set to PIN_REQUIRED by
        // hand each time.
        SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.PIN_REQUIRED);
        unlock = pinScreen(() -> PinManager.Factory.get().startPinUnlock(home));
        // Five wrong entries bring the too-many-attempts alert and then the interstitial.
        for (int attempt = 0; attempt < 5; attempt++) {
            type(unlock, "0000");
        }
        press(dialog("Too many attempts"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(SSOLockInterstitialActivity.class.getName(), nextStarted().getComponent().getClassName());

        SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.PIN_REQUIRED);
        unlock = pinScreen(() -> PinManager.Factory.get().startPinUnlock(home));
        // After that even the right PIN is not accepted: the user is marked as over the attempt
        // limit, and the interstitial starts again.
        type(unlock, "2580");
        await(() -> IonAuthnSessionUtils.getUser().hasExceededMaxAttempts());
        assertEquals(SSOLockInterstitialActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(PinManager.Factory.get().currentUserHasExceededMaxAttempts());

        // The logout menu item asks for confirmation, naming the signed-in username.
        shadowOf(unlock).clickMenuItem(R.id.pin_menu_logout);
        assertEquals("Log out alice?", ((TextView) dialog("Log out").findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anErrorPageAnsweringTheUnlockShowsTheIncorrectPin() throws Exception {
        signedIn("general");
        createPin("2580");
        PinEntryActivity unlock = pinScreen(() -> AuthenticationManager.Factory.get().lockSession(home));
        // The server is swapped after the screen opens, so the PIN check meets a 404 HTML page,
        // which the screen shows as a wrong PIN.
        answerWithAnErrorPage(404);
        type(unlock, "2580");
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.pin_error_message_area).getVisibility());
    }

    @Test
    public void wizardsAndBiometricUnlock() throws Exception {
        signedIn("general");
        // The activity is only created, so showPinWizard can be set before start and resume run.
        ActivityController<IonAuthnActivity> wizardHost = Robolectric.buildActivity(IonAuthnActivity.class).create();
        wizardHost.get().showPinWizard = true;
        wizardHost.start().resume();
        // Declining the PIN wizard turns off the PIN reminder.
        press(dialog("Create a PIN"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new PreferenceHelperImpl(app).remindForPin());

        enableBiometrics();
        home.getDialogs().hideErrorDialogs();
        createPin("2580");
        // With biometrics available, creating a PIN leads to the biometrics alert; accepting it
        // sets the preference and stops its reminder.
        press(dialog("Unlock with biometrics"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(BiometricUtils.userBiometricPreference());
        assertFalse(BiometricUtils.remindForBiometric());

        ShadowBiometricPrompt.reset();
        AuthenticationManager.Factory.get().lockSession(home);
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A lockout error from the prompt falls back to PinEntryActivity, and
        // setTooManyAttempts(false) clears the lockout flag before the next unlock.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out");
        assertEquals(PinEntryActivity.class.getName(), nextStarted().getComponent().getClassName());
        BiometricUtils.setTooManyAttempts(false);

        PinEntryActivity unlock = pinScreen(() -> PinManager.Factory.get().startPinUnlock(home));
        View useBiometrics = unlock.findViewById(R.id.use_biometrics_button);
        assertEquals(View.VISIBLE, useBiometrics.getVisibility());
        ShadowBiometricPrompt.reset();
        // The use-biometrics button closes the PIN screen and shows the prompt; success unlocks
        // the session on the server.
        useBiometrics.performClick();
        assertTrue(unlock.isFinishing());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await(() -> app.getAuthnState() == AuthnState.LOGGED_IN);
        assertTrue(call("GET", "api/v2/authn/session", IonAuthnSessionUtils.getAuthnResponse().getSessionId()).contains("\"status\":\"unlocked\""));
    }

    @Test
    public void noBiometricWizardAfterAPinInASharedTenant() throws Exception {
        signedIn("ward");
        // The tenant is marked shared after sign-in, so no biometrics alert may be showing once
        // the PIN is created.
        IonAuthnSessionUtils.getTenant().shared = true;
        enableBiometrics();
        home.getDialogs().hideErrorDialogs();
        createPin("2580");
        ShadowLooper.idleMainLooper();
        // Every shown dialog is checked, and any that is still showing with a title containing
        // biometrics fails the test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing() && shown.findViewById(androidx.appcompat.R.id.alertTitle) != null
                    && ((TextView) shown.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().contains("biometrics"));
        }
    }
}

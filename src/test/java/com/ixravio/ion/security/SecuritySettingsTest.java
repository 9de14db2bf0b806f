/*
 * Drives the security settings screen under Robolectric. Each check signs in, sets the stored PIN
 * state, the app's debuggable flag or the session features, then opens a fresh activity and reads
 * its visible text rows and the biometric switch. The first test moves from no PIN, through a PIN
 * created on the server and stored locally, to a PIN service marked down. The second checks a
 * sign-in whose biometric rows stay invisible. Expected lists follow the layout's child order, so
 * reordering the layout changes them.
 */
package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinEntryActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The security settings screen follows the user's PIN state and the device's biometrics.
 */
public class SecuritySettingsTest extends FlowTestBase {

    /**
     * The base class's launch starts the activity; each call opens a new screen that reflects the
     * state set just before it.
     */
    private SecuritySettingsActivity open() throws Exception {
        return this.<SecuritySettingsActivity>launch(new Intent(app, SecuritySettingsActivity.class)).get();
    }

    /**
     * Collects, in child order, the text of every visible TextView child of the settings list.
     * Children that are GONE or INVISIBLE are skipped, so the result shows only what the screen
     * currently displays.
     */
    private static List<String> rows(SecuritySettingsActivity settings) {
        LinearLayout list = settings.findViewById(R.id.vw_security_settings);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView && list.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void rowsFollowThePinStateAndTheBuild() throws Exception {
        signIn("general", "alice");
        // The debuggable flag is set before opening, and the expected rows then include the PIN
        // wizard. With the flag cleared further down, that row is gone from the expected list.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SecuritySettingsActivity settings = open();
        assertEquals(List.of("Create PIN", "Launch the PIN wizard", "Biometrics",
                "Biometric unlock needs a PIN and biometrics enrolled on this device."), rows(settings));
        SwitchCompat biometricSwitch = settings.findViewById(R.id.biometric_unlock_switch);
        // With no PIN the switch is disabled, and the hint row explains that a PIN is required.
        assertFalse("no PIN yet", biometricSwitch.isEnabled());
        settings.findViewById(R.id.btn_pin_wizard).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Create PIN finishes the settings screen. clearStarted then drops the intents recorded so
        // far, so a later nextStarted sees only newer ones.
        settings.findViewById(R.id.btn_create_pin).performClick();
        assertTrue(settings.isFinishing());
        clearStarted();

        // The PIN is created through the API client, and the test waits for the listener's
        // onRequestFinished. The list acts as the signal between the request thread and the test.
        List<String> created = new ArrayList<>();
        com.ixravio.ion.apiclient.pin.PinApiClient.createPin("2580",
                new com.ixravio.ion.request.CernResponseListenerImpl<com.ixravio.ion.request.CernResponse<String>>() {
                    @Override
                    public void onRequestFinished() {
                        created.add("done");
                    }
                }, this);
        com.ixravio.ion.TestSupport.await(() -> !created.isEmpty());
        // The server-side PIN alone does not change the screen; the local has-PIN flag must also
        // be persisted before reopening.
        IonAuthnSessionUtils.persistHasPin(app, true);
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        settings = open();
        // With a PIN and a non-debuggable build, the rows become Change PIN and Remove PIN, and
        // the hint text is empty.
        assertEquals(List.of("Change PIN", "Remove PIN", "Biometrics", ""), rows(settings));
        biometricSwitch = settings.findViewById(R.id.biometric_unlock_switch);
        assertTrue(biometricSwitch.isEnabled());
        // Checking the switch stores the biometric preference and turns off the biometric
        // reminder.
        biometricSwitch.setChecked(true);
        assertTrue(BiometricUtils.userBiometricPreference());
        assertFalse(BiometricUtils.remindForBiometric());
        settings.findViewById(R.id.btn_change_pin).performClick();
        assertEquals(PinEntryActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The service is marked down both in the directory and in the persisted user flag. The PIN
        // rows then collapse into a single message.
        directory.setProperty("tenant.general.pinServiceDown", "true");
        IonAuthnSessionUtils.persistPinServiceDown(app, true);
        assertEquals(List.of("The PIN service is unavailable", "Biometrics", ""), rows(open()));

        // a session without its user leaves the screen as laid out
        IonAuthnSessionUtils.setAuthnResponse(app, new com.google.gson.Gson().fromJson(
                "{\"features\":[\"authn/android/enable_biometric_unlock\"]}", com.ixravio.ion.session.SSOAuthnResponse.class));
        // The response holds only the feature list, and the switch still comes out enabled.
        assertTrue(open().findViewById(R.id.biometric_unlock_switch).isEnabled());
    }

    @Test
    public void biometricRowsAreHiddenWithoutTheFeature() throws Exception {
        signIn("ward", "bob");
        SecuritySettingsActivity settings = open();
        // The rows are INVISIBLE rather than GONE, so they keep their place in the layout.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.biometric_unlock_switch_setting).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.biometrics_text_view).getVisibility());
    }
}

/*
 * Builds a screen where the signed-in user manages their PIN and biometric unlock. onCreate reads
 * the user from the current authentication response and keeps only the PIN rows that fit their
 * state: service down, no PIN, or PIN set. It wires each kept row to a PinManager flow and shows
 * the PIN wizard row only in debug builds. When the biometric feature flag is on, it sets up the
 * unlock switch, and onResume checks that switch again on each return. The remove helpers detach a
 * row and its footer from securitySettingsView, so they need that field set first.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * This activity is responsible for providing the options for users to modify
 * settings around the security of their session.
 * <p>
 * Examples include allowing the user to set a biometric preference for logging in.
 * </p>
 */
public class SecuritySettingsActivity extends IonAuthnActivity {
	private static final String TAG = "SecuritySettingsActivity";

	/**
	 * Assigned only when onCreate reaches the biometric section with the feature flag on; onResume
	 * treats null as "not set up".
	 */
	private SwitchCompat biometricSwitch;
	/**
	 * Container that the PIN rows and footers are removed from; every remove helper depends on it
	 * being non-null.
	 */
	private LinearLayout securitySettingsView;
	private View createPINButton;
	private View changePINButton;
	private View removePINButton;

	/**
	 * The PIN branch runs at most one of four cases, checked in order: service down, then no PIN,
	 * then has PIN, else no user. The no-user case returns before the debug and biometric
	 * sections, leaving biometricSwitch null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manage_security_settings);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setTitle(R.string.security_settings_title);
			supportActionBar.setIcon(android.R.color.transparent);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}

		securitySettingsView = findViewById(R.id.vw_security_settings);
		createPINButton = findViewById(R.id.btn_create_pin);
		changePINButton = findViewById(R.id.btn_change_pin);
		removePINButton = findViewById(R.id.btn_remove_pin);
		View launchPinWizardButton = findViewById(R.id.btn_pin_wizard);
		// Without the container nothing can be removed or configured, so setup stops here and the
		// biometric section is never reached.
		if (securitySettingsView == null) {
			return;
		}

		if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null &&
				IonAuthnSessionUtils.getAuthnResponse().getUser().isPinServiceDown()) {
			//if they are in this case, the pin service is not available - all attempts to process pins will fail
			Logger.d(TAG, "PIN service unknown, removing create/change/remove PIN buttons");
			// Each remove helper takes out both a row and its footer. A down service keeps only
			// the service-unavailable row and footer.
			removeChangePIN();
			removeRemovePIN();
			removeCreatePIN();
		} else if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null &&
				!IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
			Logger.d(TAG, "User has no PIN, removing change/remove PIN buttons");
			removeChangePIN();
			removeRemovePIN();
			removePINServiceUnavailable();

			//if this is null then there is no create PIN button to configure
			if (createPINButton != null) {
				// The flow starts on the current base activity rather than this one, and this
				// screen then finishes, so the flow opens without this screen beneath it.
				createPINButton.setOnClickListener(v -> {
					PinManager.Factory.get().startCreatePin(IonActivity.getCurrentIONBaseActivity());
					finish();
				});
			}
		} else if (IonAuthnSessionUtils.getAuthnResponse() != null && IonAuthnSessionUtils.getAuthnResponse().getUser() != null &&
				IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
			Logger.d(TAG, "User has  PIN, removing create PIN button");
			removeCreatePIN();
			removePINServiceUnavailable();

			//if either of these is null there is no button to set for them so just skip
			if (changePINButton != null) {
				changePINButton.setOnClickListener(v -> {
					PinManager.Factory.get().startChangePin(IonActivity.getCurrentIONBaseActivity());
					finish();
				});
			}
			if (removePINButton != null) {
				removePINButton.setOnClickListener(v -> {
					PinManager.Factory.get().startDeletePin(IonActivity.getCurrentIONBaseActivity());
					finish();
				});
			}
		} else {
			Logger.e(TAG, "Authn response or user null - authnResponse: " + IonAuthnSessionUtils.getAuthnResponse());
			return;
		}

		// In release builds the wizard row is removed. In debug builds it only acts when the user
		// has no PIN, turning the PIN reminder on before starting the wizard.
		if(!IonApplication.getInstance().isDebugBuild()) {
			securitySettingsView.removeView(launchPinWizardButton);
		}
		else if(launchPinWizardButton != null){
			launchPinWizardButton.setOnClickListener(v -> {
				PreferenceHelperImpl preferenceHelper = new PreferenceHelperImpl(getApplicationContext());
				if(IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
					Toast.makeText(SecuritySettingsActivity.this, "Remove PIN to launch pin wizard", Toast.LENGTH_LONG).show();
				}
				else {
					preferenceHelper.setRemindForPin(true);
					PinManager.Factory.get().startPinWizard(SecuritySettingsActivity.this);
				}
			});
		}

		if (IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock")) {
			biometricSwitch = findViewById(R.id.biometric_unlock_switch);

			// Disable the biometric switch if the device can't support it
			if (!BiometricUtils.deviceHasBiometricAbility(getApplicationContext()) || !BiometricUtils.hasBiometricsEnrolled(getApplicationContext())) {
				biometricSwitch.setEnabled(false);
				TextView biometricUnableMessage = findViewById(R.id.biometric_unable_message);
				biometricUnableMessage.setText(getString(R.string.biometric_device_cannot_support_message));
			} else {
				biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
					BiometricUtils.setUserBiometricPreference(isChecked);
					BiometricUtils.setRemindForBiometric(false);
				});
				// The listener is attached before the saved preference is applied. If the stored
				// value differs from the switch's current state, this call runs the listener,
				// which writes the preference back and turns the biometric reminder off.
				biometricSwitch.setChecked(BiometricUtils.userBiometricPreference());
			}
		} else {
			findViewById(R.id.biometrics_text_view).setVisibility(View.INVISIBLE);
			findViewById(R.id.biometric_unlock_switch_setting).setVisibility(View.INVISIBLE);
			findViewById(R.id.biometrics_section_footer).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks on every resume because enrolment or the PIN may have changed while away; this
		// overrides the state set in onCreate. The switch is set up only when onCreate got that far.
		if (biometricSwitch != null && IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock")) {
			TextView biometricUnableMessage = findViewById(R.id.biometric_unable_message);

			// Because && binds before ||, a null user does not disable the switch on its own. Only
			// a user known to lack a PIN, missing enrolment, or missing hardware disables it.
			User user = IonAuthnSessionUtils.getUser();

			// Biometric unlock is unavailable without a PIN or without device support
			if (user != null && !user.hasPin() || !BiometricUtils.hasBiometricsEnrolled(this) || !BiometricUtils.deviceHasBiometricAbility(this)) {
				biometricSwitch.setChecked(false);
				biometricSwitch.setEnabled(false);
				biometricUnableMessage.setText(getString(R.string.biometric_device_cannot_support_message));
			} else {
				biometricSwitch.setEnabled(true);
				biometricUnableMessage.setText("");

				// The listener is attached again before setChecked here too, so restoring the
				// stored value can trigger the same write-back as in onCreate.
				biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
					BiometricUtils.setUserBiometricPreference(isChecked);
					BiometricUtils.setRemindForBiometric(false);
				});
				biometricSwitch.setChecked(BiometricUtils.userBiometricPreference());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow, enabled in onCreate, behaves like the back button instead of
		// navigating to a parent screen.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The footer is looked up by id each time, but the button comes from the field captured in
	 * onCreate.
	 */
	private void removeCreatePIN() {
		View createPINFooter = findViewById(R.id.vw_create_pin_footer);
		securitySettingsView.removeView(createPINButton);
		securitySettingsView.removeView(createPINFooter);
	}

	private void removeChangePIN() {
		View changePINFooter = findViewById(R.id.vw_change_pin_footer);
		securitySettingsView.removeView(changePINButton);
		securitySettingsView.removeView(changePINFooter);
	}

	private void removeRemovePIN() {
		View removePINFooter = findViewById(R.id.vw_remove_pin_footer);
		securitySettingsView.removeView(removePINButton);
		securitySettingsView.removeView(removePINFooter);
	}

	/**
	 * This service-unavailable row is the one removed whenever the PIN service is reachable, in
	 * both the no-PIN and has-PIN cases.
	 */
	private void removePINServiceUnavailable() {
		View pinServiceUnavailableFooter = findViewById(R.id.vw_pin_service_unavailable_footer);
		View pinServiceUnavailableButton = findViewById(R.id.btn_pin_service_unavailable);
		securitySettingsView.removeView(pinServiceUnavailableButton);
		securitySettingsView.removeView(pinServiceUnavailableFooter);
	}
}

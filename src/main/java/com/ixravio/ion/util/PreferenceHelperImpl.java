/*
 * Stores app preferences in the default SharedPreferences: the time of the last version check,
 * plus per-user flags for PIN, biometric and logout reminders and for biometric login. Each
 * per-user key joins this class name, the session's tenant ID and username, and a suffix, so each
 * tenant and user pair has its own flags. When the tenant or username is missing, the key helpers
 * log an error and return null, and that null is then used as the key. Writes use apply, which
 * saves in the background, and clear empties the whole default preferences file.
 */
package com.ixravio.ion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Helper functions for getting SharePreferences saved by the SDK.
 */
public final class PreferenceHelperImpl implements PreferenceHelper {
    private static final String TAG = PreferenceHelperImpl.class.getSimpleName();

    /**
     * Key used to save the last time the version check was run
     */
    private static final String LAST_VERSION_CHECK_KEY = PreferenceHelperImpl.class.getName() + ".LAST_VERSION_CHECK_KEY";
    private static final String LOGOUT_REMINDER_SUFFIX = ".LOGOUT_REMINDER_KEY";
    private static final String PIN_REMINDER_SUFFIX = ".PIN_REMINDER_KEY";
    private static final String BIOMETRIC_REMINDER_SUFFIX = ".BIOMETRIC_REMINDER_KEY";
    private static final String HAS_BIOMETRICS_SUFFIX = ".HAS_BIOMETRICS_KEY";

    private final SharedPreferences preferences;

    public PreferenceHelperImpl(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean isLastVersionCheckWithin24Hours() {
        boolean result = false;

        // A value of -1 means no check has been recorded, which counts as not within 24 hours.
        long lastCheck = preferences.getLong(LAST_VERSION_CHECK_KEY, -1);
        if (lastCheck != -1) {
            // E.g. a check recorded 23 hours ago gives true, and 25 hours ago gives false. The
            // comparison is strict, so exactly 24 hours gives false, while a time later than now
            // gives true.
            result = lastCheck > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        }

        return result;
    }

    @Override
    public void setLastVersionCheck() {
        setLastVersionCheck(System.currentTimeMillis());
    }

    @Override
    public boolean remindForPin() {
        // The reminder defaults to on until the user turns it off; the biometric and logout
        // reminders default the same way.
        return preferences.getBoolean(getPinReminderKey(), true);
    }

    @Override
    public void setRemindForPin(boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(getPinReminderKey(), value);
        edit.apply();
    }

    @Override
    public boolean remindForBiometric() {
        return preferences.getBoolean(getBiometricReminderKey(), true);
    }

    @Override
    public void setRemindForBiometric(boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(getBiometricReminderKey(), value);
        edit.apply();
    }

    @Override
    public boolean useBiometrics() {
        // Unlike the reminders, biometric login defaults to off.
        return preferences.getBoolean(getUseBiometricsKey(), false);
    }

    @Override
    public void setUseBiometrics(boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(getUseBiometricsKey(), value);
        edit.apply();

    }

    @Override
    public boolean remindForLogout() {
        return preferences.getBoolean(getLogoutReminderKey(), true);
    }

    @Override
    public void setRemindForLogout(boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(getLogoutReminderKey(), value);
        edit.apply();
    }

    /**
     * Stores the given time as the time of the last version check.
     */
    void setLastVersionCheck(long value) {
        // Stores the given time as-is; the public no-argument form passes the current time.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(LAST_VERSION_CHECK_KEY, value);
        edit.apply();
    }

    @Override
    public void clear() {
        SharedPreferences.Editor edit = preferences.edit();
        // Removes every key in the default preferences file, not only the ones this class writes.
        edit.clear();
        edit.apply();
    }

    private static String getPinReminderKey() {
        // The same guard appears in each key helper: a null tenant, user or username yields a null
        // key.
        if(IonAuthnSessionUtils.getTenantId() == null || (IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils .getUser().getUsername() == null)){
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the PinReminder flag");
            return null;
        }
        String tenantId = IonAuthnSessionUtils.getTenantId();
        String userId = IonAuthnSessionUtils .getUser().getUsername();
        // E.g. tenant "t1" and user "u1" give "com.ixravio.ion.util.PreferenceHelperImpl" +
        // "t1u1.PIN_REMINDER_KEY", with no separator between the parts.
        return PreferenceHelperImpl.class.getName() + tenantId + userId + PIN_REMINDER_SUFFIX;
    }

    private static String getLogoutReminderKey() {
        if(IonAuthnSessionUtils.getTenantId() == null || (IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils .getUser().getUsername() == null)){
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the Logout flag");
            return null;
        }
        String tenantId = IonAuthnSessionUtils.getTenantId();
        String userId = IonAuthnSessionUtils .getUser().getUsername();
        // Same layout with the logout suffix, so each flag gets its own key for the same user.
        return PreferenceHelperImpl.class.getName() + tenantId + userId + LOGOUT_REMINDER_SUFFIX;
    }


    private static String getBiometricReminderKey() {

        if(IonAuthnSessionUtils.getTenantId() == null || (IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils .getUser().getUsername() == null)){
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the biometric flag");
            return null;
        }
        String tenantId = IonAuthnSessionUtils.getTenantId();
        String userId = IonAuthnSessionUtils .getUser().getUsername();
        // Same layout with the biometric reminder suffix.
        return PreferenceHelperImpl.class.getName() + tenantId + userId + BIOMETRIC_REMINDER_SUFFIX;
    }

    private static String getUseBiometricsKey() {

        if(IonAuthnSessionUtils.getTenantId() == null || (IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils .getUser().getUsername() == null)){
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the hasBiometric flag");
            return null;
        }
        String tenantId = IonAuthnSessionUtils.getTenantId();
        String userId = IonAuthnSessionUtils .getUser().getUsername();
        // Same layout with the suffix for the biometric login flag.
        return PreferenceHelperImpl.class.getName() + tenantId + userId + HAS_BIOMETRICS_SUFFIX;
    }
}

package com.ixravio.ion.security.authentication.biometrics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * What the device and the user allow for biometric unlock.
 */
public final class BiometricUtils {
    /**
     * Kept in memory only, unlike the preferences, so it is false again after a process restart.
     * An SSO unlock also clears it.
     */
    private static boolean tooManyAttempts;

    private BiometricUtils() {
        // prevent instantiation
    }

    /**
     * @return whether the device has biometric hardware that can be used
     */
    public static boolean deviceHasBiometricAbility(Context context) {
        int result = canAuthenticate(context);
        // Only missing or unavailable hardware counts as no ability. A device with nothing
        // enrolled still has the ability.
        return result != android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && result != android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    }

    /**
     * @return whether the user enrolled biometrics on the device
     */
    public static boolean hasBiometricsEnrolled(Context context) {
        return canAuthenticate(context) == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    }

    private static int canAuthenticate(Context context) {
        // The platform BiometricManager class arrives with API 29. Older devices are reported as
        // having no hardware, so biometric unlock is never offered there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        }
        return context.getSystemService(android.hardware.biometrics.BiometricManager.class).canAuthenticate();
    }

    /**
     * @return whether biometric unlock can be offered: device ability, enrolment, the user's choice,
     * a PIN to fall back on, and not too many failed attempts
     */
    public static boolean canShowBiometricUnlock(Activity activity) {
        // The user must also have a PIN, because lockout and the prompt's button fall back to it.
        return deviceHasBiometricAbility(activity) && hasBiometricsEnrolled(activity) && userBiometricPreference()
                && IonAuthnSessionUtils.getUser() != null && IonAuthnSessionUtils.getUser().hasPin() && !tooManyAttempts;
    }

    public static boolean remindForBiometric() {
        return preferences().remindForBiometric();
    }

    public static void setRemindForBiometric(boolean remind) {
        preferences().setRemindForBiometric(remind);
    }

    /**
     * @return whether the user chose biometric unlock
     */
    public static boolean userBiometricPreference() {
        return preferences().useBiometrics();
    }

    public static void setUserBiometricPreference(boolean useBiometrics) {
        preferences().setUseBiometrics(useBiometrics);
    }

    /**
     * @param tooMany whether biometric unlock failed too many times, which falls back to the PIN
     */
    public static void setTooManyAttempts(boolean tooMany) {
        tooManyAttempts = tooMany;
    }

    private static PreferenceHelperImpl preferences() {
        // A new helper is built on every call from the application, so no activity is held.
        return new PreferenceHelperImpl(IonApplication.getInstance());
    }
}

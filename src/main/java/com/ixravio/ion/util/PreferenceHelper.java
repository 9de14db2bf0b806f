package com.ixravio.ion.util;

/**
 * Stores the SDK's version-check time and its per-user login and reminder settings.
 */
public interface PreferenceHelper {

    /**
     * @return true if the last version check was done within 24 hours. False otherwise.
     */
    boolean isLastVersionCheckWithin24Hours();

    /**
     * Records that a version check was done at the current time.
     */
    void setLastVersionCheck();

    /**
     * @return it the user wants to be reminded for PIN.
     */
    boolean remindForPin();

    /**
     * @return if the user wants to be reminded for biometrics.
     */
    boolean remindForBiometric();

    /**
     * @return if the user wants to be reminded for logout.
     */
    boolean remindForLogout();

    /**
     *  Sets whether or not the user will be reminded for PIN login.
     *
     * @param value - true if the user wants to be reminded for PIN login; false otherwise.
     */
    void setRemindForPin(boolean value);

    /**
     *  Sets whether or not the user will be reminded for Biometric Login.
     *
     * @param value - true if the user wants to be reminded for Biometric Login; false otherwise.
     */
    void setRemindForBiometric(boolean value);

    /**
     *  Sets whether or not the user will be reminded for logout.
     *
     * @param value - true if the user wants to be reminded for logout; false otherwise.
     */
    void setRemindForLogout(boolean value);

    /**
     * @return if the user wants to use biometrics for login.
     */
    boolean useBiometrics();

    /**
     *  Sets whether or not the user will use biometrics for login.
     *
     * @param value - true if the user would like to use biometrics for login; false otherwise.
     */
    void setUseBiometrics(boolean value);

    /**
     * Clears all the preferences that have been set.
     */
    void clear();
}

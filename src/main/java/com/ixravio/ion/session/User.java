package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

/**
 * The signed-in user, as the server describes it, with the PIN state learned during the session.
 */
public class User extends IonModel {
    private String username;
    private String firstName;
    private String lastName;
    private String openId;
    /**
     * Primitive flags read as false when the JSON lacks them.
     */
    private boolean hasPin;
    private boolean pinServiceDown;
    private boolean hasExceededMaxAttempts;

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOpenId() {
        return openId;
    }

    /**
     * @return whether the user has set a PIN
     */
    public boolean hasPin() {
        return hasPin;
    }

    /**
     * @return whether the PIN service could not tell if the user has a PIN
     */
    public boolean isPinServiceDown() {
        return pinServiceDown;
    }

    /**
     * @return whether the PIN was entered wrong too many times
     */
    public boolean hasExceededMaxAttempts() {
        return hasExceededMaxAttempts;
    }

    /**
     * Package-private: outside this package the flags change only through IonAuthnSessionUtils,
     * which saves the response after each change.
     */
    void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }

    void setPinServiceDown(boolean pinServiceDown) {
        this.pinServiceDown = pinServiceDown;
    }

    void setHasExceededMaxAttempts(boolean hasExceededMaxAttempts) {
        this.hasExceededMaxAttempts = hasExceededMaxAttempts;
    }
}

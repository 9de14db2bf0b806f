/*
 * Holds one logged-in user's identifiers in final fields that the constructor sets once and
 * getters read. Equality and hashing use only contactId, tenantId and userName, so two instances
 * that differ only in appVersion or millenniumUsername compare equal.
 */
package com.ixravio.careaware.sso.common;

import java.util.Objects;

/**
 * Represents the json user authentication object.
 */
public class SSOAuth {
    private final String contactId;
    private final String tenantId;
    private final String userName;
    private final String millenniumUsername;
    private final String appVersion;

    /**
     * The parameters take appVersion before millenniumUsername, which is not the field order, so
     * callers must pass the arguments in this order.
     */
    public SSOAuth(String contactId, String tenantId, String userName, String appVersion, String millenniumUsername) {
        this.contactId = contactId;
        this.tenantId = tenantId;
        this.userName = userName;
        this.millenniumUsername = millenniumUsername;
        this.appVersion = appVersion;
    }

    public String getContactId() {
        return contactId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMillenniumUsername() {
        return millenniumUsername;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        SSOAuth ssoAuth = (SSOAuth) obj;
        if ((contactId.equals(ssoAuth.contactId)) &&
                (tenantId.equals(ssoAuth.tenantId)) &&
                (userName.equals(ssoAuth.userName))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(contactId, tenantId, userName);
    }
}

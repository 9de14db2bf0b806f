package com.ixravio.ion.session;

import android.content.Context;
import android.util.AtomicFile;

import com.google.gson.Gson;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.util.Encryption;
import com.ixravio.ion.util.EncryptionException;
import com.ixravio.ion.util.EncryptionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The authenticated session: the authentication response and the tenant, kept in memory, with the
 * response saved encrypted in the app's files under a key of the tenant.
 */
public final class IonAuthnSessionUtils {
    private static final String TAG = IonAuthnSessionUtils.class.getSimpleName();
    private static final String SESSION_FILE_SUFFIX = "_session";
    private static final String HMAC_SALT_SUFFIX = "_hmac";
    private static final String SSO_ONLY_UNLOCK = "sso_only";

    /**
     * Process-wide static state with no synchronization.
     */
    private static AuthnResponse authnResponse;
    private static ProvisionedTenant tenant;
    private static String provisioningWorkflow;
    private static String logoutBroadcastSessionId;
    private static String unlockRestrictionMode;
    /**
     * Starts above zero, so unlock is allowed until the first session check sets a value.
     */
    private static int timeRemainingForUnlock = 31;

    private IonAuthnSessionUtils() {
        // prevent instantiation
    }

    /**
     * @return the authentication response of the session, or null
     */
    public static AuthnResponse getAuthnResponse() {
        return authnResponse;
    }

    /**
     * Sets the session's authentication response and saves it for the session's tenant.
     */
    public static void setAuthnResponse(Context context, AuthnResponse response) {
        authnResponse = response;
        // Nothing is saved while no tenant is set, so set the tenant before the response.
        save(context);
    }

    /**
     * Reads the saved authentication response of a provisioned tenant back into the session.
     *
     * @return the response, or null when none can be decrypted
     */
    public static AuthnResponse decryptAuthnResponse(Context context) {
        // The first tenant whose file reads and decrypts wins. A file that fails is logged and the
        // next tenant is tried.
        for (ProvisionedTenant provisioned : ProvisionedTenantStore.getAll()) {
            File file = sessionFile(context, provisioned.tenantId);
            if (file.isFile()) {
                try {
                    byte[] json = encryption(context, provisioned.tenantId).decrypt(new AtomicFile(file).readFully());
                    // RuntimeException in the catch covers malformed JSON, which Gson reports
                    // unchecked.
                    authnResponse = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), AuthnResponse.class);
                    // The tenant is set only after a full read, so the response and the tenant
                    // stay paired.
                    tenant = provisioned;
                    return authnResponse;
                } catch (IOException | EncryptionException | RuntimeException e) {
                    Logger.e(TAG, "The saved session could not be read", e);
                }
            }
        }
        // On null, the earlier in-memory response and tenant are left as they were.
        return null;
    }

    /**
     * @return the tenant of the session, or null
     */
    public static ProvisionedTenant getTenant() {
        return tenant;
    }

    /**
     * @return the tenant of the session, or null
     */
    public static ProvisionedTenant getTenantInfo() {
        return getTenant();
    }

    /**
     * Makes the tenant the session's tenant.
     */
    public static void setTenant(ProvisionedTenant sessionTenant) {
        tenant = sessionTenant;
    }

    /**
     * @return the id of the session's tenant, or null
     */
    public static String getTenantId() {
        return tenant == null ? null : tenant.tenantId;
    }

    /**
     * @return the signed-in user, or null
     */
    public static User getUser() {
        return authnResponse == null ? null : authnResponse.getUser();
    }

    /**
     * @return the provisioning workflow in progress, or null
     */
    public static String getProvisioningWorkflow() {
        return provisioningWorkflow;
    }

    /**
     * @param workflow the provisioning workflow that starts, or null when none is in progress
     */
    public static void setProvisioningWorkflow(String workflow) {
        provisioningWorkflow = workflow;
    }

    /**
     * @return whether a provisioning login is in progress
     */
    public static boolean isInProvisioningWorkflow() {
        return provisioningWorkflow != null;
    }

    /**
     * @return whether the session has the feature, e.g. "authn/android/enable_biometric_unlock"
     */
    public static boolean isFeatureEnabled(String feature) {
        // A null feature list counts as no features.
        return authnResponse != null && authnResponse.getFeatures() != null && authnResponse.getFeatures().contains(feature);
    }

    /**
     * Records whether the user has a PIN; the PIN service answered, so it is not down.
     */
    public static void persistHasPin(Context context, boolean hasPin) {
        User user = getUser();
        // Without a signed-in user, nothing is recorded or saved.
        if (user != null) {
            user.setHasPin(hasPin);
            // An answer from the PIN service shows it is up, so the down flag is cleared in the
            // same save.
            user.setPinServiceDown(false);
            save(context);
        }
    }

    /**
     * Records whether the PIN service is down.
     */
    public static void persistPinServiceDown(Context context, boolean pinServiceDown) {
        User user = getUser();
        if (user != null) {
            user.setPinServiceDown(pinServiceDown);
            save(context);
        }
    }

    /**
     * Records whether the PIN was entered wrong too many times.
     */
    public static void persistHasExceededMaxAttempts(Context context, boolean exceeded) {
        User user = getUser();
        if (user != null) {
            user.setHasExceededMaxAttempts(exceeded);
            save(context);
        }
    }

    /**
     * @param sessionId the id of the session being logged out, or null after the logout
     */
    public static void setLogoutBroadcastSessionID(String sessionId) {
        logoutBroadcastSessionId = sessionId;
    }

    /**
     * @return the id of the session being logged out, or null
     */
    public static String getLogoutBroadcastSessionID() {
        return logoutBroadcastSessionId;
    }

    /**
     * Stores the unlock restriction of the last session check.
     *
     * @param mode    the unlock restriction mode, or null
     * @param minutes the minutes left in which PIN or biometric unlock is allowed
     */
    public static void setShouldShowUnlockMode(String mode, int minutes) {
        unlockRestrictionMode = mode;
        timeRemainingForUnlock = minutes;
    }

    /**
     * @return true when PIN or biometric unlock is allowed: the mode is not SSO only and time is left
     */
    public static boolean shouldShowSSOUnlock() {
        // Example: a null mode with 5 minutes gives true. Mode "sso_only", or 0 minutes, gives
        // false.
        return !SSO_ONLY_UNLOCK.equals(unlockRestrictionMode) && timeRemainingForUnlock > 0;
    }

    /**
     * Wipes the session from memory and from the app's files.
     */
    static void clearSession(Context context) {
        if (tenant != null) {
            // Deleted before the tenant is cleared, since the file name comes from the tenant id.
            new AtomicFile(sessionFile(context, tenant.tenantId)).delete();
        }
        authnResponse = null;
        tenant = null;
    }

    private static File sessionFile(Context context, String tenantId) {
        // Example: tenant "t1" gives t1_session in the app's files dir.
        return new File(context.getFilesDir(), tenantId + SESSION_FILE_SUFFIX);
    }

    private static Encryption encryption(Context context, String tenantId) throws EncryptionException {
        // Each tenant has its own password. Without it, the file can be neither written nor read.
        String password = EncryptionHelper.getSecureString(tenantId, context);
        if (password == null) {
            throw new EncryptionException("The seed of tenant " + tenantId + " could not be read or written");
        }
        // Two salts: one kept under the tenant id, the other under the id plus "_hmac".
        return new Encryption(EncryptionHelper.getSalt(tenantId, context),
                EncryptionHelper.getSalt(tenantId + HMAC_SALT_SUFFIX, context), password.toCharArray());
    }

    private static void save(Context context) {
        // Without a tenant there is no file name or key, so the response stays only in memory.
        if (tenant == null || authnResponse == null) {
            return;
        }
        AtomicFile file = new AtomicFile(sessionFile(context, tenant.tenantId));
        FileOutputStream out = null;
        try {
            // Encrypted before startWrite, so a failed encryption never opens the file.
            byte[] encrypted = encryption(context, tenant.tenantId).encrypt(new Gson().toJson(authnResponse));
            // AtomicFile replaces the saved file only on finishWrite, so a failed write keeps the
            // previous save.
            out = file.startWrite();
            out.write(encrypted);
            file.finishWrite(out);
        } catch (IOException | EncryptionException e) {
            // out is still null when encryption failed before startWrite.
            file.failWrite(out);
            Logger.e(TAG, "The session could not be saved", e);
        }
    }
}

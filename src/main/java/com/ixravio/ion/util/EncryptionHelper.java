package com.ixravio.ion.util;

import android.content.Context;
import android.provider.Settings;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Provides basic functionality for generating a secure string.
 */
public final class EncryptionHelper {
    /**
     * Salt and seed files live in the app files folder, one pair per tenant.
     */
    private static final String TAG = EncryptionHelper.class.getSimpleName();
    private static final String SALT_FILE_SUFFIX = "_salt";
    private static final String SEED_FILE_SUFFIX = "_seed";

    /**
     * Secure source of random bytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Private constructor to prevent instances from being created
     */
    private EncryptionHelper() {

    }

    /**
     * Given a tenant ID, retrieve the salt for that tenant ID. If we don't have any salt, store a
     * new salt and return that. Salt files are stored in the context's files folder in a file named
     * after the tenant ID and the value of {@link #SALT_FILE_SUFFIX} eg. mytenantid_salt
     * @param tenantId the tenant ID used to name the salt file inside the files folder
     * @param context the context to query for the correct files folder
     * @return salt for the given tenant ID, or null if it could not be read or written
     */
    public static byte[] getSalt(String tenantId, Context context) {
        byte[] results;
        AtomicFile saltFile = new AtomicFile(new File(context.getFilesDir(),
                tenantId + SALT_FILE_SUFFIX));

        // Only the first call for a tenant creates the salt; later calls must return the same
        // bytes or earlier data can no longer be decrypted.
        if (!saltFile.getBaseFile().exists()) {
            // Generate a new salt
            byte[] newBytes = new byte[8];
            RANDOM.nextBytes(newBytes);
            FileOutputStream fos = null;
            try {
                // AtomicFile writes to a temporary copy and only replaces the base file in
                // finishWrite, so a crash never leaves a partial salt.
                fos = saltFile.startWrite();
                fos.write(newBytes);
                saltFile.finishWrite(fos);
                results = newBytes;
            } catch (IOException e) {
                // Returns null on failure; callers must handle a null salt.
                saltFile.failWrite(fos);
                Logger.e(TAG, "Could not write to the salt file.", e);
                return null;
            }
        } else {
            // We already have a salt, we will just return those bytes
            try {
                results = saltFile.readFully();
            } catch (IOException e) {
                Logger.e(TAG, "Could not read the salt file.", e);
                return null;
            }
        }
        return results;
    }

    /**
     * Generates a secure UTF-8 encoded byte[] from a fixed hash and a secure random seed that is
     * stored on device for the given tenant.
     *
     * @param tenantId
     *        the tenant id which this hash is for
     * @param context
     *        the context whose files folder holds the seed
     *
     * @return the secure bytes for the given Tenant Id, or null if the seed cannot be read or
     *         written
     */
    public static byte[] getSecureBytes(String tenantId, final Context context) {
        // Returns the secure string encoded as UTF-8.
        String secureString = getSecureString(tenantId, context);
        return secureString == null ? null : secureString.getBytes(Charsets.UTF_8);
    }

    /**
     * Generates a secure string from a fixed hash and a secure random seed that is stored on
     * device for the given tenant.
     *
     * @param tenantId
     *        the tenant id which this hash is for
     * @param context
     *        the context whose files folder holds the seed
     *
     * @return the secure string for the given Tenant Id, or null if the seed cannot be read or
     *         written
     */
    public static String getSecureString(String tenantId, final Context context) {
        String seed = getSeed(tenantId, context);
        return seed == null ? null : generateHash() + seed;
    }

    /*
     * Reads the seed for the given tenant, creating and storing a new random one if none exists.
     */
    private static String getSeed(String tenantId, Context context) {
        String results;
        AtomicFile seedFile = new AtomicFile(new File(context.getFilesDir(),
                tenantId + SEED_FILE_SUFFIX));

        // Same create-once rule as getSalt; the seed must not change once data has been encrypted
        // with it.
        if (!seedFile.getBaseFile().exists()) {
            // Generate a new seed
            String seed = new BigInteger(65, RANDOM).toString(32);
            FileOutputStream fos = null;
            try {
                // Attempt to write the seed to the file
                fos = seedFile.startWrite();
                // The seed is plain ASCII, so the platform default charset here matches the UTF-8
                // read below.
                fos.write(seed.getBytes());
                seedFile.finishWrite(fos);
                results = seed;
            } catch (IOException e) {
                seedFile.failWrite(fos);
                Logger.e(TAG, "Could not write to the seed file.", e);
                return null;
            }
        } else {
            // We already have a seed, we will just return it
            try {
                results = new String(seedFile.readFully(), Charsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Could not read the seed file.", e);
                return null;
            }
        }
        return results;
    }

    /*
     * This is a hash that was used by version 1 of the SDK encryption helper
     */
    public static String generateV1Hash(final Context context) {
        final StringBuilder result = new StringBuilder();
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; a fixed placeholder keeps the result defined.
        if (androidId == null) {
            // This id will only be seen when running in the emulator
            androidId = "emulator";
        }
        // The numbers are appended as written; the double appends as "24582.0".
        return result.append(1152).append(androidId).append(24582.0).toString();
    }

    /*
     * Returns a fixed hash compiled into the application.
     */
    public static String generateHash() {
        return "1152Unable to read salt file24582.0";
    }
}

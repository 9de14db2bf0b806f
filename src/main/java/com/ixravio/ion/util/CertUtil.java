package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * The client certificates that device management places in the app's files: a PKCS12 keystore
 * client_certs.p12 with an empty password and the aliases prod-&lt;regionId&gt; and
 * nonprod-&lt;regionId&gt;.
 */
public final class CertUtil {
    private static final String TAG = CertUtil.class.getSimpleName();
    private static final String KEYSTORE_FILE = "client_certs.p12";

    private CertUtil() {
        // prevent instantiation
    }

    /**
     * @return whether any client certificate is installed
     */
    public static boolean hasAnyClientCerts() {
        // The file is reopened on every call, so a newly placed keystore is seen at once.
        KeyStore keyStore = load();
        try {
            return keyStore != null && keyStore.size() > 0;
        } catch (Exception e) {
            // Any failure counts as no certificates.
            return false;
        }
    }

    /**
     * @param regionId the region, or null for any region of the environment
     * @return whether a client certificate is installed for the environment and region
     */
    public static boolean hasClientCert(boolean prod, String regionId) {
        return find(prod, regionId) != null;
    }

    /**
     * @param regionId the region, or null for any region of the environment
     * @return the serial number in hex of the client certificate for the environment and region, or null
     */
    public static String getCertificateSerialNumber(boolean prod, String regionId) {
        X509Certificate certificate = find(prod, regionId);
        // BigInteger hex has no leading zeros. Example: serial 0x1234ab gives "1234ab".
        return certificate == null ? null : certificate.getSerialNumber().toString(16);
    }

    private static X509Certificate find(boolean prod, String regionId) {
        KeyStore keyStore = load();
        if (keyStore == null) {
            return null;
        }
        // Example: prod with region "1" matches only "prod-1". Prod with a null region matches any
        // alias starting with "prod-".
        String prefix = (prod ? "prod-" : "nonprod-");
        try {
            // With a null region, the first matching alias in keystore order wins.
            for (String alias : Collections.list(keyStore.aliases())) {
                if (regionId == null ? alias.startsWith(prefix) : alias.equals(prefix + regionId)) {
                    Certificate certificate = keyStore.getCertificate(alias);
                    // Entries that are not X.509 are passed over and the search goes on.
                    if (certificate instanceof X509Certificate) {
                        return (X509Certificate) certificate;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not read the client certificates", e);
        }
        return null;
    }

    private static KeyStore load() {
        File file = new File(IonApplication.getInstance().getFilesDir(), KEYSTORE_FILE);
        if (!file.isFile()) {
            // A missing file means no certificates and is not logged.
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Empty password, as the class comment states for this file.
            keyStore.load(in, new char[0]);
            return keyStore;
        } catch (Exception e) {
            Logger.e(TAG, "Could not open the client certificates", e);
            return null;
        }
    }
}

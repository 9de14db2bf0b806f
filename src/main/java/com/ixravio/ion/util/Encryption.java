package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

/**
 * Provides functionality to encrypt and decrypt content with AES 256 encryption.
 */
public class Encryption {

    private static final String TAG = Encryption.class.getSimpleName();

    /**
     * The password used to generate encryption key. The user should ALWAYS use this
     * password for encryption AND decryption.
     */
    private final char[] password;

    /**
     * Cryptographic key used to encrypt data with.
     */
    private SecretKey encryptionKey;

    /**
     * Cryptographic key used to generate data integrity code (HMAC) for authenticated encryption &
     * decryption.
     */
    private SecretKey hmacKey;

    /**
     * The number of PBKDF2 iterations used to derive encryption keys.
     */
    private static final int ITERATIONS = 1000;

    /**
     * Create a new encryption object. The salts should be locally saved and used. The user should
     * ALWAYS use the same password and salts for encryption AND decryption.
     * @param salt The salt to use to generate the encryption key
     * @param hmacSalt The salt to use to generate the hmac key
     * @param password The password to use to generate the encryption keys
     */
    public Encryption(byte[] salt, byte[] hmacSalt, char[] password)
            throws EncryptionException {
        this.password = password;
        try {
            // Key derivation is slow; deriving both keys once here lets encrypt and decrypt skip
            // it on every call.
            JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
            encryptionKey = cryptor.keyForPassword(password, salt);
            // Two separate salts give independent keys for encryption and for the HMAC.
            hmacKey = cryptor.keyForPassword(password, hmacSalt);
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Create a new encryption object.
     * @param password The password to use for encryption AND decryption
     */
    public Encryption(char[] password) {
        // With no salts the keys stay null, so each encrypt and decrypt call derives keys from the
        // password again.
        this.password = password;
    }

    /**
     * Encrypts string data using this object's private password
     * @param data the string data to encrypt
     * @return encrypted binary data
     * @throws EncryptionException if encryption fails
     */
    public byte[] encrypt(String data) throws EncryptionException {
        // Strings are always encoded as UTF-8, so callers must decode decrypted bytes as UTF-8.
        return encrypt(data.getBytes(Charsets.UTF_8));
    }

    /**
     * Encrypts binary data using this object's private password
     * @param data the binary data to encrypt
     * @return encrypted binary data
     * @throws EncryptionException if encryption fails
     */
    public byte[] encrypt(byte[] data) throws EncryptionException {
        Logger.d(TAG, "encrypting data");
        try {
            JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
            byte[] encryptedData;
            // A non-null encryptionKey means the salted constructor ran, and then hmacKey is set
            // too.
            if (encryptionKey != null) {
                // If we are using the salts and keys.  Use the more efficient method.
                encryptedData = cryptor.encryptData(data, encryptionKey, hmacKey);
            } else {
                // Else we use the password and have to regenerate keys every time.
                encryptedData = cryptor.encryptData(data, password);
            }
            return encryptedData;
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Decrypts data using this object's private password
     * @param encryptedData data to decrypt
     * @return decrypted data
     * @throws EncryptionException if decryption fails
     */
    public byte[] decrypt(byte[] encryptedData) throws EncryptionException {
        Logger.d(TAG, "decrypting data");
        try {
            // Data encrypted through the key path must be decrypted through the key path with the
            // same salts, and likewise for the password path.
            JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
            byte[] decryptedData;
            if (encryptionKey != null) {
                // If we are using the salts and keys.  Use the more efficient method.
                decryptedData = cryptor.decryptData(encryptedData, encryptionKey, hmacKey);
            } else {
                // Else we use the password and have to regenerate keys every time.
                decryptedData = cryptor.decryptData(encryptedData, password);
            }
            return decryptedData;
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }
}

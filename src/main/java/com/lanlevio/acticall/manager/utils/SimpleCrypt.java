/*
 * Turns a string into Base64 text of its AES-encrypted UTF-8 bytes and back again, so
 * decrypt(encrypt(s)) returns s. Both methods build a new Cipher on each call. Any failure,
 * including a null value, comes out as a RuntimeException wrapping the cause.
 */
package com.lanlevio.acticall.manager.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the strings kept in the preferences: AES with the application's fixed
 * key, Base64 text.
 */
public class SimpleCrypt {

    private static final String ALGORITHM = "AES";
    /** Clé de l'application (16 octets) */
    private static final byte[] KEY = "Acticall-Key-016".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
            // Decoding with NO_WRAP matches encrypt, whose output has no line breaks. Text that
            // encrypt did not make fails here, either in decode or in doFinal.
            byte[] decrypted = cipher.doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

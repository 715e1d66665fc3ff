/*
 * Builds the InternalTlsConfig from encrypted constants. load first reads a build flag by
 * reflection. When the flag is set, it assembles an AES key from three encoded parts and decrypts
 * each Base64 envelope with AES-GCM, then passes the plaintexts to InternalTlsConfig.create. Any
 * exception during key restoration or decryption yields a config disabled with the reason
 * "secret_decrypt_failed", and only the exception class name is logged.
 */
package com.qm.live.attribution.tls;

import android.util.Base64;

import com.qm.live.attribution.BuildConfig;
import com.qm.live.attribution.diagnostics.QMLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Restores encrypted internal TLS settings. */
final class TlsSecretProvider {

    /**
     * Each constant is read by decrypt as Base64 of an IV followed by ciphertext and GCM tag.
     */
    static final String ENCODED_ACCESS_KEY_ID = "";
    static final String ENCODED_ACCESS_SECRET = "";
    static final String ENCODED_ENDPOINT = "";
    static final String ENCODED_REGION = "";
    static final String ENCODED_TOPIC_ID = "";
    static final String ENCODED_SECURITY_TOKEN = "";
    static final String ENCODED_SOURCE = "";
    static final String ENCODED_FILENAME = "";

    /**
     * The IV length is 12 bytes and the authentication tag is 128 bits, so every valid envelope is
     * longer than 12 bytes.
     */
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;

    private TlsSecretProvider() {
    }

    /**
     * The same key is used for all eight values. The first decryption that throws aborts the whole
     * load, so no partly decrypted config is returned.
     */
    static InternalTlsConfig load() {
        if (!isSecretPresent()) {
            QMLog.w("qm_tls_secret_decrypt_skipped reason=secret_not_present");
            return InternalTlsConfig.disabled("secret_not_present");
        }
        try {
            SecretKeySpec aesKey = new SecretKeySpec(restoreAesKey(), "AES");
            InternalTlsConfig config = InternalTlsConfig.create(
                    decrypt(ENCODED_ENDPOINT, aesKey),
                    decrypt(ENCODED_REGION, aesKey),
                    decrypt(ENCODED_TOPIC_ID, aesKey),
                    decrypt(ENCODED_ACCESS_KEY_ID, aesKey),
                    decrypt(ENCODED_ACCESS_SECRET, aesKey),
                    decrypt(ENCODED_SECURITY_TOKEN, aesKey),
                    decrypt(ENCODED_SOURCE, aesKey),
                    decrypt(ENCODED_FILENAME, aesKey)
            );
            QMLog.i("qm_tls_secret_decrypt_success");
            return config;
        } catch (Throwable throwable) {
            QMLog.w("qm_tls_secret_decrypt_failed reason=" + throwable.getClass().getSimpleName());
            return InternalTlsConfig.disabled("secret_decrypt_failed");
        }
    }

    /**
     * Null or empty input returns "" without touching the cipher, and create later trims that to
     * null. doFinal verifies the tag and throws if the key or data do not match. load turns that
     * exception into a disabled config.
     */
    private static String decrypt(String encodedValue, SecretKeySpec aesKey) throws Exception {
        if (encodedValue == null || encodedValue.length() == 0) {
            return "";
        }
        // Layout: 12-byte IV followed by ciphertext and GCM tag.
        byte[] envelope = Base64.decode(encodedValue, Base64.NO_WRAP);
        if (envelope.length <= GCM_IV_BYTES) {
            throw new IllegalArgumentException("invalid_ciphertext");
        }
        byte[] iv = Arrays.copyOfRange(envelope, 0, GCM_IV_BYTES);
        byte[] ciphertext = Arrays.copyOfRange(envelope, GCM_IV_BYTES, envelope.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(GCM_TAG_BITS, iv));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    /**
     * getField finds only a public field. A missing field or a non-boolean value lands in the
     * catch and returns false, so decryption is skipped.
     */
    private static boolean isSecretPresent() {
        try {
            Field field = BuildConfig.class.getField("TLS_SECRET_PRESENT");
            return field.getBoolean(null);
        } catch (Throwable ignored) {
            QMLog.w("qm_tls_secret_decrypt_failed reason=SecretPresentFlagUnavailable");
            return false;
        }
    }

    /**
     * The key is part1, then part2, then part3, so its length is the sum of the part lengths.
     * Cipher.init rejects lengths that AES does not accept, and load catches that failure.
     */
    private static byte[] restoreAesKey() {
        byte[] part1 = decodeKeyPart("", 0x35, false);
        byte[] part2 = decodeKeyPart("", 0x5a, true);
        byte[] part3 = decodeKeyPart("", 0x6d, false);
        byte[] key = new byte[part1.length + part2.length + part3.length];
        System.arraycopy(part1, 0, key, 0, part1.length);
        System.arraycopy(part2, 0, key, part1.length, part2.length);
        System.arraycopy(part3, 0, key, part1.length + part2.length, part3.length);
        return key;
    }

    /**
     * Optionally reverses the Base64 text before decoding, then XORs each byte with the mask and
     * its own index. For example, the byte at index 3 becomes b ^ mask ^ 3. Only the low eight
     * bits survive the cast back to byte.
     */
    private static byte[] decodeKeyPart(String encodedValue, int mask, boolean reverseBeforeDecode) {
        String value = encodedValue == null ? "" : encodedValue;
        if (reverseBeforeDecode) {
            value = new StringBuilder(value).reverse().toString();
        }
        byte[] maskedBytes = Base64.decode(value, Base64.NO_WRAP);
        byte[] bytes = new byte[maskedBytes.length];
        for (int i = 0; i < maskedBytes.length; i++) {
            bytes[i] = (byte) (maskedBytes[i] ^ mask ^ i);
        }
        return bytes;
    }
}

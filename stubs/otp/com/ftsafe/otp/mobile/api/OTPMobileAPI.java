/*
 * Stand-in for the OTP SDK (not served anywhere), with only the members the app calls. See README.
 * Activation code (the stand-in's own format, issued by the gateway stand-in):
 * "FT1" + hex(salt[8] | seed[20] XOR k[0..20] | HMAC-SHA256(k[32..64], salt | encrypted seed)[0..8])
 * where k = SHA-512(salt | pin | 0 | activation password).
 * genTOTP is RFC 6238 TOTP: HMAC-SHA1, 6 digits, 60 s step.
 */
package com.ftsafe.otp.mobile.api;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OTPMobileAPI {
    private static final int OK = 0;
    private static final int ERROR_PARAMETER = 1;
    private static final int ERROR_CODE_FORMAT = 2;
    private static final int ERROR_CODE_CHECK = 3;
    private static final int ERROR_SEED_FORMAT = 5;
    private static final int ERROR_TIME = 6;
    private static final int ERROR_COMPUTE = 8;

    private static final String PREFIX = "FT1";
    private static final int SALT_LENGTH = 8;
    private static final int SEED_LENGTH = 20;
    private static final int MAC_LENGTH = 8;
    private static final int STEP_SECONDS = 60;

    /** Puts the seed (hex) in seedOut and the token serial in serialOut; 0 or an error code. */
    public static int resolveOfflineQRCode(String activationCode, String pin, String activationPassword,
                                           OTPMString seedOut, OTPMString serialOut) {
        if (activationCode == null || pin == null || activationPassword == null || seedOut == null) {
            return ERROR_PARAMETER;
        }
        byte[] data = activationCode.startsWith(PREFIX) ? fromHex(activationCode.substring(PREFIX.length())) : null;
        if (data == null || data.length != SALT_LENGTH + SEED_LENGTH + MAC_LENGTH) {
            return ERROR_CODE_FORMAT;
        }
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(data, 0, SALT_LENGTH);
            byte[] k = sha512.digest((pin + "\0" + activationPassword).getBytes(StandardCharsets.UTF_8));
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(Arrays.copyOfRange(k, 32, 64), "HmacSHA256"));
            hmac.update(data, 0, SALT_LENGTH + SEED_LENGTH);
            byte[] mac = Arrays.copyOf(hmac.doFinal(), MAC_LENGTH);
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(data, SALT_LENGTH + SEED_LENGTH, data.length))) {
                return ERROR_CODE_CHECK;
            }
            byte[] seed = new byte[SEED_LENGTH];
            for (int i = 0; i < SEED_LENGTH; i++) {
                seed[i] = (byte) (data[SALT_LENGTH + i] ^ k[i]);
            }
            seedOut.value = toHex(seed);
            if (serialOut != null) {
                serialOut.value = toHex(Arrays.copyOf(data, SALT_LENGTH));
            }
            return OK;
        } catch (GeneralSecurityException e) {
            return ERROR_COMPUTE;
        }
    }

    /** Puts the 6-digit TOTP of the hex seed at unixSeconds in passwordOut; 0 or an error code. */
    public static int genTOTP(String seed, String pin, int unixSeconds, OTPMString passwordOut) {
        if (seed == null || pin == null || passwordOut == null) {
            return ERROR_PARAMETER;
        }
        byte[] key = fromHex(seed);
        if (key == null || key.length == 0) {
            return ERROR_SEED_FORMAT;
        }
        if (unixSeconds < 0) {
            return ERROR_TIME;
        }
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = hmac.doFinal(ByteBuffer.allocate(8).putLong(unixSeconds / STEP_SECONDS).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            passwordOut.value = String.format("%06d", binary % 1000000);
            return OK;
        } catch (GeneralSecurityException e) {
            return ERROR_COMPUTE;
        }
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}

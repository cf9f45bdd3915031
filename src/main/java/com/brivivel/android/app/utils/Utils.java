/*
 * Static helpers: a hex SHA-256 of access codes, AES encryption of stored config text marked by a
 * prefix, colour parsing with defaults, social profile links, and error dialogs. encrypt and
 * decrypt share one key derived in cipherFinal. isEncrypted tells which stored strings need
 * decrypt.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.config.Appearance;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public final class Utils {
    /**
     * Marks a stored config as encrypted: the marker, then Base64 of IV and AES-CBC cipher text.
     */
    private static final String ENCRYPTED_MARKER = "enc1:";
    /**
     * Hashed in cipherFinal; the first 16 bytes of its SHA-256 digest form the AES key.
     */
    private static final String CONFIG_KEY_SEED = "app-stage-config";

    private Utils() {
    }

    public static String hashAccessCode(String accessCode) throws GeneralSecurityException {
        // Hashes the UTF-8 bytes, so the same code gives the same digest on every device.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(accessCode.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x writes each byte as two lowercase hex digits, a negative byte as unsigned: -1
            // gives "ff", 10 gives "0a", and 32 bytes give 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static boolean isEncrypted(String text) {
        // null counts as not encrypted.
        return text != null && text.startsWith(ENCRYPTED_MARKER);
    }

    public static String encrypt(String plain) {
        byte[] iv = new byte[16];
        // A fresh random IV each time, so encrypting the same text twice gives different output.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipherFinal(Cipher.ENCRYPT_MODE, iv, plain.getBytes(StandardCharsets.UTF_8), 0);
        // Layout: 16 IV bytes, then the cipher text, all Base64 without line breaks behind the
        // marker.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return ENCRYPTED_MARKER + Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) {
        // Precondition: the text starts with the marker, whose length is cut off unread; other
        // text decodes wrongly.
        byte[] data = Base64.decode(encrypted.substring(ENCRYPTED_MARKER.length()), Base64.NO_WRAP);
        byte[] iv = new byte[16];
        System.arraycopy(data, 0, iv, 0, iv.length);
        // Offset 16 skips the IV so only the cipher text is decrypted; a wrong key or damaged text
        // throws IllegalStateException from cipherFinal.
        return new String(cipherFinal(Cipher.DECRYPT_MODE, iv, data, iv.length), StandardCharsets.UTF_8);
    }

    private static byte[] cipherFinal(int mode, byte[] iv, byte[] input, int offset) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(CONFIG_KEY_SEED.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Key bytes 0 to 15 of the 32-byte digest give AES-128; CBC with PKCS5 padding rounds
            // output up to 16-byte blocks, e.g. 20 bytes become 32.
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(input, offset, input.length - offset);
        } catch (GeneralSecurityException e) {
            // Wraps checked crypto errors so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The appearance's background colour, or the app's default when it gives none.
     */
    public static int getBackgroundColor(Context context, Appearance appearance) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        return TextUtils.isEmpty(appearance.backgroundColor)
                ? ContextCompat.getColor(context, R.color.default_background)
                : Color.parseColor(appearance.backgroundColor);
    }

    /**
     * The appearance's foreground colour, or white when it gives none.
     */
    public static int getForegroundColor(Appearance appearance) {
        return TextUtils.isEmpty(appearance.foregroundColor)
                ? Color.WHITE
                : Color.parseColor(appearance.foregroundColor);
    }

    /**
     * A profile link for a name or id; a full URL is kept as it is.
     */
    public static String getValidSocialNetworkLink(SocialNetwork network, String nameOrUrl) {
        if (nameOrUrl.startsWith("http://") || nameOrUrl.startsWith("https://")) {
            return nameOrUrl;
        }
        switch (network) {
            case facebook:
                return "https://www.facebook.com/" + nameOrUrl;
            case google:
                return "https://plus.google.com/" + nameOrUrl;
            case twitter:
                return "https://twitter.com/" + nameOrUrl;
            // Covers linkedin, the only remaining constant.
            default:
                return "https://www.linkedin.com/in/" + nameOrUrl;
        }
    }

    public static void userError(Context context, Throwable error, String userMessage, String logMessage) {
        // Logs the full error, while the user sees only the given message.
        Timber.e(error, logMessage);
        showAlert(context, userMessage);
    }

    public static void showAlert(Context context, String message) {
        // Needs a context that can show a dialog, such as an activity.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

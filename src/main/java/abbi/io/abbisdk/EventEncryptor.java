/*
 * Encrypts and decrypts strings with AES in CBC mode, carried as Base64 text. The constructor
 * hashes the package name and ANDROID_ID into the key, so only a context with the same package
 * name and ANDROID_ID can decrypt what encrypt wrote. Each encrypt call uses a fresh random IV,
 * stored in front of the cipher text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES encryption of stored data; the key comes from the app's package name and ANDROID_ID, so it is the same on every launch. */
public class EventEncryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec key;

    public EventEncryptor(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] seed = (context.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8);
        try {
            // SHA-256 yields 32 bytes, so this is an AES-256 key; a missing digest algorithm
            // surfaces as an IllegalStateException.
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Base64(iv + cipher text)
    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        // Because each call gets a new IV, encrypting the same text twice gives different output.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encoded) throws Exception {
        if (encoded == null) {
            return null; // nothing stored under that key
        }
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes are the IV and the rest is cipher text; input shorter than 16
        // decoded bytes throws here.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}

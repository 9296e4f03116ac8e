// Stand-in for the app's backend, written for running the app here: the AES scheme shared with the app's AESUtil.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES/ECB/PKCS5Padding with the app's 16-byte key, Base64 text. */
public final class Aes {
    static final String KEY = "Cv7dXq2LmP9rT4wZ";

    private Aes() {}

    public static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the value is not our ciphertext. Accepts wrapped and URL-safe Base64. */
    public static String decrypt(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            String b64 = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}

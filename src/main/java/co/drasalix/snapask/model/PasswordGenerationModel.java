package co.drasalix.snapask.model;

import org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the password of a Facebook account from its Facebook id. The id is first left-padded
 * with '0' to 28 characters, as LoginActivity and PrefManager.getRealEmail do, so a padded and an
 * unpadded id give the same password on every log-in.
 */
public class PasswordGenerationModel {

    public static String generatePassword(String fbId) {
        String paddedId = StringUtils.leftPad(String.valueOf(fbId), 28, '0');
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(paddedId.getBytes("UTF-8"));
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                password.append(String.format("%02x", digest[i]));
            }
            return password.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

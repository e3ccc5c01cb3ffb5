package app.ui;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One SHA-256 MessageDigest per thread, for PlaylistParser's item keys (MessageDigest is not
 * thread-safe).
 */
public final class DigestHolder extends ThreadLocal<MessageDigest> {
    @Override protected MessageDigest initialValue() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 indisponível.", e);
        }
    }
}

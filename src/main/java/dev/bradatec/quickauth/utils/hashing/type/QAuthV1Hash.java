package dev.bradatec.quickauth.utils.hashing.type;

import dev.bradatec.quickauth.utils.hashing.HashType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * SHA-256 of the password and salt as hex, then Base64 over that text, as QAUTHV1.1 ends.
 */
@HashType("QAUTHV1")
public class QAuthV1Hash extends DigestHash {

    public QAuthV1Hash() {
        super("SHA-256");
    }

    @Override
    public String hash(String password, String salt) {
        return Base64.getEncoder().encodeToString(super.hash(password, salt).getBytes(StandardCharsets.UTF_8));
    }
}

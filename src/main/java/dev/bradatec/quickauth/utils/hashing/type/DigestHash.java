/*
 * Base for the plain digest hashes: each subclass only names a JDK MessageDigest algorithm, and
 * check recomputes the hash with the given salt and compares the text.
 */
package dev.bradatec.quickauth.utils.hashing.type;

import dev.bradatec.quickauth.utils.hashing.HashAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One round of a message digest over the password followed by the salt, as lower-case hex.
 */
public abstract class DigestHash implements HashAlgorithm {

    private final String digestName;

    protected DigestHash(String digestName) {
        this.digestName = digestName;
    }

    @Override
    public String hash(String password, String salt) {
        try {
            // The salt is appended, not prepended: password "abc" with salt "x" digests the UTF-8
            // bytes of "abcx".
            byte[] hash = MessageDigest.getInstance(digestName).digest((password + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Two digits per byte with a leading zero, so byte 0x0a gives "0a" and the text is
                // twice the digest length.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean check(String password, String hashed, String salt) {
        // Exact string equality, so an upper-case hex hash never matches; subclasses that override
        // hash are checked in their own output form.
        return hash(password, salt).equals(hashed);
    }
}

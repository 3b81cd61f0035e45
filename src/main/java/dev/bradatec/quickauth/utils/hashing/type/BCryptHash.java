/*
 * Hashes and checks passwords with Bouncy Castle's OpenBSD BCrypt, drawing a fresh random salt for
 * each hash.
 */
package dev.bradatec.quickauth.utils.hashing.type;

import dev.bradatec.quickauth.utils.hashing.HashAlgorithm;
import dev.bradatec.quickauth.utils.hashing.HashType;

import java.security.SecureRandom;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;

/**
 * BCrypt with its own random salt, kept inside the stored "$2y$" string; the name is not used.
 */
@HashType("BCRYPT")
public class BCryptHash implements HashAlgorithm {

    /**
     * Cost 10 means 2^10 key-setup rounds; the cost is written into each hash, so changing it
     * leaves older hashes checkable.
     */
    private static final int COST = 10;
    private final SecureRandom random = new SecureRandom();

    @Override
    public String hash(String password, String salt) {
        byte[] bcryptSalt = new byte[16];
        random.nextBytes(bcryptSalt);
        return OpenBSDBCrypt.generate(password.toCharArray(), bcryptSalt, COST);
    }

    @Override
    public boolean check(String password, String hashed, String salt) {
        try {
            // A stored string BCrypt cannot parse, such as one made by another algorithm, gives
            // false rather than an exception.
            return OpenBSDBCrypt.checkPassword(hashed, password.toCharArray());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

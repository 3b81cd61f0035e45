/*
 * Salted password hashing contract: compute a hash, or verify against one.
 */
package dev.bradatec.quickauth.utils.hashing;

public interface HashAlgorithm {
    String hash(String password, String salt);
    boolean check(String password, String hashed, String salt);
}

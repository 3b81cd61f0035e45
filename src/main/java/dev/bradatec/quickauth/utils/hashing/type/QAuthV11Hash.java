/*
 * Computes a salted, iterated SHA-512 password hash registered under the name QAUTHV1.1.
 * Verification recomputes the hash and compares the strings exactly.
 */
package dev.bradatec.quickauth.utils.hashing.type;

import dev.bradatec.quickauth.utils.hashing.HashAlgorithm;
import dev.bradatec.quickauth.utils.hashing.HashType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

@HashType("QAUTHV1.1")
public class QAuthV11Hash implements HashAlgorithm {

    private static final int ITERATIONS = 10;

    @Override
    public String hash(String password, String salt) {
        try {
            String data = password + salt;
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            
            // Starting from password followed by salt, each of the ten rounds hashes the lowercase
            // hex of the previous digest. digest() resets the instance, so one instance serves
            // every round.
            for (int i = 0; i < ITERATIONS; i++) {
                byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
                data = bytesToHex(hash);
            }
            
            // The final 128-character hex string is Base64-encoded, giving 172 characters.
            return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean check(String password, String hashed, String salt) {
        return hash(password, salt).equals(hashed);
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xff & b);
            // toHexString drops the leading zero, so byte 0x0a becomes a and is padded to 0a.
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }
}

/*
 * Hashes passwords with Argon2id through Bouncy Castle: hash draws a fresh salt and writes the
 * cost values, salt and result into one string, and check splits that string apart and derives
 * again with the values it finds. Both paths go through derive, and the salt argument of the
 * interface is ignored by both.
 */
package dev.bradatec.quickauth.utils.hashing.type;

import dev.bradatec.quickauth.utils.hashing.HashAlgorithm;
import dev.bradatec.quickauth.utils.hashing.HashType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * Argon2id with its own random salt. Stored as "$argon2id$v=19$m=<KiB>,t=<passes>,p=<lanes>$salt$hash"
 * (unpadded Base64), so a check uses the cost the hash was made with.
 */
@HashType("ARGON2")
public class Argon2Hash implements HashAlgorithm {

    /**
     * 19456 KiB is 19 MiB per hash; with two passes and one lane these are the costs written into
     * each new hash, while older hashes keep the costs stored in their own string.
     */
    private static final int MEMORY_KB = 19456;
    private static final int ITERATIONS = 2;
    private static final int PARALLELISM = 1;
    private static final int HASH_LENGTH = 32;
    private final SecureRandom random = new SecureRandom();

    @Override
    public String hash(String password, String salt) {
        // Sixteen random bytes per call, so one password hashed twice gives two different strings.
        byte[] argonSalt = new byte[16];
        random.nextBytes(argonSalt);
        byte[] hash = derive(password, argonSalt, MEMORY_KB, ITERATIONS, PARALLELISM, HASH_LENGTH);
        Base64.Encoder encoder = Base64.getEncoder().withoutPadding();
        return "$argon2id$v=19$m=" + MEMORY_KB + ",t=" + ITERATIONS + ",p=" + PARALLELISM
            + "$" + encoder.encodeToString(argonSalt) + "$" + encoder.encodeToString(hash);
    }

    @Override
    public boolean check(String password, String hashed, String salt) {
        try {
            // Splitting "$argon2id$v=19$m=19456,t=2,p=1$salt$hash" on '$' gives six parts, the
            // first empty because the string starts with '$'; parts 3, 4 and 5 hold the costs, the
            // salt and the hash.
            String[] parts = hashed.split("\\$");
            if (parts.length != 6 || !parts[1].equals("argon2id")) return false;
            int memory = 0, iterations = 0, parallelism = 0;
            for (String param : parts[3].split(",")) {
                // substring(2) drops the letter and '=', so "m=19456" yields 19456; any other
                // letter is parsed but ignored.
                int value = Integer.parseInt(param.substring(2));
                switch (param.charAt(0)) {
                    case 'm' -> memory = value;
                    case 't' -> iterations = value;
                    case 'p' -> parallelism = value;
                    default -> { }
                }
            }
            byte[] expected = Base64.getDecoder().decode(parts[5]);
            // The output length comes from the stored hash, so a stored hash of another length
            // still verifies.
            byte[] actual = derive(password, Base64.getDecoder().decode(parts[4]), memory, iterations, parallelism, expected.length);
            // Compares in time that does not depend on where the bytes first differ.
            return MessageDigest.isEqual(expected, actual);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private byte[] derive(String password, byte[] argonSalt, int memory, int iterations, int parallelism, int length) {
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(argonSalt)
            .withMemoryAsKB(memory)
            .withIterations(iterations)
            .withParallelism(parallelism)
            .build());
        byte[] result = new byte[length];
        generator.generateBytes(password.getBytes(StandardCharsets.UTF_8), result);
        return result;
    }
}

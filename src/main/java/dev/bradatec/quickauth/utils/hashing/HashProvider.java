/*
 * Chooses a password hash algorithm by name. The constructor registers seven implementations under
 * their HashType annotation value in upper case. hash and check look the name up
 * case-insensitively and substitute the SHA256 entry when the name is unknown, so a value hashed
 * under a bad name still verifies.
 */
package dev.bradatec.quickauth.utils.hashing;

import dev.bradatec.quickauth.utils.hashing.type.Argon2Hash;
import dev.bradatec.quickauth.utils.hashing.type.BCryptHash;
import dev.bradatec.quickauth.utils.hashing.type.MD5Hash;
import dev.bradatec.quickauth.utils.hashing.type.QAuthV11Hash;
import dev.bradatec.quickauth.utils.hashing.type.QAuthV1Hash;
import dev.bradatec.quickauth.utils.hashing.type.SHA256Hash;
import dev.bradatec.quickauth.utils.hashing.type.SHA512Hash;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HashProvider {

    private final Map<String, HashAlgorithm> algorithms = new HashMap<>();

    public HashProvider() {
        registerAlgorithm(new MD5Hash());
        registerAlgorithm(new SHA256Hash());
        registerAlgorithm(new SHA512Hash());
        registerAlgorithm(new BCryptHash());
        registerAlgorithm(new Argon2Hash());
        registerAlgorithm(new QAuthV1Hash());
        registerAlgorithm(new QAuthV11Hash());
    }

    // Algorithms are keyed by the upper-cased name from their @HashType annotation
    private void registerAlgorithm(HashAlgorithm algo) {
        // A class without the annotation is skipped, and a name already present is replaced by the
        // later registration.
        HashType annotation = algo.getClass().getAnnotation(HashType.class);
        if (annotation != null) {
            algorithms.put(annotation.value().toUpperCase(), algo);
        }
    }

    public String hash(String password, String salt, String hashType) {
        // hashType must not be null, since it is upper-cased before lookup; for example, sha512
        // and Sha512 resolve to the same key.
        HashAlgorithm hasher = algorithms.get(hashType.toUpperCase());
        if (hasher == null) {
            hasher = algorithms.get("SHA256");
        }
        return hasher.hash(password, salt);
    }

    public boolean check(String password, String hashed, String salt, String hashType) {
        HashAlgorithm hasher = algorithms.get(hashType.toUpperCase());
        // An unknown name checks with the algorithm that hash falls back to for it.
        if (hasher == null) {
            hasher = algorithms.get("SHA256");
        }
        return hasher.check(password, hashed, salt);
    }

    public Set<String> getAvailableAlgorithms() {
        // Returns the map's live key set rather than a copy.
        return algorithms.keySet();
    }
}

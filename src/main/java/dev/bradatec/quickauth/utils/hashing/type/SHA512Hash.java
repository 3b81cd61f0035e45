/*
 * Salted hex hashing with SHA-512, named SHA512 by its annotation.
 */
package dev.bradatec.quickauth.utils.hashing.type;

import dev.bradatec.quickauth.utils.hashing.HashType;

@HashType("SHA512")
public class SHA512Hash extends DigestHash {

    public SHA512Hash() {
        super("SHA-512");
    }
}

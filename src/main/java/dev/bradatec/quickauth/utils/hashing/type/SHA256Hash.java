/*
 * Salted hex hashing with SHA-256, named SHA256 by its annotation.
 */
package dev.bradatec.quickauth.utils.hashing.type;

import dev.bradatec.quickauth.utils.hashing.HashType;

@HashType("SHA256")
public class SHA256Hash extends DigestHash {

    public SHA256Hash() {
        super("SHA-256");
    }
}

/*
 * Salted hex hashing with MD5, named MD5 by its annotation.
 */
package dev.bradatec.quickauth.utils.hashing.type;

import dev.bradatec.quickauth.utils.hashing.HashType;

@HashType("MD5")
public class MD5Hash extends DigestHash {

    public MD5Hash() {
        super("MD5");
    }
}

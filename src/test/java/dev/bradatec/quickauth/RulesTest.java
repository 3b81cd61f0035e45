/*
 * Unit checks of password hashing and colour formatting that need no server.
 */
package dev.bradatec.quickauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bradatec.quickauth.utils.hashing.HashProvider;
import dev.bradatec.quickauth.utils.message.ColorUtil;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void everyHashTypeChecksItsOwnHashAndRefusesAWrongPassword() {
        HashProvider provider = new HashProvider();
        // Every available algorithm must produce a hash that is not the password, accept the
        // correct password with the type written in lower case, and reject a wrong one.
        assertEquals(7, provider.getAvailableAlgorithms().size());
        for (String type : provider.getAvailableAlgorithms()) {
            String hash = provider.hash("Secret123", "Alex", type);
            assertNotEquals("Secret123", hash, type);
            assertTrue(provider.check("Secret123", hash, "Alex", type.toLowerCase()), type);
            assertFalse(provider.check("Secret124", hash, "Alex", type), type);
        }
        assertEquals(new HashProvider().hash("Secret123", "Alex", "MD5"), provider.hash("Secret123", "Alex", "md5"));
        // The name changes the hash, so the same password gives different SHA256 hashes for Alex
        // and Bob.
        assertNotEquals(provider.hash("Secret123", "Alex", "SHA256"), provider.hash("Secret123", "Bob", "SHA256"));
        // A malformed hash or an unknown type returns false without throwing.
        assertFalse(provider.check("Secret123", "garbage", "Alex", "ARGON2"));
        assertFalse(provider.check("Secret123", "garbage", "Alex", "BCRYPT"));
        assertFalse(provider.check("Secret123", provider.hash("Secret123", "Alex", "MD5"), "Alex", "UNKNOWN"));
    }

    @Test
    void colorizeTranslatesCodesAndGradients() {
        // Codes are read in any case and output in lower case, while a lone `&` or an invalid `&z`
        // is left as it is.
        assertEquals("§aGreen §lbold §r& stays &z", ColorUtil.colorize("&aGreen &Lbold &r& stays &z"));
        // Three letters from FF0000 to 0000FF: the middle letter gets 80 for red and blue, half of
        // 255 rounded up to 128.
        assertEquals("§x§f§f§0§0§0§0A§x§8§0§0§0§8§0B§x§0§0§0§0§f§fC!", ColorUtil.colorize("<G:FF0000:0000FF>ABC</G>!"));
        assertEquals("§x§1§2§3§4§5§6X §8»", ColorUtil.colorize("<G:123456:ABCDEF>X</G> &8»"));
    }
}

/*
 * Checks the public API the way another plug-in would use it, fetched from the services manager:
 * setting and clearing login state, record lookups, account actions that return futures, driving
 * the captcha, and sounds and particles. Futures are read with `get()`. Where the plug-in finishes
 * work asynchronously, the test still waits with `until` before checking login state.
 */
package dev.bradatec.quickauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bradatec.quickauth.api.QuickAuthAPI;
import dev.bradatec.quickauth.data.PlayerStats;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class QuickAuthAPITest extends PluginTest {

    /** Obtained as the README shows other plug-ins. */
    private QuickAuthAPI api() {
        return Bukkit.getServicesManager().load(QuickAuthAPI.class);
    }

    @Test
    void authStateIsSetAndCleared() throws Exception {
        start();
        // The registered service is the same object the plug-in returns from `getAPI`.
        assertSame(plugin.getAPI(), api());
        Player alex = join("Alex", "10.0.0.1");
        // `forceAuthenticate` takes a player or a UUID, and either `logoutPlayer` or
        // `resetAuthentication` undoes it.
        api().forceAuthenticate(alex);
        assertTrue(api().isAuthenticated(alex.getUniqueId()));
        api().logoutPlayer(alex);
        assertFalse(api().isAuthenticated(alex));
        api().forceAuthenticate(alex.getUniqueId());
        api().resetAuthentication(alex);
        assertFalse(api().isAuthenticated(alex));

        registered("Bob", "10.0.0.2").quit();
        Player bob = join("Bob", "10.0.0.2");
        assertTrue(api().isAuthenticated(bob));
        bob.quit();
        // Clearing the kept session means Bob's next join from the same IP is not logged in.
        api().clearSession(bob.getUniqueId());
        assertFalse(api().isAuthenticated(join("Bob", "10.0.0.2")));
    }

    @Test
    void lookUpsAnswerFromTheStore() throws Exception {
        start();
        Player alex = registered("Alex", "10.0.0.1");
        registered("Bob", "10.0.0.1");
        // Lookups ignore case and return the name as stored. An unknown name completes the future
        // with null instead of failing it.
        assertEquals("Alex", api().getPlayerData("ALEX").get().getPlayerName());
        assertEquals("10.0.0.1", api().getPlayerDataSync("alex").getLastIp());
        assertNull(api().getPlayerData("Ghost").get());
        PlayerStats stats = api().getPlayerStats("Alex").get();
        // Bob shares Alex's last IP, so Bob is Alex's only alt, and Alex is not listed as his own
        // alt.
        assertEquals(List.of("Bob"), stats.getAltAccounts());
        assertEquals(alex.getUniqueId(), stats.getUuid());
        assertEquals(0, api().getPlaytime(alex.getUniqueId()));
        assertEquals(stats.getLastSeen().getTime(), api().getLastLogin(alex.getUniqueId()));
        assertEquals(List.of("Alex", "Bob"), api().getAltAccounts("10.0.0.1").get());
    }

    @Test
    void accountActionsRegisterLogInChangeAndDelete() throws Exception {
        start();
        Player alex = join("Alex", "10.0.0.1");
        // "password" is refused while PASSWORD is accepted. A second registration of the same
        // player returns false.
        assertFalse(api().registerPlayer(alex, "password").get());
        assertTrue(api().registerPlayer(alex, PASSWORD).get());
        until(() -> authenticated(alex));
        assertFalse(api().registerPlayer(alex, PASSWORD).get());
        assertTrue(api().changePassword("Alex", "Other456").get());
        alex.quit();

        Player again = join("Alex", "10.0.0.2");
        // A new IP prevents a session restore, so after the password change the old password fails
        // and the new one works.
        assertFalse(api().loginPlayer(again, PASSWORD).get());
        assertTrue(api().loginPlayer(again, "Other456").get());
        until(() -> authenticated(again));
        // Deletion succeeds only once, and changing the password of a deleted account returns
        // false.
        assertTrue(api().deleteAccount("Alex").get());
        assertFalse(api().deleteAccount("Alex").get());
        assertFalse(api().changePassword("Alex", "Third789").get());
    }

    @Test
    void captchaCanBeDrivenByOtherPlugins() throws Exception {
        // With the minimum and maximum both 5, every captcha has exactly five digits.
        start("settings.captcha.enabled", true, "settings.captcha.min_numbers", 5, "settings.captcha.max_numbers", 5);
        assertTrue(api().isCaptchaEnabled() && api().isCaptchaRequiredOnRegister());
        assertFalse(api().isCaptchaRequiredOnLogin());
        Player alex = join("Alex");
        String display = api().generateCaptcha(alex);
        assertTrue(api().hasCaptcha(alex));
        assertTrue(api().getCaptchaCommand(alex).matches("/captcha \\d{4} <code>"));
        // The answer is the display with colour codes and spaces stripped.
        String answer = plain(display).replace(" ", "");
        assertEquals(5, answer.length());
        assertFalse(api().checkCaptcha(alex, answer + "0"));
        // An extra digit fails, surrounding spaces are trimmed, and a correct answer removes the
        // captcha.
        assertTrue(api().checkCaptcha(alex, " " + answer + " "));
        assertFalse(api().hasCaptcha(alex));
        api().generateCaptcha(alex);
        api().removeCaptcha(alex);
        assertFalse(api().hasCaptcha(alex));
        assertEquals("/captcha <code>", api().getCaptchaCommand(alex));
    }

    @Test
    void soundsAndParticlesPlayOnRequest() throws Exception {
        start("settings.particles.enabled", true);
        Player alex = join("Alex");
        api().playSound(alex, "LOGIN_FAIL");
        api().playSound(alex, "no_such_type");
        api().spawnParticles(alex);
        // LOGIN_FAIL plays ENTITY_VILLAGER_NO at volume 1.0 and pitch 1.0. The unknown type prints
        // nothing, since the particle line follows directly, and the particles appear at the
        // player's location.
        assertTrue(output.toString().contains("[Alex] sound ENTITY_VILLAGER_NO volume 1.0 pitch 1.0\n[particles] HEART x30 at world 0.0 65.0 0.0"));
    }
}

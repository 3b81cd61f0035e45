/*
 * Drives the player commands register, login, changepassword, logout and captcha through typed
 * chat and direct dispatch, checking messages, authentication state, stored account fields and
 * kicks. Each test starts the plugin with optional setting overrides; waitFor and until are used
 * after register, login and kicks, whose results are awaited rather than read at once.
 */
package dev.bradatec.quickauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AuthCommandsTest extends PluginTest {

    @Test
    void registerStoresTheAccountAndWelcomes() throws Exception {
        // Both extras are switched on so the welcome command, the sound and the particles show up
        // in the output.
        start("settings.after_registration_commands.enabled", true, "settings.particles.enabled", true);
        Player alex = join("Alex", "127.0.0.5");
        type(alex, "/reg Secret123 Secret123");
        waitFor(alex, "Keep your password safe.");
        assertTrue(got(alex, "You have registered.") && got(alex, "Welcome to the server!"));
        assertTrue(authenticated(alex));
        // Under default settings new accounts are hashed with QAUTHV1, and the joining IP is
        // stored.
        assertEquals("QAUTHV1", plugin.getDatabase().getPlayerData("Alex").getHashType());
        assertEquals("127.0.0.5", plugin.getDatabase().getPlayerData("Alex").getLastIp());
        // The after-registration command runs with the player's name filled in.
        assertTrue(got(server.getConsoleSender().getMessages(), "/say Welcome Alex!"));
        assertTrue(output.toString().contains("[Alex] sound ENTITY_PLAYER_LEVELUP"));
        assertTrue(output.toString().contains("[particles] HEART x30"));
    }

    @Test
    void registerRefusesBadInputAndUnsafePasswords() throws Exception {
        // A maximum of 12 makes the thirteen-letter password in the list below too long.
        start("settings.password_max", 12);
        registered("Alex", "127.0.0.5").quit();
        Player again = join("Alex", "127.0.0.6");
        // A registered name may only type the login commands, so the check is reached directly.
        assertFalse(type(again, "/register Secret123 Secret123"));
        server.dispatchCommand(again, "register Secret123 Secret123");
        assertTrue(got(again, "already registered"));

        // Alexander is a new name, so each refusal below comes from the password rules, not from
        // an existing account.
        Player bob = join("Alexander");
        type(bob, "/register Secret123");
        assertTrue(got(bob, "Usage: /register"));
        type(bob, "/register Secret123 Secret124");
        assertTrue(got(bob, "do not match"));
        // Each is refused: PassWord in mixed case, the player's own name in upper case, four
        // letters, and thirteen letters; messages are cleared so each check sees only its own
        // reply.
        for (String unsafe : List.of("PassWord", "ALEXANDER", "abcd", "abcdefghijklm")) {
            bob.getMessages().clear();
            type(bob, "/register " + unsafe + " " + unsafe);
            assertTrue(got(bob, "not safe"), unsafe);
        }
        // Five letters pass where four did not.
        type(bob, "/register abcde abcde");
        waitFor(bob, "You have registered.");
    }

    @Test
    void registerTakesOnePasswordWithoutConfirmation() throws Exception {
        // Without confirmation, two arguments are a usage error and one is enough.
        start("settings.require_password_confirm", false);
        Player alex = join("Alex");
        type(alex, "/register Secret123 Secret123");
        assertTrue(got(alex, "Usage: /register"));
        type(alex, "/register Secret123");
        waitFor(alex, "You have registered.");
    }

    @Test
    void loginAuthenticatesWithTheRightPasswordOnly() throws Exception {
        start();
        registered("Alex", "127.0.0.5").quit();
        Player alex = join("Alex", "127.0.0.6");
        assertFalse(authenticated(alex));
        type(alex, "/login");
        assertTrue(got(alex, "Usage: /login"));
        // /l is accepted as an alias of login.
        type(alex, "/l Wrong123");
        waitFor(alex, "Wrong password.");
        assertFalse(authenticated(alex));
        type(alex, "/l Secret123");
        waitFor(alex, "Welcome back, enjoy your game!");
        assertTrue(got(alex, "You have logged in.") && authenticated(alex));
        // Only the successful login is counted; the wrong attempt leaves the count at 1.
        assertEquals(1, plugin.getDatabase().getPlayerStats("Alex").getLoginCount());

        Player bob = join("Bob");
        // Sent by dispatch rather than typed; an unregistered name gets the not-registered reply.
        server.dispatchCommand(bob, "login Secret123");
        assertTrue(got(bob, "not registered"));
    }

    @Test
    void failedLoginsKickThenBanTheIp() throws Exception {
        // Kick at the second failure and IP ban at the third; the count survives the kick, because
        // the third wrong password comes after rejoining.
        start("settings.brute_force_protection.kick_at", 2, "settings.brute_force_protection.ip_ban_at", 3);
        registered("Alex", "10.0.0.1").quit();
        Player alex = join("Alex", "10.0.0.2");
        type(alex, "/login Wrong1");
        waitFor(alex, "Wrong password.");
        assertTrue(alex.isOnline());
        type(alex, "/login Wrong2");
        waitFor(alex, "kicked: QuickAuth » Wrong password.");
        assertFalse(alex.isOnline());

        alex = join("Alex", "10.0.0.2");
        type(alex, "/login Wrong3");
        waitFor(alex, "kicked: QuickAuth » Too many failed logins. Your IP is banned for 10 minutes.");
        // The banned IP cannot join at all, which join reports as null, while the same name from
        // another IP still gets in.
        assertNull(join("Alex", "10.0.0.2"));
        assertTrue(join("Alex", "10.0.0.3").isOnline());
    }

    @Test
    void changePasswordReplacesTheOldOne() throws Exception {
        start();
        Player alex = registered("Alex", "127.0.0.5");
        // /cp with one argument shows the changepassword usage; /changepass is another alias.
        type(alex, "/cp Secret123");
        assertTrue(got(alex, "Usage: /changepassword"));
        type(alex, "/changepass Wrong123 Other456");
        assertTrue(got(alex, "current password is wrong"));
        // The new password must pass the same safety rules as at registration.
        type(alex, "/changepassword Secret123 password");
        assertTrue(got(alex, "not safe"));
        type(alex, "/changepassword Secret123 Other456");
        assertTrue(got(alex, "Your password was changed."));
        alex.quit();

        alex = join("Alex", "127.0.0.6");
        // Changing the password needs a login first.
        server.dispatchCommand(alex, "cp Other456 Third789");
        assertTrue(got(alex, "You are not logged in."));
        // After rejoining, only the new password works.
        type(alex, "/login Secret123");
        waitFor(alex, "Wrong password.");
        type(alex, "/login Other456");
        waitFor(alex, "You have logged in.");
    }

    @Test
    void logoutNeedsConfirmationAndDropsTheSession() throws Exception {
        start();
        Player alex = registered("Alex", "127.0.0.5");
        type(alex, "/logout");
        // The first /logout only asks for a repeat within 5 seconds; the second kicks.
        assertTrue(got(alex, "again within 5 seconds") && alex.isOnline());
        type(alex, "/logout");
        assertTrue(got(alex, "kicked: QuickAuth » You have logged out."));
        assertTrue(output.toString().contains("[Alex] sound ENTITY_ENDERMAN_TELEPORT"));
        // Rejoining from the same IP does not restore the session.
        alex = join("Alex", "127.0.0.5");
        assertFalse(authenticated(alex));
        assertTrue(got(alex, "Log in with /login"));
    }

    /** The command the last prompt shows, with the code in place of {@code <code>}. */
    private static String answer(Player player) {
        // Worked: a last message "...captcha: 4 7 1 and type /captcha <code>" gives the code "471"
        // once spaces are removed, and the result "/captcha 471".
        String last = plain(player.getMessages().get(player.getMessages().size() - 1));
        String code = last.substring(last.indexOf("captcha: ") + 9, last.indexOf(" and type")).replace(" ", "");
        return last.substring(last.indexOf("/captcha")).replace("<code>", code);
    }

    @Test
    void captchaHoldsTheCommandAndEndsAfterThreeWrongAnswers() throws Exception {
        start("settings.captcha.enabled", true);
        Player alex = join("Alex");
        assertTrue(got(alex, "Solve the captcha"));
        // With captcha on, register is held until the captcha is solved, so the player stays
        // unauthenticated.
        type(alex, "/register Secret123 Secret123");
        assertFalse(authenticated(alex));
        // Appending 0 makes each answer wrong; three of them end the captcha.
        for (int i = 0; i < 3; i++) type(alex, answer(alex) + "0");
        assertTrue(got(alex, "Three wrong answers. Start again."));
        // No argument and three arguments both give the usage text.
        for (String line : List.of("/captcha", "/captcha 1 2 3")) {
            alex.getMessages().clear();
            type(alex, line);
            assertTrue(got(alex, "Usage: /captcha"), line);
        }
        // With the captcha ended, an answer is refused instead of checked.
        type(alex, "/captcha 1");
        assertTrue(got(alex, "No captcha is needed now."));

        // Registering again starts a new captcha; after a try of 1, the code from the latest
        // prompt solves it and the held register then completes.
        type(alex, "/register Secret123 Secret123");
        type(alex, "/captcha 1");
        type(alex, answer(alex));
        assertTrue(got(alex, "Captcha solved."));
        waitFor(alex, "You have registered.");
    }

    @Test
    void tabCompletionGivesThePlaceholderHints() throws Exception {
        start();
        Player alex = join("Alex");
        // Hints follow the argument position: the second register argument shows <confirm>, the
        // second changepassword argument <new_password>.
        assertEquals(List.of("<password>"), server.tabComplete(alex, "register "));
        assertEquals(List.of("<confirm>"), server.tabComplete(alex, "reg a "));
        assertEquals(List.of("<password>"), server.tabComplete(alex, "login "));
        assertEquals(List.of("<new_password>"), server.tabComplete(alex, "changepassword a "));
        assertEquals(List.of("<code>"), server.tabComplete(alex, "captcha "));
        // The console gets no hints.
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "login "));
    }

    @Test
    void refusesLoggedInPlayersPlayersWithoutPermissionAndTheConsole() throws Exception {
        start();
        Player alex = registered("Alex", "127.0.0.5");
        type(alex, "/login Secret123");
        assertTrue(got(alex, "You are already logged in."));
        Player bob = join("Bob");
        // Without quickauth.use even register is refused.
        bob.setPermission("quickauth.use", false);
        type(bob, "/register Secret123 Secret123");
        assertTrue(got(bob, "You do not have permission."));
        // Login needs a player, so the console is refused.
        assertTrue(got(console("login Secret123"), "Only players can use this command."));
    }
}

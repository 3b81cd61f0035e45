/*
 * Checks how the plug-in treats players before and after login: which joins are refused, the
 * repeating reminder loop with its countdown bar and timeout kick, cleanup on quit, and which
 * actions are blocked until login. Each test configures the plug-in with `start`, drives players
 * with `join`, `registered` and `type`, and reads their messages with `got`. Repeating work runs
 * only when the test advances the scheduler. `until` polls for results that finish on other
 * threads.
 */
package dev.bradatec.quickauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class AuthListenerTest extends PluginTest {

    @Test
    void joinChecksNamesSessionsDuplicatesCaseAndAccountsPerIp() throws Exception {
        start("settings.max_accounts_per_ip", 1);
        // Each of these five names is expected to get the same nickname refusal, whichever rule
        // rejects it.
        for (String name : List.of("ab", "Admin_2", "MODERATOR", "bad-name", "abcdefghijklmnopq")) {
            assertTrue(got(join(name), "kicked: QuickAuth » This nickname is not allowed."), name);
        }
        // Alex quits while logged in, which leaves a session, so the rejoin from the same IP on
        // the next line is restored without a password.
        registered("Alex", "10.0.0.1").quit();
        Player alex = join("Alex", "10.0.0.1");
        assertTrue(got(alex, "Your session was restored.") && authenticated(alex));
        // The registered name in another case, even from a fresh IP, is refused, and the message
        // gives the stored spelling.
        assertTrue(got(join("ALEX", "10.0.0.3"), "kicked: QuickAuth » Log in as Alex, with that exact case."));
        assertTrue(got(join("Bob", "10.0.0.1"), "kicked: QuickAuth » Too many accounts are registered from your IP."));
        assertTrue(join("Bob", "10.0.0.4").isOnline());
        assertTrue(got(join("Alex", "10.0.0.2"), "kicked: QuickAuth » You are already logged in."));
    }

    @Test
    void authLoopRemindsShowsTheCountdownAndKicksOnTimeout() throws Exception {
        start("settings.auth_timeout", 2, "visual.chat_interval", 1, "visual.bossbar.color", "blue");
        Player alex = join("Alex");
        // After 21 ticks the player has exactly two messages, and the bar is still full at two
        // seconds left.
        server.getScheduler().advance(21);
        assertEquals(2, alex.getMessages().size());
        assertEquals("Time left to log in: 2s", plain(alex.getBossBars().get(0).getTitle()));
        assertEquals(1.0, alex.getBossBars().get(0).getProgress());
        assertEquals("Register / /register <password> <password>", alex.getLastTitle());
        assertTrue(alex.hasPotionEffect(PotionEffectType.BLINDNESS));
        Thread.sleep(1000);
        server.getScheduler().advance(20);
        assertEquals(0.5, alex.getBossBars().get(0).getProgress());
        Thread.sleep(1000);
        // The timeout kick may land on a later tick or another thread, so the test polls instead
        // of asserting at once.
        until(() -> !alex.isOnline());
        assertTrue(got(alex, "kicked: QuickAuth » You took too long to log in."));
        assertTrue(alex.getBossBars().isEmpty());
    }

    @Test
    void authLoopStopsOnceThePlayerLogsIn() throws Exception {
        start("visual.chat_interval", 1);
        Player alex = registered("Alex", "10.0.0.1");
        // The count is taken after registering, so only reminders sent later could change it.
        int shown = alex.getMessages().size();
        server.getScheduler().advance(200);
        assertEquals(shown, alex.getMessages().size());
        assertTrue(alex.getBossBars().isEmpty());
        assertFalse(alex.hasPotionEffect(PotionEffectType.BLINDNESS));
    }

    @Test
    void quitClearsTheStateOfAPlayerNotLoggedIn() throws Exception {
        start();
        Player alex = join("Alex", "10.0.0.1");
        server.getScheduler().tick();
        alex.quit();
        assertTrue(alex.getBossBars().isEmpty());
        registered("Alex", "10.0.0.1").quit();
        // A session is kept only for a player who left logged in.
        Player again = join("Alex", "10.0.0.1");
        assertTrue(authenticated(again));
    }

    private boolean cancelled(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Test
    void lockDownCancelsEverythingUntilLogin() throws Exception {
        start();
        Player alex = join("Alex");
        Player bob = join("Bob");
        Location from = alex.getLocation();
        PlayerMoveEvent walk = new PlayerMoveEvent(alex, from, from.clone().add(1, 0, 0));
        server.getPluginManager().callEvent(walk);
        assertEquals(from.getX(), walk.getTo().getX());
        PlayerMoveEvent fall = new PlayerMoveEvent(alex, from, from.clone().add(0, -1, 0));
        server.getPluginManager().callEvent(fall);
        assertEquals(from.getY() - 1, fall.getTo().getY());

        // `type` is false when the preprocess event was cancelled: `/spawn` is blocked with a
        // message, while `/captcha` is let through.
        assertFalse(type(alex, "/spawn"));
        assertTrue(got(alex, "Log in before using commands."));
        assertTrue(type(alex, "/captcha 1"));
        List<Event> events = List.of(new AsyncPlayerChatEvent(alex, "hi"), new PlayerInteractEvent(alex), new PlayerDropItemEvent(alex),
            new InventoryClickEvent(alex), new InventoryDragEvent(alex), new EntityDamageEvent(alex), new EntityDamageByEntityEvent(alex, bob));
        for (Event event : events) assertTrue(cancelled(event), event.getClass().getSimpleName());

        type(alex, "/register Secret123 Secret123");
        type(bob, "/register Secret123 Secret123");
        // Registration completes off the main thread, so the test ticks until both players count
        // as logged in.
        until(() -> authenticated(alex) && authenticated(bob));
        for (Event event : events) {
            event.setCancelled(false);
            assertFalse(cancelled(event), event.getClass().getSimpleName());
        }
        assertTrue(type(alex, "/spawn"));
    }
}

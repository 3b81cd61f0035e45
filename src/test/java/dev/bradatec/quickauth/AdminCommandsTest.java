/*
 * Runs the quath admin command against a started plugin and checks its replies, the account store
 * and the files it writes. Each test starts the plugin with optional setting overrides, creates
 * players with join or registered, and reads console replies line by line.
 */
package dev.bradatec.quickauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends PluginTest {

    @Test
    void helpListsTheSubcommandsForAdminsOnly() throws Exception {
        start();
        List<String> help = console("quath");
        // The console sees eight help lines, the first describing help itself.
        assertEquals(8, help.size());
        assertTrue(help.get(0).startsWith("/quath help"));
        // Subcommand names ignore case: HELP prints the same lines.
        assertEquals(help, console("quath HELP"));
        Player alex = registered("Alex", "127.0.0.5");
        // A plain registered player is refused the whole command, help included.
        type(alex, "/quath");
        assertTrue(got(alex, "You do not have permission."));
    }

    @Test
    void forceAuthenticatesAnOnlinePlayer() throws Exception {
        start();
        Player alex = join("Alex");
        assertTrue(got(console("quath force Alex"), "Alex is now logged in."));
        // Force both marks the player authenticated and tells them an administrator did it.
        assertTrue(authenticated(alex) && got(alex, "An administrator logged you in."));
        // Only online players can be forced; an unknown name gets its own reply.
        assertTrue(got(console("quath force Ghost"), "Player Ghost is not online."));
    }

    @Test
    void removeDeletesTheAccount() throws Exception {
        start();
        registered("Alex", "127.0.0.5");
        // Lower-case alex removes the account stored as Alex, since the store matches names
        // ignoring case; the reply echoes the typed name.
        assertTrue(got(console("quath remove alex"), "The account of alex was removed."));
        assertNull(plugin.getDatabase().getPlayerData("Alex"));
        // A second removal finds no account.
        assertTrue(got(console("quath remove Alex"), "not registered"));
    }

    @Test
    void setSpawnPlacesNewAndRegisteredPlayersAcrossRestarts() throws Exception {
        // With teleport on join, new players are sent to the first spawn and registered ones to
        // DEFAULT, as the checks after the restart show.
        start("settings.teleport_to_spawn_on_join", true);
        Player admin = registered("Boss", "10.0.0.1");
        admin.setOp(true);
        admin.move(new Location(admin.getWorld(), 10, 70, 10));
        type(admin, "/quath setspawn first");
        admin.move(new Location(admin.getWorld(), 20, 80, 20));
        // The reply echoes the spawn name as typed.
        type(admin, "/quath setspawn DEFAULT");
        assertTrue(got(admin, "Spawn DEFAULT set to your position."));
        // Setting a spawn needs a position, so the console is refused.
        assertTrue(got(console("quath setspawn first"), "Only players can use this command."));

        // Both spawns are still in effect after the restart, so they are kept across it.
        restart();
        assertEquals(10, join("Newbie", "10.0.0.2").getLocation().getX());
        Player back = join("Boss", "10.0.0.3");
        assertEquals(20, back.getLocation().getX());
        back.move(new Location(back.getWorld(), 5, 64, 5));
        // After a successful login Boss is put back at the DEFAULT spawn, height 80, not the 64
        // moved to before.
        type(back, "/login Secret123");
        until(() -> authenticated(back));
        assertEquals(80, back.getLocation().getY());
    }

    @Test
    void altsListsTheAccountsOnTheLastIp() throws Exception {
        start();
        registered("Alex", "10.0.0.1");
        registered("Bob", "10.0.0.1");
        registered("Carl", "10.0.0.2");
        // Bob is matched ignoring case; every account on Bob's IP is listed, Bob included, oldest
        // first, while Carl on another IP is left out.
        assertEquals(List.of("QuickAuth » Accounts on 10.0.0.1:", "Alex, Bob"), console("quath alts bob"));
        assertTrue(got(console("quath alts Ghost"), "not registered"));
    }

    @Test
    void statsShowsTheStoredAccount() throws Exception {
        start();
        registered("Alex", "10.0.0.1");
        registered("Bob", "10.0.0.1");
        List<String> stats = console("quath stats Alex");
        assertEquals("--- Stats for Alex ---", stats.get(0));
        assertTrue(stats.get(1).matches("Registered: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The slice skips the header, the registration time and the line after it; Alex's one alt
        // is Bob, as the account's own name is not counted.
        assertEquals(List.of("Last IP: 10.0.0.1", "Playtime: 00:00:00", "Alt accounts: 1"), stats.subList(3, 6));
        assertTrue(got(console("quath stats Ghost"), "QuickAuth » This name is not registered."));
    }

    @Test
    void backupsAreCreatedListedAndRestored() throws Exception {
        start();
        registered("Alex", "10.0.0.1");
        // Registering makes no backup, so the list starts empty.
        assertTrue(got(console("quath backup list"), "There are no backups."));
        assertTrue(got(console("quath backup create"), "Backup created."));
        List<String> list = console("quath backup list");
        assertEquals("QuickAuth » Backups, newest first:", list.get(0));
        // The line after the header is the indented file name of the new backup.
        String name = list.get(1).trim();
        assertTrue(Files.exists(dataFolder().toPath().resolve("backups").resolve(name)));
        // Bob is added after the backup, so the restore must drop him while Alex stays.
        registered("Bob", "10.0.0.2");

        assertTrue(got(console("quath backup restore nothing.db"), "No such backup"));
        // A name leading out of the backup folder is refused like an unknown one, because restore
        // only accepts names found in the folder listing.
        assertTrue(got(console("quath backup restore ../database.db"), "No such backup"));
        assertTrue(got(console("quath backup restore " + name), "Backup restored."));
        assertNull(plugin.getDatabase().getPlayerData("Bob"));
        // Reads work at once after the restore, as the store is closed and opened again around the
        // copy.
        assertNotNull(plugin.getDatabase().getPlayerData("Alex"));
    }

    @Test
    void reloadReadsConfigAndLanguageAgain() throws Exception {
        start();
        // Switching the locale in config.yml on disk and reloading turns both the reload reply and
        // later join messages Russian.
        Files.writeString(dataFolder().toPath().resolve("config.yml"),
            Files.readString(dataFolder().toPath().resolve("config.yml")).replace("locale: en_en", "locale: ru_ru"));
        assertEquals(List.of("QuickAuth » Настройки и язык перезагружены."), console("quath reload"));
        assertTrue(got(join("Alex"), "Добро пожаловать!"));
    }

    @Test
    void tabCompletionAndUnknownSubcommands() throws Exception {
        start();
        console("quath backup create");
        List<String> subcommands = server.tabComplete(server.getConsoleSender(), "quath ");
        // The console gets all eight subcommands in a fixed order.
        assertEquals(List.of("force", "remove", "setspawn", "alts", "stats", "backup", "reload", "help"), subcommands);
        assertEquals(List.of("first"), server.tabComplete(server.getConsoleSender(), "quath setspawn f"));
        // One backup exists, so restore offers exactly one name.
        assertEquals(1, server.tabComplete(server.getConsoleSender(), "quath backup restore ").size());
        Player alex = join("Alex");
        // A player without admin rights gets no completions.
        assertEquals(List.of(), server.tabComplete(alex, "quath "));
        // Force completes the names of online players.
        assertEquals(List.of("Alex"), server.tabComplete(server.getConsoleSender(), "quath force "));
        assertTrue(got(console("quath nonsense"), "Unknown subcommand."));
    }
}

/*
 * Checks work that runs in the background or outlives a restart: the playtime count, sessions tied
 * to an IP with an expiry, auto-purge, SQLite and MySQL storage, the hash type kept for each
 * account, matching keys across language files, and warnings for bad sound and particle settings.
 * `restart` enables the plug-in again on the same data folder, so only what was stored survives.
 * Time-based checks combine real sleeps with scheduler ticks, because the plug-in measures time
 * from the clock but runs its tasks on ticks.
 */
package dev.bradatec.quickauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class BackgroundTest extends PluginTest {

    @Test
    void playtimeGrowsByTheTimeLoggedIn() throws Exception {
        start();
        Player alex = registered("Alex", "10.0.0.1");
        // Just over a real second passes, then 100 ticks let the playtime task run, so the count
        // reads 1 whole second.
        Thread.sleep(1100);
        server.getScheduler().advance(100);
        long playtime = plugin.getAPI().getPlaytime(alex.getUniqueId());
        assertEquals(1, playtime);
        // After more ticks the stored statistic equals the value the API reported, which shows the
        // task also writes it to the database.
        server.getScheduler().advance(100);
        assertEquals(playtime, plugin.getDatabase().getPlayerStats("Alex").getPlaytimeSeconds());
    }

    @Test
    void sessionsAreBoundToTheIpAndExpire() throws Exception {
        start("settings.session_timeout", 1);
        registered("Alex", "10.0.0.1").quit();
        Player elsewhere = join("Alex", "10.0.0.2");
        assertFalse(authenticated(elsewhere));
        elsewhere.quit();
        Thread.sleep(1100);
        server.getScheduler().advance(6000);
        assertFalse(authenticated(join("Alex", "10.0.0.1")));
    }

    @Test
    void autoPurgeDeletesAccountsInactiveForTheDays() throws Exception {
        start("settings.auto_purge.enabled", true, "settings.auto_purge.days", 30);
        registered("Alex", "10.0.0.1").quit();
        registered("Bob", "10.0.0.2").quit();
        // Opens the SQLite file directly to set Alex's last login 31 days back (31 × 86,400,000
        // ms), past the 30-day limit; Bob keeps his current time.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "database.db"));
             PreparedStatement statement = connection.prepareStatement("UPDATE quickauth_accounts SET last_login = ? WHERE name = ?")) {
            statement.setLong(1, System.currentTimeMillis() - 31L * 86_400_000L);
            statement.setString(2, "Alex");
            statement.executeUpdate();
        }
        // 1,728,000 ticks are one day at 20 ticks per second (24 × 3600 × 20), enough for the
        // purge task to run; it is expected to delete only Alex.
        server.getScheduler().advance(1_728_000);
        assertNull(plugin.getDatabase().getPlayerData("Alex"));
        assertNotNull(plugin.getDatabase().getPlayerData("Bob"));
    }

    private void loginAfterRestart(String name) throws Exception {
        restart();
        Player player = join(name, "10.9.9.9");
        type(player, "/login " + PASSWORD);
        waitFor(player, "You have logged in.");
    }

    @Test
    void sqliteKeepsAccountsInTheDataFolder() throws Exception {
        start();
        registered("Alex", "10.0.0.1");
        assertTrue(new File(dataFolder(), "database.db").isFile());
        loginAfterRestart("Alex");
    }

    @Test
    void mysqlStoresAccountsOnTheServer() throws Exception {
        start("database.type", "MYSQL");
        // Removes any Mya left in the external database first, so the registration on the next
        // line starts from no account.
        console("quath remove Mya");
        registered("Mya", "10.0.0.1");
        loginAfterRestart("Mya");
        // The lookup with a lower-case name still finds Mya's record.
        assertEquals("10.0.0.1", plugin.getDatabase().getPlayerStats("mya").getLastIp());
        // With MySQL as the store, the backup command reports that it could not create a backup.
        assertTrue(got(console("quath backup create"), "The backup could not be created."));
        assertTrue(got(console("quath remove Mya"), "was removed"));
    }

    @Test
    void eachAccountKeepsTheHashTypeItWasStoredWith() throws Exception {
        List<String> types = List.of("QAUTHV1", "QAUTHV1.1", "MD5", "SHA256", "SHA512", "BCRYPT", "ARGON2", "WHIRLPOOL");
        start();
        File config = new File(dataFolder(), "config.yml");
        for (int i = 0; i < types.size(); i++) {
            YamlConfiguration settings = YamlConfiguration.loadConfiguration(config);
            settings.set("security.hash_type", types.get(i));
            settings.save(config);
            console("quath reload");
            registered("Hash" + i, "10.0.0." + i).quit();
            assertEquals(types.get(i), plugin.getDatabase().getPlayerData("Hash" + i).getHashType());
        }
        for (int i = 0; i < types.size(); i++) loginAfterRestart("Hash" + i);
    }

    private static Map<?, ?> load(String locale) throws Exception {
        return new Yaml().load(Files.readString(Path.of("src/main/resources/lang/" + locale + ".yml")));
    }

    /**
     * Flattens nested maps into dotted paths and adds list lengths, as in `a.b[3]`, so two locales
     * compare equal only with the same keys and the same list sizes.
     */
    private static Set<String> keys(String prefix, Map<?, ?> map) {
        Set<String> keys = new TreeSet<>();
        map.forEach((key, value) -> {
            if (value instanceof Map) keys.addAll(keys(prefix + key + ".", (Map<?, ?>) value));
            else keys.add(prefix + key + (value instanceof List ? "[" + ((List<?>) value).size() + "]" : ""));
        });
        return keys;
    }

    @Test
    void languagesAndColours() throws Exception {
        Set<String> english = keys("", load("en_en"));
        for (String locale : List.of("ru_ru", "pl_pl", "uk_ua")) assertEquals(english, keys("", load(locale)), locale);
        start("settings.locale", "pl_pl");
        Player alex = join("Alex");
        // The first message is the Polish welcome with the plug-in prefix, and the colour codes
        // expected in it come from the gradient formatting.
        assertTrue(alex.getMessages().get(0).startsWith("§x§f§f§f§f§f§fQ§x"));
        assertTrue(alex.getMessages().get(0).endsWith("§8» §eWitaj! Zarejestruj się: §f/register <hasło> <hasło>"));
    }

    @Test
    void unknownSoundsAndParticlesAreWarnedAbout() throws Exception {
        start("settings.particles.enabled", true, "settings.particles.type", "nonsense",
            "settings.sounds.register_success.sound", "NO_SUCH_SOUND");
        List<String> warnings = new ArrayList<>();
        // Collects messages from the plug-in logger. It is removed in `finally`, so it is detached
        // even when registration fails.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        plugin.getLogger().addHandler(handler);
        try {
            registered("Alex", "10.0.0.1");
        } finally {
            plugin.getLogger().removeHandler(handler);
        }
        // The bad particle type falls back to HEART and is still shown, while the invalid sound
        // plays nothing for Alex.
        assertTrue(output.toString().contains("[particles] HEART x30"));
        assertFalse(output.toString().contains("[Alex] sound"));
        assertTrue(got(warnings, "Invalid sound for register_success"));
        assertTrue(got(warnings, "Invalid particle type: nonsense. Using HEART instead."));
    }
}

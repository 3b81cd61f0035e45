package dev.bradatec.quickauth;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in in the stand-in server as the console host does, with the bundled config.yml
 * and the given settings over it, and drives players through it.
 */
abstract class PluginTest {
    static final String PASSWORD = "Secret123";

    @TempDir
    Path dir;
    Server server;
    QuickAuth plugin;
    final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Pairs of a dotted path and its value, written over the bundled config.yml.
     */
    void start(Object... settings) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(new File(dataFolder(), "config.yml"));
        restart();
    }

    /**
     * Enables the plug-in again on the same data folder, as after a server restart.
     */
    void restart() throws Exception {
        stop();
        server = new Server(new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (QuickAuth) server.loadPlugin(dir.toFile());
    }

    @AfterEach
    void stop() {
        if (server != null) server.disablePlugins();
        server = null;
    }

    File dataFolder() {
        return new File(dir.toFile(), "QuickAuth");
    }

    Player join(String name) {
        return join(name, "127.0.0.1");
    }

    Player join(String name, String ip) {
        return server.join(name, ip);
    }

    /**
     * The player types a line starting with a slash.
     */
    boolean type(Player player, String line) {
        return !server.playerCommand(player, line).isCancelled();
    }

    List<String> console(String line) {
        int from = server.getConsoleSender().getMessages().size();
        server.dispatchCommand(server.getConsoleSender(), line);
        List<String> all = server.getConsoleSender().getMessages();
        return all.subList(from, all.size()).stream().map(PluginTest::plain).toList();
    }

    static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    static boolean got(List<String> messages, String text) {
        return messages.stream().anyMatch(message -> plain(message).contains(text));
    }

    static boolean got(Player player, String text) {
        return got(player.getMessages(), text);
    }

    /**
     * Ticks the server until the condition holds, for work handed to other threads.
     */
    void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in time; output:\n" + output);
            server.getScheduler().tick();
            Thread.sleep(2);
        }
    }

    void waitFor(Player player, String text) throws InterruptedException {
        until(() -> got(player, text));
    }

    Player registered(String name, String ip) throws InterruptedException {
        Player player = join(name, ip);
        type(player, "/register " + PASSWORD + " " + PASSWORD);
        waitFor(player, "You have registered.");
        return player;
    }

    boolean authenticated(Player player) {
        return plugin.getAPI().isAuthenticated(player);
    }
}

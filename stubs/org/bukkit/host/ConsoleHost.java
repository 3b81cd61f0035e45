// Console host for the server API stand-in in stubs/: it loads the plug-in as a server would and
// drives it from standard input. Not the real server.
package org.bukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Server;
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

/**
 * Reads plugin.yml, enables the plug-in with its data in plugins/ under the working folder, ticks
 * 20 times a second and carries out one line of input at a time.
 */
public final class ConsoleHost {
    private static final String END = "\u0000end";

    private final Server server = new Server(System.out);

    private ConsoleHost() {
    }

    public static void main(String[] args) throws Exception {
        new ConsoleHost().run();
    }

    private void run() throws Exception {
        server.loadPlugin(new File("plugins"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception e) {
                System.err.println("Cannot read input: " + e.getMessage());
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.currentTimeMillis();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null) {
                if (line.equals(END) || line.trim().equals("stop")) break;
                try {
                    handle(line.stripLeading());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (System.currentTimeMillis() >= nextTick) {
                server.getScheduler().tick();
                nextTick += 50;
            }
        }
        server.disablePlugins();
        System.exit(0);
    }

    private void handle(String line) throws InterruptedException {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join":
                server.join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                return;
            case "wait":
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < until) {
                    server.getScheduler().tick();
                    Thread.sleep(50);
                }
                return;
            case "console":
                server.dispatchCommand(server.getConsoleSender(), line.substring(line.indexOf('/') + 1));
                return;
            default:
                break;
        }
        Player player = server.getPlayer(words.length > 1 ? words[1] : "");
        if (words[0].equals("quit") || words[0].equals("op")) {
            if (player == null) System.out.println("No player " + (words.length > 1 ? words[1] : ""));
            else if (words[0].equals("quit")) player.quit();
            else player.setOp(true);
            return;
        }
        player = server.getPlayer(words[0]);
        if (player == null || words.length < 2) {
            System.out.println("Unknown input: " + line);
            return;
        }
        String rest = line.substring(words[0].length()).trim();
        if (rest.startsWith("/")) {
            if (server.playerCommand(player, rest).isCancelled()) System.out.println("[event] PlayerCommandPreprocessEvent cancelled");
            return;
        }
        switch (words[1]) {
            case "tab":
                String commandLine = line.substring(line.indexOf('/') + 1);
                System.out.println("[" + player.getName() + "] completions: " + server.tabComplete(player, commandLine));
                return;
            case "chat":
                fire(new AsyncPlayerChatEvent(player, rest.substring(4).trim()));
                return;
            case "move":
                Location to = new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                PlayerMoveEvent move = new PlayerMoveEvent(player, player.getLocation(), to);
                fire(move);
                if (!move.isCancelled()) player.move(move.getTo());
                return;
            case "interact":
                fire(new PlayerInteractEvent(player));
                return;
            case "drop":
                fire(new PlayerDropItemEvent(player));
                return;
            case "click":
                fire(new InventoryClickEvent(player));
                return;
            case "drag":
                fire(new InventoryDragEvent(player));
                return;
            case "hurt":
                fire(new EntityDamageEvent(player));
                return;
            case "hit":
                Player other = server.getPlayer(words.length > 2 ? words[2] : "");
                if (other == null) System.out.println("No player " + (words.length > 2 ? words[2] : ""));
                else fire(new EntityDamageByEntityEvent(player, other));
                return;
            case "status":
                String bars = player.getBossBars().stream()
                    .map(bar -> bar.getTitle().replaceAll("§.", "") + " (" + Math.round(bar.getProgress() * 100) + "%)")
                    .collect(Collectors.joining(", "));
                System.out.println("[" + player.getName() + "] at " + player.getLocation()
                    + ", effects " + player.getActivePotionEffects()
                    + ", boss bar " + (bars.isEmpty() ? "none" : bars)
                    + ", title " + (player.getLastTitle().isEmpty() ? "none" : player.getLastTitle()));
                return;
            default:
                System.out.println("Unknown input: " + line + " (" + Arrays.toString(words) + ")");
        }
    }

    private void fire(Event event) {
        server.getPluginManager().callEvent(event);
        System.out.println("[event] " + event.getClass().getSimpleName() + (event.isCancelled() ? " cancelled" : " allowed"));
    }
}

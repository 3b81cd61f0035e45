// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * One server: its players, commands, scheduler, bans and services. What players and the console
 * are shown goes to the given stream, one line each, with colour codes stripped.
 */
public class Server {
    private final PrintStream out;
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, String> seenNames = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BanList ipBans = new BanList();
    private final World world = new World(this, "world");
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public void print(String line) {
        if (out != null) out.println(line.replaceAll("§.", ""));
    }

    /**
     * Loads the plug-in whose plugin.yml is on the class path: its commands and permissions, then
     * its main class, with its data folder under the given plugins folder, and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = String.valueOf(description.get("name"));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            Object rawAliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            List<String> aliases = new ArrayList<>();
            if (rawAliases instanceof List) ((List<Object>) rawAliases).forEach(alias -> aliases.add(String.valueOf(alias)));
            else if (rawAliases != null) aliases.add(String.valueOf(rawAliases));
            PluginCommand command = new PluginCommand(entry.getKey());
            commands.put(entry.getKey().toLowerCase(), command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, values) ->
            permissionDefaults.put(permission, String.valueOf(values == null ? "op" : values.getOrDefault("default", "op"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugins() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    public PluginCommand getPluginCommand(String name) {
        PluginCommand command = commands.get(name.toLowerCase());
        return command != null && command.getName().equalsIgnoreCase(name) ? command : null;
    }

    /**
     * A permission declared by a plug-in has its default (true, false, op, not op); any other is
     * for operators only.
     */
    public boolean defaultPermission(String permission, boolean op) {
        switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true": return true;
            case "false": return false;
            case "not op": return !op;
            default: return op;
        }
    }

    /**
     * A player connects: refused while the IP is banned, else online and PlayerJoinEvent fired.
     * Returns null when refused.
     */
    public Player join(String name, String ip) {
        if (ipBans.isBanned(ip)) {
            print("[" + name + "] kicked: You are banned from this server");
            return null;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(this, name, uuid, new InetSocketAddress(ip, 25565), world.getSpawnLocation());
        // A second connection under a name already online leaves the first one in place.
        online.putIfAbsent(uuid, player);
        seenNames.put(uuid, name);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        if (!player.isOnline()) return;
        online.remove(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /**
     * What a player types starting with a slash: PlayerCommandPreprocessEvent first, then the
     * command unless the event was cancelled.
     */
    public PlayerCommandPreprocessEvent playerCommand(Player player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) dispatchCommand(player, event.getMessage().substring(1));
        return event;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: /" + commandLine.trim());
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * The completions of the last argument. A trailing space starts a new, empty argument.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = (commandLine + (commandLine.endsWith(" ") ? "\u0000" : "")).split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return List.of();
        TabCompleter completer = command.getTabCompleter();
        if (completer == null && command.getExecutor() instanceof TabCompleter) completer = (TabCompleter) command.getExecutor();
        if (completer == null) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (args.length > 0 && args[args.length - 1].equals("\u0000")) args[args.length - 1] = "";
        List<String> result = completer.onTabComplete(sender, command, words[0], args);
        return result == null ? List.of() : result;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return () -> seenNames.get(uuid);
    }

    public BanList getBanList(BanList.Type type) {
        return ipBans;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }
}

/*
 * Handles the admin command tree for player accounts, spawn points and backups, and offers tab
 * completion for it. onCommand checks the admin permission and then dispatches on the first
 * argument. Each case validates its argument count, calls one of the four injected managers and
 * reports the outcome with a message read through ConfigManager, filling placeholders such as
 * %player% with the typed argument. onTabComplete mirrors the same argument layout, so a new
 * subcommand must be added in both methods to be both runnable and suggested. The class keeps no
 * mutable state of its own; the managers come from the constructor and are never reassigned.
 */
package dev.bradatec.quickauth.commands;

import dev.bradatec.quickauth.data.PlayerData;
import dev.bradatec.quickauth.data.PlayerStats;
import dev.bradatec.quickauth.managers.AuthManager;
import dev.bradatec.quickauth.managers.BackupManager;
import dev.bradatec.quickauth.managers.ConfigManager;
import dev.bradatec.quickauth.managers.SpawnManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AdminCommands implements CommandExecutor, TabCompleter {
    
    private final AuthManager authManager;
    private final ConfigManager configManager;
    private final SpawnManager spawnManager;
    private final BackupManager backupManager;
    
    public AdminCommands(AuthManager authManager, ConfigManager configManager, SpawnManager spawnManager, BackupManager backupManager) {
        this.authManager = authManager;
        this.configManager = configManager;
        this.spawnManager = spawnManager;
        this.backupManager = backupManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any argument parsing, so a sender without
        // quickauth.admin sees only the no-permission message, even for help; onTabComplete
        // applies the same gate and returns nothing.
        if (!sender.hasPermission("quickauth.admin")) {
            sender.sendMessage(configManager.getMessage("messages.no_permission"));
            return true;
        }
        
        // An empty argument list or "help" prints each line of the admin.help list from the
        // language file, colorized one at a time; a missing key yields an empty list from Bukkit's
        // getStringList, so nothing is printed.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            var helpLines = configManager.getLanguageConfig().getStringList("admin.help");
            for (String line : helpLines) {
                sender.sendMessage(configManager.colorize(line));
            }
            return true;
        }
        
        // Subcommand matching is case-insensitive, so "FORCE" and "force" reach the same case; any
        // word that matches no case falls to the unknown-command message at the end.
        switch (args[0].toLowerCase()) {
            case "force":
                if (args.length < 2) {
                    sender.sendMessage(configManager.getMessage("messages.force_usage"));
                    return true;
                }
                // The target must resolve to a player who is online now; if none is found the
                // sender is told so and nothing changes. On success the target is authenticated by
                // UUID, and both sides get a message, with %player% filled by the name exactly as
                // typed.
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    authManager.forceAuthenticate(target.getUniqueId());
                    target.sendMessage(configManager.getMessage("messages.force_logged"));
                    sender.sendMessage(configManager.getMessage("messages.force_success").replace("%player%", args[1]));
                } else {
                    sender.sendMessage(configManager.getMessage("messages.player_not_found").replace("%player%", args[1]));
                }
                break;
            
            case "remove":
                if (args.length < 2) {
                    sender.sendMessage(configManager.getMessage("messages.remove_usage"));
                    return true;
                }
                // deleteAccount receives the raw typed name, and a false result is always reported
                // as the name not being registered.
                if (authManager.deleteAccount(args[1])) {
                    sender.sendMessage(configManager.getMessage("messages.account_removed").replace("%player%", args[1]));
                } else {
                    sender.sendMessage(configManager.getMessage("messages.not_registered").replace("%player%", args[1]));
                }
                break;
            
            case "setspawn":
                // SpawnManager receives the sender cast to Player, so console and other non-player
                // senders are refused before the argument count is even checked.
                if (!(sender instanceof Player)) {
                    sender.sendMessage(configManager.getMessage("messages.player_only"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(configManager.getMessage("messages.setspawn_usage"));
                    return true;
                }
                // Only "first" and "default" are accepted, in any letter case. The type is
                // lowercased for SpawnManager but echoed as typed, so "setspawn First" stores
                // "first" and reports "First".
                if (args[1].equalsIgnoreCase("first") || args[1].equalsIgnoreCase("default")) {
                    spawnManager.setSpawn((Player) sender, args[1].toLowerCase());
                    sender.sendMessage(configManager.getMessage("messages.spawn_set").replace("%type%", args[1]));
                } else {
                    sender.sendMessage(configManager.getMessage("messages.setspawn_usage"));
                }
                break;
                
            case "alts":
                if (args.length < 2) {
                    sender.sendMessage(configManager.getMessage("messages.alts_usage"));
                    return true;
                }
                // Alts are looked up by the last IP stored in the named account's data, and that
                // IP also fills the header. A non-empty result is joined into one comma-separated
                // line, for example two names A and B print as "A, B".
                PlayerData data = authManager.getPlayerData(args[1]);
                if (data != null) {
                    var alts = authManager.getAlts(data.getLastIp());
                    sender.sendMessage(configManager.getMessage("messages.alts_header").replace("%ip%", data.getLastIp()));
                    if (alts.isEmpty()) {
                        sender.sendMessage(configManager.getMessage("messages.no_alts"));
                    } else {
                        sender.sendMessage(String.join(", ", alts));
                    }
                } else {
                    sender.sendMessage(configManager.getMessage("messages.not_registered").replace("%player%", args[1]));
                }
                break;

            case "stats":
                if (args.length < 2) {
                    sender.sendMessage(configManager.getMessage("messages.stats_usage"));
                    return true;
                }
                // A null PlayerStats is treated as an unregistered name. Each line reads its own
                // template from the language file, using the inline default when the key is
                // absent, replaces one placeholder and is colorized separately, so one line can be
                // restyled without touching the others.
                PlayerStats stats = authManager.getPlayerStats(args[1]);
                if (stats != null) {
                    // The pattern prints year-month-day and then 24-hour time to the second, in
                    // the JVM's default time zone; it is used for both the first-seen and
                    // last-seen values.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String headerRaw = configManager.getLanguageConfig().getString("messages.stats_header", "<G:FFAA00:FF5500>--- Stats for %player% ---</G>");
                    sender.sendMessage(configManager.colorize(headerRaw.replace("%player%", args[1])));
                    
                    String registeredRaw = configManager.getLanguageConfig().getString("messages.stats_registered", "&eRegistered: &f%registered%");
                    sender.sendMessage(configManager.colorize(registeredRaw.replace("%registered%", sdf.format(stats.getFirstSeen()))));
                    
                    String lastLoginRaw = configManager.getLanguageConfig().getString("messages.stats_last_login", "&eLast login: &f%last_login%");
                    sender.sendMessage(configManager.colorize(lastLoginRaw.replace("%last_login%", sdf.format(stats.getLastSeen()))));
                    
                    String lastIpRaw = configManager.getLanguageConfig().getString("messages.stats_last_ip", "&eLast IP: &f%last_ip%");
                    sender.sendMessage(configManager.colorize(lastIpRaw.replace("%last_ip%", stats.getLastIp())));
                    
                    String playtimeRaw = configManager.getLanguageConfig().getString("messages.stats_playtime", "&ePlaytime: &f%playtime%");
                    sender.sendMessage(configManager.colorize(playtimeRaw.replace("%playtime%", stats.getFormattedPlaytime())));
                    
                    String altsRaw = configManager.getLanguageConfig().getString("messages.stats_alts", "&eAlt accounts: &f%alts%");
                    sender.sendMessage(configManager.colorize(altsRaw.replace("%alts%", String.valueOf(stats.getAltCount()))));
                } else {
                    sender.sendMessage(configManager.getMessage("messages.not_registered").replace("%player%", args[1]));
                }
                break;
            
            case "backup":
                // Every backup action needs a second word; without it only the backup usage
                // message is shown.
                if (args.length < 2) {
                    sender.sendMessage(configManager.getMessage("messages.backup_usage"));
                    return true;
                }
                
                // The backup action is matched case-insensitively, and an unknown action reprints
                // the same backup usage message.
                switch (args[1].toLowerCase()) {
                    case "create":
                        // The requester name passed to BackupManager is the player's name, or the
                        // literal "Console" for any non-player sender, including ones that are not
                        // the console itself.
                        String requestedBy = sender instanceof Player ? sender.getName() : "Console";
                        if (backupManager.createBackup(requestedBy)) {
                            sender.sendMessage(configManager.getMessage("messages.backup_created"));
                        } else {
                            sender.sendMessage(configManager.getMessage("messages.backup_failed"));
                        }
                        break;
                    
                    case "list":
                        // Each backup name goes on its own indented line, prefixed with the "&7"
                        // code before colorize runs.
                        List<String> backups = backupManager.getBackupList();
                        if (backups.isEmpty()) {
                            sender.sendMessage(configManager.getMessage("messages.backup_empty"));
                        } else {
                            sender.sendMessage(configManager.getMessage("messages.backup_header"));
                            for (String backup : backups) {
                                sender.sendMessage(configManager.colorize("  &7" + backup));
                            }
                        }
                        break;
                    
                    case "restore":
                        // Restore needs the backup name as the third word. Any false result from
                        // restoreBackup is reported as backup not found, whatever the cause.
                        if (args.length < 3) {
                            sender.sendMessage(configManager.getMessage("messages.backup_restore_usage"));
                            return true;
                        }
                        String restorer = sender instanceof Player ? sender.getName() : "Console";
                        if (backupManager.restoreBackup(args[2], restorer)) {
                            sender.sendMessage(configManager.getMessage("messages.backup_restored"));
                        } else {
                            sender.sendMessage(configManager.getMessage("messages.backup_not_found"));
                        }
                        break;
                    
                    default:
                        sender.sendMessage(configManager.getMessage("messages.backup_usage"));
                }
                break;

            case "reload":
                // The success message is read after reload runs, so it comes from the
                // configuration as it stands once the reload is done.
                configManager.reload();
                sender.sendMessage(configManager.getMessage("messages.reload_success"));
                break;
                
            default:
                sender.sendMessage(configManager.getMessage("messages.unknown_command"));
        }
        
        // Every path, including the early returns, yields true, so Bukkit never falls back to
        // printing the command's registered usage text.
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("quickauth.admin")) return new ArrayList<>();
        
        List<String> completions = new ArrayList<>();
        
        // The first word suggests all eight subcommands whatever has been typed. The second word
        // suggests online player names for the four name-taking subcommands, the two spawn types
        // filtered by typed prefix ("f" gives only "first", an empty word gives both) or the three
        // backup actions.
        if (args.length == 1) {
            completions.addAll(Arrays.asList("force", "remove", "setspawn", "alts", "stats", "backup", "reload", "help"));
        } else if (args.length == 2) {
            String cmd = args[0].toLowerCase();
            if ("force".equals(cmd) || "remove".equals(cmd) || "alts".equals(cmd) || "stats".equals(cmd)) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    completions.add(p.getName());
                }
            } else if ("setspawn".equals(cmd)) {
                String input = args[1].toLowerCase();
                if ("first".startsWith(input)) completions.add("first");
                if ("default".startsWith(input)) completions.add("default");
            } else if ("backup".equals(cmd)) {
                completions.addAll(Arrays.asList("create", "list", "restore"));
            }
        } else if (args.length == 3 && "backup".equalsIgnoreCase(args[0]) && "restore".equalsIgnoreCase(args[1])) {
            completions.addAll(backupManager.getBackupList());
        }
        
        return completions;
    }
}

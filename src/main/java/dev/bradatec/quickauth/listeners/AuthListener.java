/*
 * Gates Bukkit players behind login or registration. On join it checks the nickname, restores a
 * valid session, and refuses duplicate logins, wrong-case names and IPs over the account limit;
 * otherwise it teleports the player and starts a repeating task. Once a second that task updates a
 * boss bar countdown, kicks on timeout, resends the hint, shows a title and reapplies potion
 * effects, and it stops when the player leaves or authenticates. Three UUID-keyed maps hold the
 * bar, start time and task id, and startAuthLoop, cleanup and onPlayerQuit share them. The other
 * handlers cancel movement, commands, chat, interaction, inventory use, drops and damage while a
 * player is unauthenticated or has a pending captcha.
 */
package dev.bradatec.quickauth.listeners;

import dev.bradatec.quickauth.data.PlayerData;
import dev.bradatec.quickauth.managers.AuthManager;
import dev.bradatec.quickauth.managers.CaptchaManager;
import dev.bradatec.quickauth.managers.ConfigManager;
import dev.bradatec.quickauth.managers.SpawnManager;
import dev.bradatec.quickauth.utils.message.ColorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class AuthListener implements Listener {
    private final AuthManager authManager;
    private final ConfigManager configManager;
    private final SpawnManager spawnManager;
    private final CaptchaManager captchaManager;
    /**
     * Per-player loop state; each of cleanup and onPlayerQuit removes all three entries, and the
     * task reads the start time on every run to work out the seconds left.
     */
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    private final Map<UUID, Long> startTimeMap = new HashMap<>();
    private final Map<UUID, Integer> taskIds = new HashMap<>();

    public AuthListener(AuthManager authManager, ConfigManager configManager, SpawnManager spawnManager, CaptchaManager captchaManager) {
        this.authManager = authManager;
        this.configManager = configManager;
        this.spawnManager = spawnManager;
        this.captchaManager = captchaManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The plain IP string drives both the session lookup and the per-IP account count below.
        String ip = player.getAddress().getAddress().getHostAddress();
        UUID uuid = player.getUniqueId();

        // Checked first, so a bad name is kicked before any account lookup or session restore.
        if(!authManager.validateNickname(player.getName())) {
            player.kickPlayer(configManager.getMessage("messages.nickname_invalid"));
            return;
        }

        PlayerData data = authManager.getPlayerData(player.getName());

        // A valid session for this UUID and IP returns early, so no boss bar, task or restrictions
        // are set up for this join.
        if(authManager.hasValidSession(uuid, ip)) {
            authManager.restoreSession(uuid);
            player.sendMessage(configManager.getMessage("messages.session_restored"));
            if(configManager.getPlugin().getConfig().getBoolean("settings.teleport_to_spawn_on_join")) {
                spawnManager.teleport(player, "default");
            }

            if(configManager.getPlugin().getConfig().getBoolean("settings.welcome_messages.after_login", true)) {
                List<String> welcomeMessages = configManager.getMessageList("messages.welcome_login");
                for(String msg : welcomeMessages) {
                    player.sendMessage(msg);
                }
            }
            return;
        }

        // A registered account whose UUID is still marked authenticated is refused rather than
        // given a second login.
        if(data != null && authManager.isAuthenticated(uuid)) {
            player.kickPlayer(configManager.getMessage("messages.already_logged_in"));
            return;
        }

        // Only for registered names: if the stored name is "Steve" and the player joins as
        // "steve", the kick message has %correct_name% replaced with "Steve".
        if(configManager.getPlugin().getConfig().getBoolean("settings.check_username_case") && data != null) {
            if(!data.getPlayerName().equals(player.getName())) {
                player.kickPlayer(configManager.getMessage("messages.wrong_case")
                    .replace("%correct_name%", data.getPlayerName()));
                return;
            }
        }

        // Only new names are counted against the IP: with a limit of 2 and two accounts already
        // registered from this IP, the join is refused.
        if (data == null && authManager.getRegCount(ip) >= configManager.getPlugin().getConfig().getInt("settings.max_accounts_per_ip")) {
            player.kickPlayer(configManager.getMessage("messages.max_accounts"));
            return;
        }

        if(configManager.getPlugin().getConfig().getBoolean("settings.teleport_to_spawn_on_join")) {
            // Unregistered players go to the "first" spawn, registered ones to "default".
            spawnManager.teleport(player, data == null ? "first" : "default");
        }

        startAuthLoop(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // The session is saved only if the player was logged in when leaving; the flag is then
        // cleared, so the next join must pass hasValidSession or log in again.
        if (authManager.isAuthenticated(uuid)) {
            String ip = player.getAddress().getAddress().getHostAddress();
            authManager.saveSession(uuid, ip);
        }
        authManager.setAuthenticated(uuid, false);
        captchaManager.removeCaptcha(uuid);

        // Same teardown as cleanup, done here because the task may not have run since the player
        // left; each removal checks for null, so running both paths is harmless.
        BossBar bar = bossBars.remove(uuid);
        if(bar != null) bar.removeAll();
        
        Integer taskId = taskIds.remove(uuid);
        if(taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        
        startTimeMap.remove(uuid);
    }

    private void startAuthLoop(Player player) {
        BossBar bar = null;

        // A value of zero or less turns off the timeout kick; the bar then shows "-" and stays
        // full.
        int timeoutSeconds = configManager.getPlugin().getConfig().getInt("settings.auth_timeout");

        boolean chatEnabled = configManager.getPlugin().getConfig().getBoolean("visual.chat_message_enabled", true);
        int chatInterval = configManager.getPlugin().getConfig().getInt("visual.chat_interval", 10);
        UUID uuid = player.getUniqueId();

        // Worked out once per loop, so each later hint and title uses the status the player had
        // when the loop began.
        boolean registered = authManager.getPlayerData(player.getName()) != null;

        // A pending captcha replaces the login or register hint in the first message.
        if(captchaManager.needsCaptcha(player)) {
            String captcha = captchaManager.generateCaptcha(player);
            String captchaCommand = captchaManager.getCaptchaCommand(player);
            player.sendMessage(configManager.getMessage("messages.captcha_required")
                .replace("%captcha%", captcha)
                .replace("%command%", captchaCommand));
        } else {
            // Send appropriate auth message based on registration status
            String hintMsg = registered ? configManager.getMessage("messages.join_login") : configManager.getMessage("messages.join_register");
            player.sendMessage(hintMsg);
        }

        // Read once; the task fills in %time% and colorizes it on each run.
        String titleTemplate = configManager.getLanguageConfig().getString("visual.bossbar.title");

        if(configManager.getPlugin().getConfig().getBoolean("visual.bossbar.enabled")) {
            BarStyle style;
            try {
                String rawStyle = configManager.getPlugin().getConfig().getString("visual.bossbar.style");
                // Upper-cased so config values such as "segmented_10" match the enum; an unknown
                // name falls back to SOLID.
                style = BarStyle.valueOf(rawStyle.toUpperCase());
            } catch (IllegalArgumentException e) {
                style = BarStyle.SOLID;
            }
            BarColor color;
            try {
                // Upper-cased like the style; an unrecognised color name falls back to RED.
                color = BarColor.valueOf(configManager.getPlugin().getConfig().getString("visual.bossbar.color", "RED").toUpperCase());
            } catch (IllegalArgumentException e) {
                color = BarColor.RED;
            }
            // Created with a blank title; the first run of the task, which starts with no delay,
            // sets the real one.
            bar = Bukkit.createBossBar(
                " ", 
                color,
                style);
            bar.addPlayer(player);
            bossBars.put(uuid, bar);
        }

        // An effectively final copy so the lambda can capture the bar.
        BossBar finalBar = bar;

        // Stored before scheduling, because every run of the task reads it to compute elapsed
        // time.
        startTimeMap.put(uuid, System.currentTimeMillis());
        // Runs of the task so far, one a second, for the chat reminder.
        int[] runs = {0};

        // Repeats every 20 ticks, about once a second, starting with no delay; the id is kept so
        // the task can be cancelled from outside the lambda.
        int taskId = Bukkit.getScheduler().runTaskTimer(configManager.getPlugin(), () -> {
            // Leaving or authenticating ends the loop: cleanup cancels this task through its
            // stored id and removes the bar.
            if (!player.isOnline() || authManager.isAuthenticated(uuid)) {
                cleanup(player);
                return;
            }

            if(timeoutSeconds > 0) {
                // Integer seconds: with a 60 second timeout and 15.4 seconds elapsed, elapsed is
                // 15 and remaining is 45.
                long elapsed = (System.currentTimeMillis() - startTimeMap.get(uuid)) / 1000;
                long remaining = timeoutSeconds - elapsed;

                // Kicks once the full timeout has passed, then tears down the loop state.
                if(remaining <= 0) {
                    player.kickPlayer(configManager.getMessage("messages.timeout_kick"));
                    cleanup(player);
                    return;
                }

                if(finalBar != null) {
                    String withTime = titleTemplate.replace("%time%", String.valueOf(remaining));
                    String colored = ColorUtil.colorize(withTime);
                    finalBar.setTitle(colored);
                    
                    // Since remaining runs from the timeout down to 1, progress stays within 0 to
                    // 1 as setProgress needs; 45 of 60 gives 0.75.
                    float progress = (float) remaining / timeoutSeconds;
                    finalBar.setProgress(progress);
                }
            } else {
                if(finalBar != null) {
                    String withTime = titleTemplate.replace("%time%", "-");
                    String colored = ColorUtil.colorize(withTime);
                    finalBar.setTitle(colored);
                    finalBar.setProgress(1.0);
                }
            }

            // Every chatInterval seconds the first hint is sent again: the captcha line while one
            // is pending, else the login or register hint.
            if (chatEnabled && chatInterval > 0 && runs[0] > 0 && runs[0] % chatInterval == 0) {
                if (captchaManager.hasCaptcha(player)) {
                    player.sendMessage(configManager.getMessage("messages.captcha_required")
                        .replace("%captcha%", captchaManager.getCurrentCaptcha(player))
                        .replace("%command%", captchaManager.getCaptchaCommand(player)));
                } else {
                    player.sendMessage(configManager.getMessage(registered ? "messages.join_login" : "messages.join_register"));
                }
            }
            runs[0]++;

            if(configManager.getPlugin().getConfig().getBoolean("visual.titles.enabled")) {
                // Titles are held back while a captcha is pending; each one lasts 21 ticks with no
                // fade and is resent every 20 ticks, so it shows without gaps.
                if (!captchaManager.hasCaptcha(player)) {
                    String path = registered ? "titles.login" : "titles.register";
                    player.sendTitle(
                        configManager.colorize(configManager.getLanguageConfig().getString(path + ".title", "")),
                        configManager.colorize(configManager.getLanguageConfig().getString(path + ".subtitle", "")),
                        0, 21, 0);
                }
            }

            // Each entry is "NAME:LEVEL"; level 1 becomes amplifier 0, and the 300 tick (15
            // second) effect is only added when the player lacks it, so it is renewed once it runs
            // out.
            for(String effect : configManager.getPlugin().getConfig().getStringList("settings.effects")) {
                String[] parts = effect.split(":");
                PotionEffectType type = PotionEffectType.getByName(parts[0]);
                if(type != null && !player.hasPotionEffect(type)) {
                    player.addPotionEffect(new PotionEffect(type, 300, Integer.parseInt(parts[1])-1));
                }
            }
        }, 0, 20L).getTaskId();
        
        // Stored so that both cleanup and onPlayerQuit can cancel the task by id.
        taskIds.put(uuid, taskId);
    }

    /**
     * Removes only the loop's bar, task and start time; auth status and captcha state are left as
     * they are.
     */
    private void cleanup(Player player) {
        UUID uuid = player.getUniqueId();
        BossBar bar = bossBars.remove(uuid);
        if(bar != null) bar.removeAll();
        Integer taskId = taskIds.remove(uuid);
        if(taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        startTimeMap.remove(uuid);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Only a change in X or Z is undone, so falling, jumping and turning the head still work.
        if((captchaManager.hasCaptcha(player) || !authManager.isAuthenticated(player.getUniqueId())) &&
             (event.getFrom().getX() != event.getTo().getX() || event.getFrom().getZ() != event.getTo().getZ())) {
            event.setTo(event.getFrom());
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        // Logged-in players with no pending captcha may run any command.
        if(authManager.isAuthenticated(player.getUniqueId()) && !captchaManager.hasCaptcha(player)) return;
        
        // The first word is lower-cased, so "/Login secret" becomes "/login"; entries in the
        // allowed lists must match that form, slash included.
        String cmd = event.getMessage().split(" ")[0].toLowerCase();
        // Registered players are checked against the login list, new ones against the register
        // list.
        boolean reg = authManager.getPlayerData(player.getName()) != null;

        List<String> allowed = configManager.getPlugin().getConfig()
            .getStringList("settings.allowed_commands." + (reg ? "login" : "register"));

        // The captcha command always passes, whatever the allowed lists hold.
        if(cmd.equals("/captcha")) return;

        if(!allowed.contains(cmd)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(configManager.getMessage("messages.command_blocked"));
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Every blocking handler uses the same test: blocked while a captcha is pending or the
        // player is not authenticated.
        if (captchaManager.hasCaptcha(player) || !authManager.isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (captchaManager.hasCaptcha(player) || !authManager.isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are affected; other entities that can click are ignored.
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            if (captchaManager.hasCaptcha(player) || !authManager.isAuthenticated(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            if (captchaManager.hasCaptcha(player) || !authManager.isAuthenticated(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (captchaManager.hasCaptcha(player) || !authManager.isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Unauthenticated players are shielded from every kind of damage while waiting.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (captchaManager.hasCaptcha(player) || !authManager.isAuthenticated(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Both sides are checked: an unauthenticated player can neither take nor deal damage from
        // another entity.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (captchaManager.hasCaptcha(player) || !authManager.isAuthenticated(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
        
        if (event.getDamager() instanceof Player) {
            Player damager = (Player) event.getDamager();
            if (captchaManager.hasCaptcha(damager) || !authManager.isAuthenticated(damager.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }
}

/*
 * Handles the player-side login, registration, password change, logout and captcha commands, and
 * gives placeholder tab hints for them. onCommand routes authenticated players only to logout or
 * password change, and blocks every other command while a captcha is outstanding. Login and
 * register either run at once or, when CaptchaManager asks for a captcha, park the password in
 * pendingPasswords with its kind in pendingIsLogin. The parked entry stays until a correct
 * /captcha runs it, repeated failures drop it, or a rejected register discards it. logoutConfirm
 * holds a timestamp per player so that logout needs the command twice within five seconds. All
 * three maps are keyed by player UUID and are private to this class.
 */
package dev.bradatec.quickauth.commands;

import dev.bradatec.quickauth.QuickAuth;
import dev.bradatec.quickauth.managers.AuthManager;
import dev.bradatec.quickauth.managers.CaptchaManager;
import dev.bradatec.quickauth.managers.ConfigManager;
import dev.bradatec.quickauth.managers.ParticleManager;
import dev.bradatec.quickauth.managers.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AuthCommands implements CommandExecutor, TabCompleter {
    
    private final AuthManager authManager;
    private final ConfigManager configManager;
    private final CaptchaManager captchaManager;
    private final SoundManager soundManager;
    private final ParticleManager particleManager;
    private final QuickAuth plugin;
    /**
     * Holds the millisecond time of a player's first /logout. An entry counts as confirmation only
     * while it is at most 5000 ms old, and a scheduled task removes it after 100 ticks.
     */
    private final Map<UUID, Long> logoutConfirm = new HashMap<>();
    
    // Pending commands waiting for captcha
    private final Map<UUID, String> pendingPasswords = new HashMap<>();
    /**
     * Paired with pendingPasswords under the same UUID: true sends the parked password to
     * performLogin and false sends it to performRegister. Both entries are removed together once
     * the captcha is solved.
     */
    private final Map<UUID, Boolean> pendingIsLogin = new HashMap<>();
    
    public AuthCommands(AuthManager authManager, ConfigManager configManager, CaptchaManager captchaManager, 
                        SoundManager soundManager, ParticleManager particleManager, QuickAuth plugin) {
        this.authManager = authManager;
        this.configManager = configManager;
        this.captchaManager = captchaManager;
        this.soundManager = soundManager;
        this.particleManager = particleManager;
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(configManager.getMessage("messages.player_only"));
            return true;
        }
        
        Player player = (Player) sender;
        // cmd comes from the registered command name rather than the typed label, so the cases
        // below compare against command names, not aliases chosen by the player.
        String cmd = command.getName().toLowerCase();
        
        if (!player.hasPermission("quickauth.use")) {
            player.sendMessage(configManager.getMessage("messages.no_permission"));
            return true;
        }
        
        // Once authenticated, a player is served only logout and the three password-change names;
        // login, register and captcha all answer already logged in.
        if (authManager.isAuthenticated(player.getUniqueId())) {
            if (cmd.equals("logout")) {
                handleLogout(player);
                return true;
            }
            if (cmd.equals("changepassword") || cmd.equals("cp") || cmd.equals("changepass")) {
                handleChangePassword(player, args);
                return true;
            }
            player.sendMessage(configManager.getMessage("messages.already_logged_in"));
            return true;
        }
        
        // If captcha is pending, only allow /captcha command
        if (captchaManager.hasCaptcha(player) && !cmd.equals("captcha")) {
            // The prompt repeats the current code and its command without generating a new one, so
            // stray commands do not reset the captcha.
            player.sendMessage(configManager.getMessage("messages.captcha_required")
                .replace("%captcha%", captchaManager.getCurrentCaptcha(player))
                .replace("%command%", captchaManager.getCaptchaCommand(player)));
            return true;
        }
        
        // Changepassword and logout also reach this switch for unauthenticated players, and each
        // handler then answers not logged in; a command name that matches no case does nothing.
        switch (cmd) {
            case "login", "l":
                handleLogin(player, args);
                break;
            case "register", "reg":
                handleRegister(player, args);
                break;
            case "changepassword", "cp", "changepass":
                handleChangePassword(player, args);
                break;
            case "logout":
                handleLogout(player);
                break;
            case "captcha":
                handleCaptcha(player, args);
                break;
        }
        
        return true;
    }
    
    private void handleLogin(Player player, String[] args) {
        // Exactly one argument is required, so a password containing spaces, which arrives as
        // several arguments, gets the usage message.
        if (args.length != 1) {
            player.sendMessage(configManager.getMessage("messages.login_usage").replace("%player%", player.getName()));
            return;
        }
        
        // An unregistered name is refused before any captcha is generated, so no password is
        // parked for it.
        if (authManager.getPlayerData(player.getName()) == null) {
            player.sendMessage(configManager.getMessage("messages.not_registered"));
            return;
        }
        
        // Check captcha if needed
        if (captchaManager.needsCaptcha(player) && !captchaManager.hasPassedCaptcha(player)) {
            // The password is parked in memory with the login flag, and the player is shown a
            // freshly generated code together with the command to enter it.
            pendingPasswords.put(player.getUniqueId(), args[0]);
            pendingIsLogin.put(player.getUniqueId(), true);
            String captcha = captchaManager.generateCaptcha(player);
            String captchaCommand = captchaManager.getCaptchaCommand(player);
            player.sendMessage(configManager.getMessage("messages.captcha_required")
                .replace("%captcha%", captcha)
                .replace("%command%", captchaCommand));
            return;
        }
        
        // clearPassed runs after the login call whatever its outcome, so one passed captcha covers
        // a single login call.
        performLogin(player, args[0]);
        captchaManager.clearPassed(player);
    }

    private void handleRegister(Player player, String[] args) {
        // Confirmation is on when the setting is missing. With it on, "/register abc abc" proceeds
        // and "/register abc abd" is refused as a mismatch, and only the first copy is used
        // afterwards.
        boolean requireConfirm = plugin.getConfig().getBoolean("settings.require_password_confirm", true);
        
        if (requireConfirm) {
            if (args.length != 2) {
                player.sendMessage(configManager.getMessage("messages.register_usage").replace("%player%", player.getName()));
                return;
            }
            if (!args[0].equals(args[1])) {
                player.sendMessage(configManager.getMessage("messages.passwords_dont_match"));
                return;
            }
        } else {
            if (args.length != 1) {
                player.sendMessage(configManager.getMessage("messages.register_usage").replace("%player%", player.getName()));
                return;
            }
        }
        
        // The already-registered check runs only after the arguments have been validated, so
        // malformed input always gets the usage message first.
        if (authManager.getPlayerData(player.getName()) != null) {
            player.sendMessage(configManager.getMessage("messages.already_registered"));
            return;
        }
        
        String pass = args[0];
        
        // Check captcha if needed
        if (captchaManager.needsCaptcha(player) && !captchaManager.hasPassedCaptcha(player)) {
            // Parked the same way as a login, but flagged false so that a solved captcha leads to
            // registration.
            pendingPasswords.put(player.getUniqueId(), pass);
            pendingIsLogin.put(player.getUniqueId(), false);
            String captcha = captchaManager.generateCaptcha(player);
            String captchaCommand = captchaManager.getCaptchaCommand(player);
            player.sendMessage(configManager.getMessage("messages.captcha_required")
                .replace("%captcha%", captcha)
                .replace("%command%", captchaCommand));
            return;
        }
        
        performRegister(player, pass);
        captchaManager.clearPassed(player);
    }

    private void handleCaptcha(Player player, String[] args) {
        // Takes the prompt's form, /captcha <number> <code>, or /captcha <code>: the code is the
        // last argument.
        if (args.length < 1 || args.length > 2) {
            player.sendMessage(configManager.getMessage("messages.captcha_usage")
                .replace("%command%", captchaManager.getCaptchaCommand(player)));
            return;
        }
        
        // A code sent when no captcha is outstanding is refused; this also covers a stale /captcha
        // after a success or after the attempt limit has cleared it.
        if (!captchaManager.hasCaptcha(player)) {
            player.sendMessage(configManager.getMessage("messages.captcha_not_required"));
            return;
        }
        
        // On a correct answer the pending entries are removed before use, so a repeated /captcha
        // cannot run the same password twice. If either entry is missing, the player only gets the
        // join hint that fits whether account data exists.
        if (captchaManager.checkCaptcha(player, args[args.length - 1])) {
            player.sendMessage(configManager.getMessage("messages.captcha_success"));
            
            // Execute pending command
            String pendingPass = pendingPasswords.remove(player.getUniqueId());
            Boolean isLogin = pendingIsLogin.remove(player.getUniqueId());
            
            if (pendingPass != null && isLogin != null) {
                if (isLogin) {
                    performLogin(player, pendingPass);
                } else {
                    performRegister(player, pendingPass);
                }
                captchaManager.clearPassed(player);
            } else {
                // No pending command, show join hint
                boolean registered = authManager.getPlayerData(player.getName()) != null;
                String hintMsg = registered ? 
                    configManager.getMessage("messages.join_login") :
                    configManager.getMessage("messages.join_register");
                player.sendMessage(hintMsg);
            }
        } else {
            // The hint prefers the kind of the pending command and falls back to whether account
            // data exists for the player's name.
            Boolean isLogin = pendingIsLogin.get(player.getUniqueId());
            boolean registered = isLogin != null ? isLogin : authManager.getPlayerData(player.getName()) != null;
            String hintMsg = registered ? 
                configManager.getMessage("messages.join_login") :
                configManager.getMessage("messages.join_register");
            
            int attempts = captchaManager.getAttempts(player);
            // When the attempt count from CaptchaManager is 3 or more, the captcha, the parked
            // password and any passed flag are all dropped, so the player must retype /login or
            // /register. Below that, for example at a count of 2, a new code replaces the old one
            // and is prompted.
            if (attempts >= 3) {
                captchaManager.removeCaptcha(player);
                pendingPasswords.remove(player.getUniqueId());
                pendingIsLogin.remove(player.getUniqueId());
                captchaManager.clearPassed(player);
                player.sendMessage(configManager.getMessage("messages.captcha_failed"));
                player.sendMessage(hintMsg);
            } else {
                String newCaptcha = captchaManager.generateCaptcha(player);
                String captchaCommand = captchaManager.getCaptchaCommand(player);
                player.sendMessage(configManager.getMessage("messages.captcha_required")
                    .replace("%captcha%", newCaptcha)
                    .replace("%command%", captchaCommand));
            }
        }
    }
    
    private void performLogin(Player player, String password) {
        // The sound and particles follow a successful password check only.
        authManager.login(player, password, () -> {
            soundManager.playLoginSuccess(player);
            particleManager.spawnAuthParticles(player);
        });
    }
    
    private void performRegister(Player player, String password) {
        // A rejected password also drops the passed flag and both pending entries, so the next
        // /register starts the captcha check over when one is needed. register takes no callback,
        // and the sound and particles follow it directly.
        if (authManager.isPasswordUnsafe(player, password)) {
            player.sendMessage(configManager.getMessage("messages.unsafe_password"));
            captchaManager.clearPassed(player);
            pendingPasswords.remove(player.getUniqueId());
            pendingIsLogin.remove(player.getUniqueId());
            return;
        }
        
        authManager.register(player, password);
        soundManager.playRegisterSuccess(player);
        particleManager.spawnAuthParticles(player);
    }

    private void handleChangePassword(Player player, String[] args) {
        // Only the new password, the second argument, is tested against the unsafe rules here;
        // both arguments go to changePassword, old first.
        if (!authManager.isAuthenticated(player.getUniqueId())) {
            player.sendMessage(configManager.getMessage("messages.not_logged_in"));
            return;
        }

        if (args.length != 2) {
            player.sendMessage(configManager.getMessage("messages.cp_usage").replace("%player%", player.getName()));
            return;
        }

        if (authManager.isPasswordUnsafe(player, args[1])) {
            player.sendMessage(configManager.getMessage("messages.unsafe_password"));
            return;
        }

        authManager.changePassword(player, args[0], args[1]);
    }

    private void handleLogout(Player player) {
        if (!authManager.isAuthenticated(player.getUniqueId())) {
            player.sendMessage(configManager.getMessage("messages.not_logged_in"));
            return;
        }
        
        UUID uuid = player.getUniqueId();
        Long lastConfirm = logoutConfirm.get(uuid);
        
        // A second /logout within 5000 ms of the first completes it: a first call at time t and a
        // second at t+3000 ms logs out, while one at t+6000 ms starts a new confirmation.
        // Authentication, session and the passed captcha flag are all cleared before the player is
        // kicked with the logout message.
        if (lastConfirm != null && System.currentTimeMillis() - lastConfirm <= 5000) {
            authManager.setAuthenticated(uuid, false);
            authManager.clearSession(uuid); // Clear session on logout
            logoutConfirm.remove(uuid);
            captchaManager.clearPassed(player);
            soundManager.playLogout(player);
            player.kickPlayer(configManager.getMessage("messages.logout_success"));
        } else {
            logoutConfirm.put(uuid, System.currentTimeMillis());
            player.sendMessage(configManager.getMessage("messages.logout_confirm"));
            // 5 * 20L is 100 ticks, which is five seconds at the normal 20 ticks per second and
            // matches the 5000 ms window.
            Bukkit.getScheduler().runTaskLater(plugin, () -> logoutConfirm.remove(uuid), 5 * 20L);
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are placeholder hints rather than real values; console senders and positions
        // past the expected arguments get an empty list.
        if (!(sender instanceof Player)) return new ArrayList<>();
        
        String cmd = command.getName().toLowerCase();
        if (cmd.equals("login") || cmd.equals("l")) {
            if (args.length == 1) return Arrays.asList("<password>");
        } else if (cmd.equals("register") || cmd.equals("reg")) {
            if (args.length == 1) return Arrays.asList("<password>");
            if (args.length == 2) return Arrays.asList("<confirm>");
        } else if (cmd.equals("changepassword") || cmd.equals("cp") || cmd.equals("changepass")) {
            if (args.length == 1) return Arrays.asList("<old_password>");
            if (args.length == 2) return Arrays.asList("<new_password>");
        } else if (cmd.equals("captcha")) {
            if (args.length == 1) return Arrays.asList("<code>");
        }
        return new ArrayList<>();
    }
}

/*
 * Issues numeric captchas per player UUID and tracks answers, wrong attempts and whether each
 * player has passed. generateCaptcha stores the expected digits with a colour-coded display
 * string, and checkCaptcha compares input and updates the maps. needsCaptcha decides from config
 * and whether the player has an account. A pass stays recorded until clearPassed or
 * removeCaptcha(UUID) clears it.
 */
package dev.bradatec.quickauth.managers;

import dev.bradatec.quickauth.QuickAuth;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class CaptchaManager {
    private final QuickAuth plugin;
    /**
     * Holds the active challenge; its presence is what hasCaptcha reports and what checkCaptcha
     * requires.
     */
    private final Map<UUID, CaptchaData> captchaMap = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> captchaAttempts = new ConcurrentHashMap<>();
    private final Map<UUID, String> captchaCommands = new ConcurrentHashMap<>();
    /**
     * Set on a correct answer and checked first by needsCaptcha.
     */
    private final Map<UUID, Boolean> captchaPassed = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private static class CaptchaData {
        final String answer;
        final String display;
        final long timestamp;

        CaptchaData(String answer, String display) {
            this.answer = answer;
            this.display = display;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public CaptchaManager(QuickAuth plugin) {
        this.plugin = plugin;
    }

    public String generateCaptcha(Player player) {
        UUID uuid = player.getUniqueId();
        
        int min = plugin.getConfig().getInt("settings.captcha.min_numbers", 4);
        int max = plugin.getConfig().getInt("settings.captcha.max_numbers", 6);
        // Digit count is uniform between min and max inclusive: with 4 and 6, nextInt(3) yields
        // 0–2, so 4, 5 or 6 digits. max must not be below min, since nextInt needs a positive
        // bound.
        int count = min + random.nextInt(max - min + 1);
        
        StringBuilder answer = new StringBuilder();
        StringBuilder display = new StringBuilder();
        
        for (int i = 0; i < count; i++) {
            int num = random.nextInt(10);
            answer.append(num);
            // Each digit gets the § yellow code and is followed by a white space, so the display
            // differs from the plain answer checked later.
            display.append("§e").append(num);
            
            if (i < count - 1) {
                display.append("§f ");
            }
        }
        
        // A fresh code after a wrong answer keeps the count, so the third wrong answer in a row
        // ends the captcha; only a new captcha starts again from 0.
        if (!captchaMap.containsKey(uuid)) captchaAttempts.put(uuid, 0);
        captchaMap.put(uuid, new CaptchaData(answer.toString(), display.toString()));
        
        // A random number from 1000 to 9999 is built into the suggested command text.
        int commandNum = 1000 + random.nextInt(9000);
        captchaCommands.put(uuid, "/captcha " + commandNum + " <code>");
        
        return display.toString();
    }

    public String getCaptchaCommand(Player player) {
        return captchaCommands.getOrDefault(player.getUniqueId(), "/captcha <code>");
    }

    public String getCurrentCaptcha(Player player) {
        CaptchaData data = captchaMap.get(player.getUniqueId());
        return data != null ? data.display : "";
    }

    public boolean checkCaptcha(Player player, String input) {
        UUID uuid = player.getUniqueId();
        CaptchaData data = captchaMap.get(uuid);
        
        if (data == null) {
            return false;
        }
        
        // Input is trimmed but must equal the digits exactly, with no spaces between them; a match
        // clears the challenge, counter and command and records the pass.
        boolean correct = data.answer.equals(input.trim());
        
        if (correct) {
            captchaMap.remove(uuid);
            captchaAttempts.remove(uuid);
            captchaCommands.remove(uuid);
            captchaPassed.put(uuid, true);
        } else {
            int attempts = captchaAttempts.getOrDefault(uuid, 0) + 1;
            captchaAttempts.put(uuid, attempts);
            
            // The third wrong answer drops the captcha, so a new one must be generated before
            // another attempt. The count stays for the caller to read until removeCaptcha.
            if (attempts >= 3) {
                captchaMap.remove(uuid);
                captchaCommands.remove(uuid);
            }
        }
        
        return correct;
    }

    public boolean hasCaptcha(Player player) {
        return captchaMap.containsKey(player.getUniqueId());
    }

    public boolean hasCaptcha(UUID uuid) {
        return captchaMap.containsKey(uuid);
    }

    public boolean hasPassedCaptcha(Player player) {
        return captchaPassed.getOrDefault(player.getUniqueId(), false);
    }

    public boolean hasPassedCaptcha(UUID uuid) {
        return captchaPassed.getOrDefault(uuid, false);
    }

    public int getAttempts(Player player) {
        return captchaAttempts.getOrDefault(player.getUniqueId(), 0);
    }

    public int getAttempts(UUID uuid) {
        return captchaAttempts.getOrDefault(uuid, 0);
    }

    /**
     * Unlike the UUID overload, this keeps the passed flag.
     */
    public void removeCaptcha(Player player) {
        UUID uuid = player.getUniqueId();
        captchaMap.remove(uuid);
        captchaAttempts.remove(uuid);
        captchaCommands.remove(uuid);
    }

    public void removeCaptcha(UUID uuid) {
        captchaMap.remove(uuid);
        captchaAttempts.remove(uuid);
        captchaCommands.remove(uuid);
        // Also forgets the pass, so needsCaptcha can require a new captcha.
        captchaPassed.remove(uuid);
    }

    public void clearPassed(Player player) {
        captchaPassed.remove(player.getUniqueId());
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("settings.captcha.enabled", false);
    }

    /**
     * Login needs a captcha only when always is set; registration also needs one when
     * on_registration is true, its default.
     */
    public boolean requiresCaptchaOnLogin() {
        return isEnabled() && plugin.getConfig().getBoolean("settings.captcha.always", false);
    }

    public boolean requiresCaptchaOnRegister() {
        return isEnabled() && (plugin.getConfig().getBoolean("settings.captcha.always", false) 
            || plugin.getConfig().getBoolean("settings.captcha.on_registration", true));
    }

    public boolean needsCaptcha(Player player) {
        if (!isEnabled()) {
            return false;
        }

        if (captchaPassed.getOrDefault(player.getUniqueId(), false)) {
            return false;
        }

        // This database lookup runs on the calling thread; a recorded pass returns before it.
        boolean registered = plugin.getDatabase().getPlayerData(player.getName()) != null;

        if (registered) {
            return requiresCaptchaOnLogin();
        } else {
            return requiresCaptchaOnRegister();
        }
    }
}

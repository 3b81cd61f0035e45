/*
 * Loads the language YAML named by settings.locale and serves colourised messages from it.
 * getMessage caches each resolved string, including a placeholder for missing keys, so
 * loadLanguage clears the cache whenever the file is reloaded; getMessageList is not cached.
 * reload refreshes the main config before the language file because the locale is read from it.
 */
package dev.bradatec.quickauth.managers;

import dev.bradatec.quickauth.QuickAuth;
import dev.bradatec.quickauth.utils.message.ColorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final QuickAuth plugin;
    private FileConfiguration languageConfig;
    /**
     * Keyed by message path and cleared only in loadLanguage, so a prefix change shows only after
     * a reload.
     */
    private final Map<String, String> messageCache = new HashMap<>();

    public ConfigManager(QuickAuth plugin) {
        this.plugin = plugin;
        loadLanguage();
    }

    public void loadLanguage() {
        String locale = plugin.getConfig().getString("settings.locale", "en_en");
        File languageFile = new File(plugin.getDataFolder(), "lang/" + locale + ".yml");

        // If the selected locale file is missing, extract the bundled language files
        if (!languageFile.exists()) {
            // With replace false, existing copies are not overwritten; a locale with no bundled
            // file still gets no messages, and each lookup returns the missing-message text.
            plugin.saveResource("lang/en_en.yml", false);
            plugin.saveResource("lang/ru_ru.yml", false);
            plugin.saveResource("lang/pl_pl.yml", false);
            plugin.saveResource("lang/uk_ua.yml", false);
        }

        languageConfig = YamlConfiguration.loadConfiguration(languageFile);
        messageCache.clear();
    }

    public void reload() {
        plugin.reloadConfig();
        loadLanguage();
    }

    public String getMessage(String path) {
        if (messageCache.containsKey(path)) {
            return messageCache.get(path);
        }

        // A missing key is cached too, so the lookup is not repeated until the next reload.
        String message = languageConfig.getString(path);
        if (message == null) {
            String missingMessage = "&cMissing message: " + path;
            messageCache.put(path, missingMessage);
            return missingMessage;
        }

        // %prefix% is substituted before colourising so codes in the prefix are translated along
        // with the rest.
        if (message.contains("%prefix%")) {
            String prefix = plugin.getConfig().getString("prefix", "<G:FFFFFF:FFAA00>QuickAuth</G> &8»");
            message = message.replace("%prefix%", prefix);
        }

        String finalMessage = colorize(message);
        messageCache.put(path, finalMessage);
        return finalMessage;
    }

    /**
     * A missing path gives an empty list; each line gets the same prefix and colour handling as
     * getMessage, but nothing is cached.
     */
    public List<String> getMessageList(String path) {
        List<String> messages = languageConfig.getStringList(path);
        List<String> result = new ArrayList<>();

        for (String msg : messages) {
            // Replace prefix
            if (msg.contains("%prefix%")) {
                String prefix = plugin.getConfig().getString("prefix", "<G:FFFFFF:FFAA00>QuickAuth</G> &8»");
                msg = msg.replace("%prefix%", prefix);
            }

            result.add(colorize(msg));
        }

        return result;
    }

    public String colorize(String text) {
        return ColorUtil.colorize(text);
    }

    public FileConfiguration getLanguageConfig() {
        return languageConfig;
    }

    public QuickAuth getPlugin() {
        return plugin;
    }
}

// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /**
     * A missing or unreadable file gives an empty configuration, as the real API does.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    public void load(Reader reader) {
        Object loaded = new Yaml().load(reader);
        root = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(root);
    }
}

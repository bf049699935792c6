/*
 * Keeps one parsed YAML configuration per file name in a map shared by all callers. loadConfigs
 * must run before getConfig, which returns null for any name it has not loaded; a caller that
 * looks a file up again after a reload sees the newly read contents.
 */
package com.rennolin.aimoderator.config;

import com.rennolin.aimoderator.AIModerator;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds the plugin's five configuration files. Each is written from the jar's default into the
 * data folder when missing, then read from there.
 */
public class ConfigManager {

    private static final String[] FILES = {"config.yml", "ai.yml", "messages.yml", "filters.yml", "punishments.yml"};

    private final AIModerator plugin;
    private final Map<String, FileConfiguration> configs = new ConcurrentHashMap<>();

    public ConfigManager(AIModerator plugin) {
        this.plugin = plugin;
    }

    public void loadConfigs() {
        for (String fileName : FILES) {
            File file = new File(plugin.getDataFolder(), fileName);
            if (!file.exists()) {
                // Passing false means an existing file in the data folder is never overwritten by
                // the jar's copy.
                plugin.saveResource(fileName, false);
            }
            // Each pass replaces the entry with a fresh read from disk, so edits made in the data
            // folder take effect on reload.
            configs.put(fileName, YamlConfiguration.loadConfiguration(file));
        }
    }

    public void reloadConfigs() {
        loadConfigs();
    }

    public FileConfiguration getConfig(String fileName) {
        return configs.get(fileName);
    }
}

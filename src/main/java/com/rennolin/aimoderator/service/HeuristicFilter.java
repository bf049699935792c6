package com.rennolin.aimoderator.service;

import com.rennolin.aimoderator.AIModerator;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Scores a message by the rules in filters.yml: each rule adds its points once when any of its
 * words or phrases stands in the message as a whole word, whatever the case.
 */
public class HeuristicFilter {

    private final AIModerator plugin;

    public HeuristicFilter(AIModerator plugin) {
        this.plugin = plugin;
    }

    public int calculateSuspicion(Player player, String message) {
        ConfigurationSection rules = plugin.getConfigManager().getConfig("filters.yml").getConfigurationSection("rules");
        if (rules == null) return 0;
        String text = message.toLowerCase(Locale.ROOT);
        int points = 0;
        for (String key : rules.getKeys(false)) {
            for (String word : rules.getStringList(key + ".words")) {
                if (Pattern.compile("\\b" + Pattern.quote(word.toLowerCase(Locale.ROOT)) + "\\b").matcher(text).find()) {
                    points += rules.getInt(key + ".points", 0);
                    break;
                }
            }
        }
        return points;
    }
}

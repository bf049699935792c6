// Stand-in for the Paper API: a section of a YAML file, read by dotted paths such as "storage.type".
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Keys of any type (YAML reads "10:" as a number) become strings; nested maps become sections. */
    protected ConfigurationSection(Map<?, ?> map) {
        if (map != null) {
            map.forEach((key, value) -> values.put(String.valueOf(key),
                    value instanceof Map<?, ?> child ? new ConfigurationSection(child) : value));
        }
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1)) : null;
    }

    /**
     * This stub ignores deep and gives only this section's own keys, unlike Bukkit, where true
     * also lists nested paths.
     */
    public Set<String> getKeys(boolean deep) { return values.keySet(); }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) values.forEach(v -> list.add(String.valueOf(v)));
        return list;
    }
}

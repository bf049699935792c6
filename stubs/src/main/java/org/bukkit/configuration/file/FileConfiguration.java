// Stand-in for the Paper API: the contents of one configuration file.
package org.bukkit.configuration.file;

import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    protected FileConfiguration(Map<?, ?> map) { super(map); }
}

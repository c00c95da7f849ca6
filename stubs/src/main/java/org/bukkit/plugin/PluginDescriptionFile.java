// Stand-in for the server API's PluginDescriptionFile: the plugin.yml on the class path.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {

    private final YamlConfiguration yaml = new YamlConfiguration();

    public PluginDescriptionFile() {
        try (InputStream in = PluginDescriptionFile.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    /** The names of the commands that plugin.yml declares. */
    public Set<String> getCommands() {
        // The server API gives a map from command names to their details; this stub gives only the
        // names.
        return yaml.getConfigurationSection("commands").getKeys(false);
    }
}

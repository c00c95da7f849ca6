// Stand-in for the server API's YamlConfiguration: the YAML is read and written by SnakeYAML.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(map);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            // Keys stay as SnakeYAML reads them, so a key such as 1: is not text here. The server
            // API turns every key into text.
            root = new Yaml().load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        map.clear();
        if (root != null) {
            map.putAll((Map<String, Object>) root);
        }
    }
}

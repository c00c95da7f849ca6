// Stand-in for the server API's JavaPlugin: the plug-in's description, data folder, config.yml
// and server, and its loading and enabling by the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private final PluginDescriptionFile description = new PluginDescriptionFile();
    private Server server;
    private boolean enabled;
    private FileConfiguration config;

    /** Constructs the main class that plugin.yml names, as the server's plug-in loader does. */
    public static JavaPlugin load(Server server) throws ReflectiveOperationException {
        String main = new PluginDescriptionFile().getMain();
        JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        plugin.server = server;
        return plugin;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return server;
    }

    /** plugins/NAME under the working folder, as on a real server. */
    public File getDataFolder() {
        return new File("plugins", description.getName());
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Enabling calls onEnable, which may disable the plug-in again. */
    public void setEnabled(boolean enabled) {
        // Unlike Bukkit, an unchanged state is not skipped and disabling calls no onDisable.
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        }
    }

    public void onEnable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml afresh; a missing file gives an empty configuration. */
    public void reloadConfig() {
        // Unlike Bukkit, no defaults are taken from a config.yml inside the jar.
        config = new YamlConfiguration();
        try {
            if (configFile().exists()) {
                config.load(configFile());
            }
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + configFile(), e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot save " + configFile(), e);
        }
    }

    private File configFile() {
        return new File(getDataFolder(), "config.yml");
    }
}

// Stand-in for the game server, with stand-ins for Vault's permission and economy providers: a
// console program that loads and enables the plug-in whose plugin.yml is on the class path, then
// carries out the lines of standard input (see README.md) until their end.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    private final ServicesManager servicesManager = new ServicesManager();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, Long> lastQuit = new HashMap<>();
    private final Map<String, List<String>> permissions = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }
    };

    /** A player holds the permissions it was given when it joined; the console holds all. */
    private class StandInPermission extends Permission {
        public String getName() {
            return "StandInPermission";
        }

        public boolean has(CommandSender sender, String permission) {
            return !(sender instanceof Player) || permissions.get(sender.getName()).contains(permission);
        }
    }

    /** Balances kept in memory by player name. */
    private class StandInEconomy implements Economy {
        public String getName() {
            return "StandInEconomy";
        }

        public String currencyNameSingular() {
            return "coin";
        }

        public String currencyNamePlural() {
            return "coins";
        }

        public void depositPlayer(String playerName, double amount) {
            double balance = balances.merge(playerName, amount, Double::sum);
            System.out.printf("%s +%.2f, balance %.2f%n", playerName, amount, balance);
        }
    }

    /** Registers the providers asked for, then loads and enables the plug-in. */
    public Server(boolean withPermission, boolean withEconomy) throws ReflectiveOperationException {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new StreamHandler() {
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + ChatColor.stripColor("" + record.getMessage())
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }
        });
        if (withPermission) {
            servicesManager.register(Permission.class, new StandInPermission());
        }
        if (withEconomy) {
            servicesManager.register(Economy.class, new StandInEconomy());
        }
        reload();
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return online.values();
    }

    private void reload() throws ReflectiveOperationException {
        if (plugin != null) {
            pluginManager.disablePlugin(plugin);
        }
        plugin = JavaPlugin.load(this);
        plugin.setEnabled(true);
    }

    /** Carries out one console line. */
    public void run(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split("\\s+");
        String[] rest = Arrays.copyOfRange(words, Math.min(2, words.length), words.length);
        switch (words[0]) {
            case "join":
                permissions.put(words[1], Arrays.asList(rest));
                // The last-played time is the player's last quit in this run, or 0 if none. Unlike
                // a real server's player data, nothing keeps it between runs.
                online.put(words[1], new Player(words[1], lastQuit.getOrDefault(words[1], 0L)));
                pluginManager.callEvent(new PlayerJoinEvent(online.get(words[1])));
                break;
            case "quit":
                online.remove(words[1]);
                lastQuit.put(words[1], System.currentTimeMillis());
                break;
            case "as":
                command(Objects.requireNonNull(online.get(words[1]), words[1] + " is not online"), rest);
                break;
            case "reload":
                reload();
                break;
            default:
                command(console, words);
        }
    }

    private void command(CommandSender sender, String[] words) {
        if (!plugin.getDescription().getCommands().contains(words[0])) {
            sender.sendMessage("Unknown command");
        } else if (!plugin.isEnabled()) {
            // The server API's plug-in command throws an exception for a disabled plug-in. Here
            // the sender is only told that the plug-in is disabled.
            sender.sendMessage(plugin.getDescription().getName() + " is disabled");
        } else {
            plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(true, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                server.run(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
    }
}

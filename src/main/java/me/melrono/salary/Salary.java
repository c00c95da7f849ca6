/*
 * Pays scheduled salaries through Vault. Each group under settings.SalaryDetails has an amount, a
 * weekday or day of month, and a lastPayement timestamp kept in config.yml. onEnable hooks the
 * permission and economy providers, loads the config and checks every group once, and each player
 * join checks that player's group again. checkPayement decides whether a group is due; doPayement
 * stamps and saves the new lastPayement, then pays online members holding salary.group.<group>;
 * payPlayer deposits the amount unless the player has been away longer than settings.maxAway. The
 * shared calendar field must be refreshed before these run, since every date check and timestamp
 * reads it.
 */
package me.melrono.salary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin and its own join listener. The listener is registered in onEnable only
 * after both Vault services are found, and the handlers then use permission and economy directly.
 */
public class Salary extends JavaPlugin implements Listener {

    //Logger & plugin informations
    public static final Logger log = Logger.getLogger("Minecraft");
    /**
     * Set in onEnable from the services manager. Permission is looked up first, and when it is
     * absent the economy lookup never happens.
     */
    public static Permission permission = null;
    public static Economy economy = null;
    /**
     * doPayement stamps lastPayement with this instance's time and payPlayer measures days away
     * from it, so both use the moment of the event that started the check.
     */
    public Calendar calendar;

    //Config
    public File configFile = null;
    /**
     * Holds the settings read from configFile. Salary, schedule and message lookups and
     * lastPayement writes go through it, while getGroups reads the plugin's own getConfig instead.
     */
    public YamlConfiguration config = new YamlConfiguration();
    /**
     * Built once at construction with the plugin name in gold. Console output passes it through
     * stripColor, so only player messages keep the colours.
     */
    public String logTag = "[" + ChatColor.GOLD + this.getDescription().getName() + ChatColor.RESET + "]";

    /**
     * OnEnable
     *
     * method to do all the hooks to Vault and load the config
     */
    @Override
    public void onEnable() {
        // Payment timestamps and day checks read this instance, renewed on each join and command.
        calendar = Calendar.getInstance();

        // A missing permission provider disables the plugin before any economy lookup, listener
        // registration or config load.
        RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(Permission.class);
        if (permissionProvider != null) {
            permission = permissionProvider.getProvider();
            log.info(ChatColor.stripColor(logTag + " Vault found " + permission.getName()));

            RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
            if (economyProvider != null) {
                economy = economyProvider.getProvider();
                log.info(logTag + " Vault found " + economy.getName());

                //Register Event to this class
                getServer().getPluginManager().registerEvents(this, this);

                // loadConfig must run before checkPayements so the startup check sees stored
                // lastPayement values. With the default config, GroupExemple has lastPayement 0
                // and is paid at once.
                loadConfig();
                checkPayements();
                log.info(ChatColor.stripColor(logTag + " Enabled"));
            } else {
                log.log(Level.SEVERE, ChatColor.stripColor(logTag + " Disabled due to no Vault dependency found ! [Economy Plugin is missing]"));
                getServer().getPluginManager().disablePlugin(this);
            }
        } else {
            log.log(Level.SEVERE, ChatColor.stripColor(logTag + " Disabled due to no Vault dependency found ! [Permissions Plugin is missing]"));
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * LOWEST priority makes this handler run before join handlers registered at higher priorities.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        calendar = Calendar.getInstance();
        Player player = event.getPlayer();

        // Because of the break, only the first group in getGroups order whose permission the
        // player holds is handled. A player in two salary groups gets the missed payment and the
        // re-check of just the first.
        for (String group : getGroups()) {
            if (permission.has(player, "salary.group." + group)) {
                // A stored payment time later than the player's last-played time means a payment
                // ran while this player was offline, so the missed salary is paid now on join,
                // before the check below, whose payment already reaches the online player.
                if (config.getLong("settings.SalaryDetails." + group + ".lastPayement") > player.getLastPlayed()) {
                    payPlayer(player, group);
                }
                //Re-check the payement date of this group
                checkPayement(group);
                break;
            }
        }
    }

    /**
     * onCommand
     *
     * method to send command to the method who can handle it
     */
    public boolean onCommand(CommandSender cs, Command cmd, String commandLabel, String[] args) {
        calendar = Calendar.getInstance();

        //Reload
        if ((args.length == 1) && (args[0].equalsIgnoreCase("reload"))) {
            if (permission.has(cs, "salary.reload")) {
                reloadConfig();
                loadConfig();
                if (cs instanceof Player) {
                    Player p = (Player) cs;
                    p.sendMessage(logTag + " Configuration reloaded !");
                }
            }
            return true;
        }

        //Payement (/salary pay)
        if ((args.length >= 1) && (args[0].equalsIgnoreCase("pay"))) {
            if (permission.has(cs, "salary.pay")) {

                String msg = "";
                // Exactly one extra argument pays only that group, and only when groupExist finds
                // it. Any other count, such as "/salary pay" alone or three arguments, pays every
                // group.
                if (args.length == 2) {

                    if (groupExist(args[1])) {
                        doPayement(args[1]);
                    }
                    msg = "The group \"" + args[1] + "\" has been payed !";
                } else {
                    for (String group : getGroups()) {
                        doPayement(group);
                    }
                    msg = "Every group has been payed !";
                }
                
                if (cs instanceof Player) {
                    Player p = (Player) cs;
                    p.sendMessage(logTag + " " + msg);
                } else {
                    log.info(ChatColor.stripColor(logTag + " " + msg));
                }
            }
            return true;
        }

        //List (/salary list)
        if ((args.length >= 1) && (args[0].equalsIgnoreCase("list"))) {
            if (permission.has(cs, "salary.list")) {

                String lastPayement;
                String payDay;
                ArrayList<String> output = new ArrayList<String>();
                output.add("---");

                for (String group : getGroups()) {
                    // A positive dayOfWeek picks a messages.dayN entry, so 3 shows messages.day3
                    // ("Mercredi" by default). Otherwise dayOfMonth fills the everyMonth pattern,
                    // so 15 gives "Le 15 de chaque mois".
                    if (config.getInt("settings.SalaryDetails." + group + ".dayOfWeek") > 0) {
                        payDay = config.getString("messages.day" + config.getString("settings.SalaryDetails." + group + ".dayOfWeek"));
                    } else {
                        payDay = String.format(config.getString("messages.everyMonth"), config.getString("settings.SalaryDetails." + group + ".dayOfMonth"));
                    }

                    // A zero or negative timestamp keeps the neverPayed text. Otherwise the stored
                    // milliseconds are shown as a dd-MM-yyyy date in the server's default time
                    // zone.
                    lastPayement = config.getString("messages.neverPayed");
                    if (config.getLong("settings.SalaryDetails." + group + ".lastPayement") > 0) {
                        Calendar calendarPayement = Calendar.getInstance();
                        calendarPayement.setTimeInMillis(config.getLong("settings.SalaryDetails." + group + ".lastPayement"));
                        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");
                        lastPayement = formatDate.format(calendarPayement.getTime());
                    }

                    output.add(ChatColor.AQUA + group + ChatColor.RESET + " :");
                    output.add("- " + config.getString("messages.salary") + " : " + config.getString("settings.SalaryDetails." + group + ".salary"));
                    output.add("- " + config.getString("messages.payDay") + " : " + payDay);
                    output.add("- " + config.getString("messages.lastPayement") + " : " + lastPayement);
                }
                output.add("---");

                // Players receive the lines with colours, while the console gets them stripped
                // through the logger.
                if (cs instanceof Player) {
                    Player p = (Player) cs;
                    for (String msg : output) {
                        p.sendMessage(logTag + " " + msg);
                    }
                } else {
                    for (String msg : output) {
                        log.info(ChatColor.stripColor(logTag + " " + msg));
                    }
                }
            }
            return true;
        }

        //Permission missing
        String msg = "You don't have the permission to do that !";
        if (cs instanceof Player) {
            Player p = (Player) cs;
            p.sendMessage(logTag + " " + msg);
        } else {
            log.info(ChatColor.stripColor(logTag + " " + msg));
        }
        return true;
    }

    /**
     * loadConfig
     *
     * Load the config and put a default one if the file doesn't exist.
     */
    private boolean loadConfig() {
        // The path is relative to the server's working directory and built from the plugin name in
        // plugin.yml.
        configFile = new File("plugins/" + this.getDescription().getName() + "/config.yml");
        // Only when the file is absent are defaults written through getConfig and saveConfig. They
        // create one example group paid weekly on Monday (dayOfWeek 1, dayOfMonth 0), never paid
        // yet, plus French message texts.
        if (!configFile.exists()) {
            FileConfiguration cfg = this.getConfig();
            cfg.addDefault("settings.debug", "false");
            cfg.addDefault("settings.maxAway", 7);
            cfg.addDefault("settings.SalaryDetails.GroupExemple.salary", "100");
            cfg.addDefault("settings.SalaryDetails.GroupExemple.dayOfWeek", 1);
            cfg.addDefault("settings.SalaryDetails.GroupExemple.dayOfMonth", 0);
            cfg.addDefault("settings.SalaryDetails.GroupExemple.lastPayement", 0);
            cfg.addDefault("messages.playerPayed", "Vous avez \u00e9t\u00e9 pay\u00e9 !");
            cfg.addDefault("messages.salary", "Salaire");
            cfg.addDefault("messages.payDay", "Jour de paie");
            cfg.addDefault("messages.lastPayement", "Dernier paiement");
            cfg.addDefault("messages.neverPayed", "Jamais pay\u00e9");
            cfg.addDefault("messages.everyMonth", "Le %s de chaque mois");
            cfg.addDefault("messages.day1", "Lundi");
            cfg.addDefault("messages.day2", "Mardi");
            cfg.addDefault("messages.day3", "Mercredi");
            cfg.addDefault("messages.day4", "Jeudi");
            cfg.addDefault("messages.day5", "Vendredi");
            cfg.addDefault("messages.day6", "Samedi");
            cfg.addDefault("messages.day7", "Dimanche");
            cfg.options().copyDefaults(true);
            saveConfig();
            log.info(ChatColor.stripColor(logTag + " Default configuration created !"));
        }
        // Loads the file into the config field after any default file was written, so a fresh
        // install reads the defaults just saved.
        try {
            config.load(configFile);
            log.info(ChatColor.stripColor(logTag + " Configuration loaded !"));
            return true;
        } catch (FileNotFoundException ex) {
            log.info(ChatColor.stripColor(logTag + " Configuration file cannot be found !"));
            log.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            log.info(ChatColor.stripColor(logTag + " Configuration error !"));
            log.log(Level.SEVERE, null, ex);
        } catch (InvalidConfigurationException ex) {
            log.info(ChatColor.stripColor(logTag + " Invalid configuration !"));
            log.log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            log.info(ChatColor.stripColor(logTag + " Undefined error !"));
        }
        // Each caught failure is logged and leaves config with whatever it held before, and false
        // is returned.
        return false;
    }

    /**
     * getGroups
     *
     * Get all groups in config.yml and return an Arraylist of String.
     */
    private ArrayList<String> getGroups() {

        ArrayList<String> list = new ArrayList<String>();
        // With no SalaryDetails section the list is empty, so every loop over groups does nothing.
        if (!getConfig().isSet("settings.SalaryDetails")) {
            return list;
        }
        // getKeys(false) returns only direct children, so each key is a group name such as
        // GroupExemple, not its nested salary or day settings.
        for (String key : getConfig().getConfigurationSection("settings.SalaryDetails").getKeys(false)) {
            list.add(key);
        }
        return list;
    }

    /**
     * groupExist
     *
     * Check if this group exist in config.yml and return true if it exist.
     */
    private boolean groupExist(String group) {
        if (config.isSet("settings.SalaryDetails." + group)) {
            return true;
        }
        return false;
    }

    /**
     * payPlayer
     *
     * Check if this player has not be AFK for too long and if he did not, then
     * pay him.
     */
    private void payPlayer(Player p, String group) {
        //Check if this player has been away for too long
        // Whole days since the player last played; more than settings.maxAway returns without
        // paying, unless the player never played before.
        Long dayAway = (calendar.getTimeInMillis() - p.getLastPlayed()) / 86400000;

        // For example, a player last seen 10 days ago with maxAway 7 gives 10 > 7 and no deposit,
        // while at exactly 7 days the player is still paid. Integer division truncates, so 7 days
        // 23 hours counts as 7.
        if (dayAway > config.getLong("settings.maxAway") && p.getLastPlayed() > 0) {
            return;
        }

        //Pay the player
        String playerCurrency;
        Double playerSalary = config.getDouble("settings.SalaryDetails." + group + ".salary");

        // The singular currency name is used only for a salary of exactly 1; 0, 0.5 and 2 all take
        // the plural.
        if (playerSalary == 1) {
            playerCurrency = economy.currencyNameSingular();
        } else {
            playerCurrency = economy.currencyNamePlural();
        }
        economy.depositPlayer(p.getName(), playerSalary);

        //Send message to the player
        String msg = config.getString("messages.playerPayed");
        // The amount always shows two decimals, so a salary of 100 replaces {SALARY} with "100.00"
        // followed by the plural currency name.
        String tempSalary = String.format("%.2f %s", playerSalary, playerCurrency);
        msg = msg.replace("{SALARY}", tempSalary);

        // Colour codes written with & in messages.playerPayed become chat colours here.
        p.sendMessage(logTag + " " + ChatColor.translateAlternateColorCodes('&', msg));
    }

    /**
     * checkPayements
     *
     * Check for every group if the payement is possible
     */
    private void checkPayements() {
        for (String group : getGroups()) {
            checkPayement(group);
        }
    }

    /**
     * checkPayement
     *
     * This method check if this group have her payement possible
     */
    private void checkPayement(String group) {
        //Check if date of last payement is ok
        int dayOfWeek = config.getInt("settings.SalaryDetails." + group + ".dayOfWeek");
        int dayOfMonth = config.getInt("settings.SalaryDetails." + group + ".dayOfMonth");
        Long lastPayement = config.getLong("settings.SalaryDetails." + group + ".lastPayement");

        // A group with no recorded payment, like the default example with 0, is paid on its first
        // check whatever the day.
        if (lastPayement <= 0) {
            doPayement(group);
            return;
        }
        // Values outside 1 to 7, including 0 and negatives, fall through to the day-of-month
        // branch.
        if (dayOfWeek > 0 && dayOfWeek <= 7) {
            int dayPayement = 0;
            // Calendar numbers weekdays from SUNDAY as 1, so the config's 1 to 7 (Monday first)
            // must be translated before comparing.
            switch (dayOfWeek) {
                case 1:
                    dayPayement = Calendar.MONDAY;
                    break;
                case 2:
                    dayPayement = Calendar.TUESDAY;
                    break;
                case 3:
                    dayPayement = Calendar.WEDNESDAY;
                    break;
                case 4:
                    dayPayement = Calendar.THURSDAY;
                    break;
                case 5:
                    dayPayement = Calendar.FRIDAY;
                    break;
                case 6:
                    dayPayement = Calendar.SATURDAY;
                    break;
                case 7:
                    dayPayement = Calendar.SUNDAY;
                    break;
            }

            if (dayPayement == calendar.get(Calendar.DAY_OF_WEEK)) {
                //Check if the payement have been doned this day or not
                if (calendar.getTimeInMillis() - lastPayement >= 86400000) {
                    doPayement(group);
                }
            }
        } else {
            // DAY_OF_MONTH runs from 1, so dayOfMonth 0 never matches. A value of 31 never matches
            // in a shorter month.
            if (dayOfMonth == calendar.get(Calendar.DAY_OF_MONTH)) {

                //Check if the payement have been doned this day or not
                if (calendar.getTimeInMillis() - lastPayement >= 86400000) {
                    doPayement(group);
                }
            }
        }
    }

    /**
     * doPayement
     *
     * This method execute the payement
     */
    private void doPayement(String group) {
        //Save modification to config file
        config.set("settings.SalaryDetails." + group + ".lastPayement", calendar.getTimeInMillis());
        // saveConfig writes the plugin's own configuration first, then config.save writes this
        // copy, holding the new timestamp, to configFile.
        saveConfig();
        try {
            config.save(configFile);
        } catch (IOException ex) {
            Logger.getLogger(Salary.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Only online members are paid here. Offline members are paid on their next join, when the
        // stored timestamp is later than their last-played time.
        for (Player p : this.getServer().getOnlinePlayers()) {
            if (permission.has(p, "salary.group." + group)) {
                payPlayer(p, group);
            }
        }
    }
}

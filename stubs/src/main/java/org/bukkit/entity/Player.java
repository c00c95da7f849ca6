// Stand-in for the server API's Player: an online player of the stand-in server, whose messages
// are printed with its name.
package org.bukkit.entity;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final long lastPlayed;

    public Player(String name, long lastPlayed) {
        this.name = name;
        this.lastPlayed = lastPlayed;
    }

    @Override
    public String getName() {
        return name;
    }

    /** When the player was last on the server, in milliseconds; 0 if never. */
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + ChatColor.stripColor(message));
    }
}

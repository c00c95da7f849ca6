// Stand-in for the server API's OfflinePlayer.
package org.bukkit;

public interface OfflinePlayer {

    String getName();

    /** When the player was last on the server, in milliseconds; 0 if never. */
    long getLastPlayed();
}

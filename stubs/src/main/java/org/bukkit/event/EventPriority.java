// Stand-in for the server API's EventPriority.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL
}

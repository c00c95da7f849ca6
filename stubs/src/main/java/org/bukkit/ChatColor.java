// Stand-in for the server API's ChatColor: the colours the plug-in uses, and the code helpers.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    AQUA('b'), GOLD('6'), RESET('r');

    private static final char CODE = '\u00A7';
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "" + CODE + code;
    }

    /** Removes every colour or format code from the text. */
    public static String stripColor(String text) {
        return text.replaceAll("(?i)" + CODE + "[0-9A-FK-ORX]", "");
    }

    /** Turns altChar followed by a colour or format letter into a colour code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        // The code letter keeps its case here; Bukkit lowers it.
        return text.replaceAll(Pattern.quote("" + altChar) + "(?=(?i)[0-9A-FK-ORX])", "" + CODE);
    }
}

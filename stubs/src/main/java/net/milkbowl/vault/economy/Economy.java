// Stand-in for Vault's economy API: the members the plug-in calls.
package net.milkbowl.vault.economy;

public interface Economy {

    String getName();

    String currencyNameSingular();

    String currencyNamePlural();

    /**
     * Returns nothing here; Vault's depositPlayer returns an EconomyResponse.
     */
    void depositPlayer(String playerName, double amount);
}

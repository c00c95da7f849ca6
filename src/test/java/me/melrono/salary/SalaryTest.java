package me.melrono.salary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The plug-in in the stand-in server, in the working folder that the build sets. */
class SalaryTest {

    static final File CONFIG = new File("plugins/Salary/config.yml");
    static final long PAID = 1700049600000L; // 15-11-2023 at noon UTC
    /** Two groups paid on day 0 of the month, which never comes. */
    static final String GROUPS = "settings:\n  maxAway: 7\n  SalaryDetails:\n"
            + "    A: {salary: 10, dayOfMonth: 0, lastPayement: " + PAID + "}\n"
            + "    B: {salary: 20, dayOfMonth: 0, lastPayement: " + PAID + "}\n"
            + "messages: {playerPayed: 'Paid {SALARY}'}\n";

    /**
     * Kept so restoreOutput can undo the redirect that start makes.
     */
    final PrintStream stdout = System.out;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;

    /** Starts the server on this config.yml, or on none when null. */
    void start(String config) throws Exception {
        Files.deleteIfExists(CONFIG.toPath());
        if (config != null) {
            CONFIG.getParentFile().mkdirs();
            Files.writeString(CONFIG.toPath(), config);
        }
        // Auto-flush is on, so each println is already in out when run reads it.
        System.setOut(new PrintStream(out, true));
        // Building the server enables the plug-in, which writes the default config when start left
        // no file.
        server = new Server(true, true);
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(stdout);
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) throws Exception {
        // Without the reset, output from the start and from earlier run calls would end up in the
        // returned text.
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString();
    }

    /**
     * Reads the file from disk, so checks see what the plug-in saved and not a copy it holds in
     * memory.
     */
    static YamlConfiguration load() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.load(CONFIG);
        return config;
    }

    /** What paying a player who had nothing prints. */
    static String firstPay(String name, int amount) {
        // For example, firstPay("dave", 5) gives "dave +5.00, balance 5.00" from the economy's
        // deposit, then the paid message sent to dave. It is only right when the balance starts at
        // zero.
        return name + " +" + amount + ".00, balance " + amount + ".00\n[to " + name + "] [Salary] Paid " + amount + ".00 coins\n";
    }

    @Test
    void enablingWritesDefaultsAndNeedsBothProviders() throws Exception {
        start(null);
        YamlConfiguration config = load();
        assertEquals("100", config.getString("settings.SalaryDetails.GroupExemple.salary"));
        assertTrue(config.isSet("settings.maxAway") && config.isSet("messages.playerPayed"));

        server = new Server(false, true);
        assertEquals("Salary is disabled\n", run("salary list"));
        server = new Server(true, false);
        assertEquals("Salary is disabled\n", run("salary list"));
    }

    @Test
    void payPaysTheGroupsOnlineMembers() throws Exception {
        start(GROUPS);
        run("join alice salary.group.A", "join bob salary.group.B", "join carol");
        long beforePay = System.currentTimeMillis();
        // The sleep makes the lastPayement saved by this pay strictly later than beforePay, even
        // on a coarse clock.
        Thread.sleep(2);
        // The balance is 20.00 after one pay of 10 because alice's join, with no earlier play
        // time, already paid her 10.
        assertEquals("alice +10.00, balance 20.00\n[to alice] [Salary] Paid 10.00 coins\n"
                + "[INFO] [Salary] The group \"A\" has been payed !\n", run("salary pay A"));
        assertTrue(load().getLong("settings.SalaryDetails.A.lastPayement") > beforePay);
        // Paying A must leave B's stamp as it was.
        assertEquals(PAID, load().getLong("settings.SalaryDetails.B.lastPayement"));

        String paid = run("salary pay");
        // contains is used because a pay of every group also prints log lines, whose order is not
        // pinned here.
        assertTrue(paid.contains("alice +10.00") && paid.contains("bob +20.00"), paid);
        assertEquals("[INFO] [Salary] The group \"C\" has been payed !\n", run("salary pay C"));
        assertEquals("[INFO] [Salary] You don't have the permission to do that !\n", run("salary foo"));
    }

    @Test
    void listShowsSalaryPayDayAndLastPayment() throws Exception {
        start(null);
        YamlConfiguration config = load();
        config.set("settings.SalaryDetails.GroupExemple.lastPayement", 0);
        config.set("settings.SalaryDetails.M.salary", 50);
        config.set("settings.SalaryDetails.M.dayOfMonth", 15);
        config.set("settings.SalaryDetails.M.lastPayement", PAID);
        config.save(CONFIG);
        // Without the reload, the plug-in would list the configuration it read when it was
        // enabled.
        run("salary reload");

        // The first piece carries its own prefix, and joining adds "[INFO] [Salary] " before every
        // later line.
        assertEquals(String.join("\n[INFO] [Salary] ", "[INFO] [Salary] ---",
                "GroupExemple :", "- Salaire : 100", "- Jour de paie : Lundi", "- Dernier paiement : Jamais pay\u00e9",
                "M :", "- Salaire : 50", "- Jour de paie : Le 15 de chaque mois", "- Dernier paiement : 15-11-2023",
                "---\n"), run("salary list"));
    }

    @Test
    void reloadTakesTheEditedSalary() throws Exception {
        start(GROUPS);
        run("join alice salary.group.A");
        Files.writeString(CONFIG.toPath(), GROUPS.replace("salary: 10", "salary: 50"));
        assertTrue(run("salary reload", "salary pay A").contains("alice +50.00"));
    }

    @Test
    void enablingPaysAGroupNeverPaidToMembersOnline() throws Exception {
        start(GROUPS);
        run("join alice salary.group.A");
        // The match ends at B's key, so only A's stamp becomes 0; the "reload" line then disables
        // the plug-in and enables a new instance.
        Files.writeString(CONFIG.toPath(), GROUPS.replace("lastPayement: " + PAID + "}\n    B", "lastPayement: 0}\n    B"));
        assertTrue(run("reload").contains("alice +10.00"));
        assertTrue(load().getLong("settings.SalaryDetails.A.lastPayement") > PAID);
    }

    @Test
    void joiningPaysEachPaymentOnce() throws Exception {
        start(GROUPS);
        YamlConfiguration config = load();
        // N gets only a salary, so it has no lastPayement stamp.
        config.set("settings.SalaryDetails.N.salary", 5);
        config.save(CONFIG);
        run("salary reload");
        // The join finds the group never paid and pays it; the member missed no payment before.
        assertEquals(firstPay("dave", 5), run("join dave salary.group.N"));
        // Last played before the group's last payment, then after it.
        assertEquals(firstPay("erin", 10), run("join erin salary.group.A"));
        // The quit stamps erin's last play with the current time, which is later than PAID, so the
        // rejoin pays nothing.
        assertEquals("", run("quit erin", "join erin salary.group.A"));

        // finn holds both groups' permissions, but the expected output is a single payment of A's
        // 10.
        assertEquals(firstPay("finn", 10), run("join finn salary.group.B salary.group.A"));
    }
}

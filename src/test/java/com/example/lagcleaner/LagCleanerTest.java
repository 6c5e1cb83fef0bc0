/*
 * Tests the LagCleaner plug-in through org.bukkit.Server. Each test writes a config.yml, or leaves
 * it absent, and starts the server in a temporary folder. It then drives the plug-in only through
 * console lines, direct command calls and ticks. start sends System.out into a buffer before the
 * plug-in is enabled. run clears that buffer, dispatches its lines, advances the ticks and returns
 * what was printed, so the assertions compare exact chat text, colour codes included. Entity
 * changes are read back through Bukkit.getWorlds.
 */
package com.example.lagcleaner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LagCleanerTest {
    /**
     * JUnit injects a fresh empty folder for each test, and that folder is the server root.
     */
    @TempDir
    File dir;
    /**
     * Catches everything printed once start has redirected System.out, including broadcasts and
     * console replies, because both end in println.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Replaced by each start. Server.start clears the task list, so an earlier instance's timers
     * stop even without onDisable.
     */
    private JavaPlugin plugin;

    /**
     * A command sender whose hasPermission is true only for the exact strings given, so new
     * Player() holds no permission at all.
     */
    record Player(String... permissions) implements CommandSender {
        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean hasPermission(String permission) {
            return List.of(permissions).contains(permission);
        }
    }

    /**
     * The file the tests write before start and read back afterwards to check what the plug-in
     * saved.
     */
    private File config() {
        return new File(dir, "plugins/LagCleaner/config.yml");
    }

    // Starts the server with this config.yml, or with the plug-in's own when null.
    private void start(String yaml) throws Exception {
        if (yaml != null) {
            // The temp folder starts empty, and Files.writeString does not create missing parent
            // folders.
            config().getParentFile().mkdirs();
            Files.writeString(config().toPath(), yaml);
        }
        // Redirected before Server.start so that output printed while the plug-in enables is
        // captured too.
        System.setOut(new PrintStream(out, true));
        plugin = Server.start(dir);
    }

    // Runs console lines, then that many ticks, and returns what was printed.
    private String run(int ticks, String... lines) {
        // Dropping earlier output makes the result hold only what this call's commands and ticks
        // printed.
        out.reset();
        for (String line : lines) {
            Server.dispatch(line);
        }
        for (int i = 0; i < ticks; i++) {
            Server.tick();
        }
        return out.toString();
    }

    /**
     * The exact countdown broadcast, ending in the newline println adds; §e, §c, §f and §6 are
     * what ChatColor YELLOW, RED, WHITE and GOLD print.
     */
    private static String warning(int seconds) {
        return "§e[LagCleaner] §cWarning: §fLag cleanup in §6" + seconds + "§f seconds! Pick up any important items!\n";
    }

    @Test
    void enableWritesMissingConfigKeepsEditedOneAndDisableStopsAutoClean() throws Exception {
        start(null);
        // With no file present, enabling must write a byte-for-byte copy of the bundled
        // config.yml.
        assertArrayEquals(LagCleaner.class.getResourceAsStream("/config.yml").readAllBytes(),
                Files.readAllBytes(config().toPath()));
        // 20 * 241 ticks is 241 seconds; what is printed last depends on the interval and warning
        // times in the bundled config.
        assertTrue(run(20 * 241).endsWith(warning(60)));
        plugin.onDisable();
        // Five minutes of ticks after onDisable must print nothing, so the auto-clean timers are
        // gone.
        assertEquals("", run(20 * 300));

        String edited = "auto-clean: {enabled: false, interval: 1}\nwarnings: {enabled: true, times: [1]}\n";
        start(edited);
        // Starting again must leave an existing file untouched rather than overwrite it with the
        // default.
        assertEquals(edited, Files.readString(config().toPath()));
        assertEquals("", run(100));
    }

    @Test
    void cleanRemovesItemsAndMonstersFromEveryWorldButKeepsExcludedAndOthers() throws Exception {
        // The unknown name bogus is listed to show it does not stop wither from being excluded.
        start("clear-options: {dropped-items: true, monsters: true}\nexcluded-monsters: [bogus, wither]\n");
        World nether = Bukkit.getWorlds().get(1);
        // Spawned directly in the second world, because summon only fills the first, to prove
        // cleaning covers every world.
        new Item(nether);
        new Monster(nether, EntityType.CREEPER);
        String report = run(0, "summon ITEM 2", "summon ZOMBIE", "summon WITHER", "summon PIG", "lagclear");
        // Items 3 counts two summoned plus one in the nether, and Monsters 2 counts zombie plus
        // creeper; wither is excluded and pig is no monster.
        assertTrue(report.contains("§e - Items: 3\n") && report.contains("§e - Monsters: 2\n"), report);
        assertEquals(List.of(EntityType.WITHER, EntityType.PIG),
                Bukkit.getWorlds().get(0).getEntities().stream().map(Entity::getType).toList());
        assertEquals(List.of(), nether.getEntities());
        assertEquals("§aLagCleaner has cleared:\n§eNothing to clean.\n", run(0, "lagclear"));

        start("clear-options: {particles: true}\n");
        // The leading slash works because dispatch strips it before looking up the command.
        assertEquals("§aLagCleaner has cleared:\n§e - Particles: 3\n", run(0, "/lagclear"));
    }

    @Test
    void commandsWithoutPermissionAreRefusedAndChangeNothing() throws Exception {
        start("clear-options: {dropped-items: true}\n");
        run(0, "summon ITEM");
        String edited = "auto-clean: {enabled: true, interval: 1}\nwarnings: {enabled: true, times: [1, 30]}\n";
        // Edited after start, so a reload that went through would load it and a toggle that went
        // through would overwrite it.
        Files.writeString(config().toPath(), edited);
        PluginCommand command = plugin.getCommand("lagclear");
        out.reset();
        command.execute(new Player(), "lagclear", new String[0]);
        for (String subcommand : List.of("reload", "toggle", "now")) {
            // The sender has lagcleaner.use but none of the subcommand permissions, so each
            // subcommand gets its own refusal.
            command.execute(new Player("lagcleaner.use"), "lagclear", new String[] {subcommand});
        }
        // out.toString() is evaluated before run resets the buffer, so the 40 seconds of ticks
        // that follow must print nothing.
        assertEquals("§cYou don't have permission to use this command.\n"
                + "§cYou don't have permission to reload the configuration.\n"
                + "§cYou don't have permission to toggle auto-clean.\n"
                + "§cYou don't have permission to force immediate cleanup.\n", out.toString() + run(20 * 40));
        // The one summoned item survives, showing that now did not schedule a cleanup.
        assertEquals(1, Bukkit.getWorlds().get(0).getEntities().size());
        assertEquals(edited, Files.readString(config().toPath()));
    }

    @Test
    void reloadReadsEditedFileAndStartsOrStopsAutoClean() throws Exception {
        start("auto-clean: {enabled: false}\n");
        // Written after start, so the warning can only come from reload reading it and starting
        // auto-clean.
        Files.writeString(config().toPath(), "auto-clean: {enabled: true, interval: 1}\nwarnings: {enabled: true, times: [1]}\n");
        assertEquals("§aLagCleaner configuration reloaded.\n" + warning(1), run(20, "lagclear reload"));
        Files.writeString(config().toPath(), "auto-clean: {enabled: false, interval: 1}\nwarnings: {enabled: true, times: [1]}\n");
        assertEquals("§aLagCleaner configuration reloaded.\n", run(100, "lagclear reload"));
    }

    @Test
    void toggleFlipsAutoCleanAndSavesIt() throws Exception {
        start("auto-clean: {enabled: false, interval: 1}\nclear-options: {dropped-items: true}\n");
        // No warnings key is present, so it reads as false; the clean within two seconds therefore
        // comes with no countdown first.
        assertEquals("Summoned ITEM\n§aAuto-cleaning has been enabled.\n§a[LagCleaner] Cleared 1 entities to reduce lag.\n",
                run(40, "summon ITEM", "lagclear toggle"));
        assertTrue(Files.readString(config().toPath()).contains("enabled: true"));
        assertEquals("Summoned ITEM\n§eAuto-cleaning has been disabled.\n", run(100, "summon ITEM", "lagclear toggle"));
        assertTrue(Files.readString(config().toPath()).contains("enabled: false"));
    }

    @Test
    void nowCountsDownFromLargestWarningTimeThenCleansOnce() throws Exception {
        start("clear-options: {dropped-items: true}\nwarnings: {enabled: true, times: [1, 3]}\n");
        run(0, "summon ITEM");
        // Times [1, 3] count down from the largest, 3, then 1, and the cleanup follows, all within
        // 200 ticks.
        assertEquals("§aScheduled immediate cleanup with warnings.\n" + warning(3) + warning(1)
                + "§a[LagCleaner] Lag cleanup completed.\n", run(200, "lagclear now"));
        assertEquals(List.of(), Bukkit.getWorlds().get(0).getEntities());

        start("warnings: {enabled: true}\n");
        // With warnings enabled but no times listed, 600 ticks print only the scheduling reply.
        assertEquals("§aScheduled immediate cleanup with warnings.\n", run(600, "lagclear now"));
        assertEquals("§a[LagCleaner] Lag cleanup completed.\n", run(1));
    }

    @Test
    void autoCleanWarnsAndCleansOnItsIntervalAndBroadcastsOnlyWhatItCounted() throws Exception {
        start("auto-clean: {enabled: true, interval: 2}\nclear-options: {monsters: true}\nwarnings: {enabled: true, times: [1]}\n");
        run(0, "summon ZOMBIE 2");
        assertEquals(warning(1) + "§a[LagCleaner] Cleared 2 entities to reduce lag.\n", run(60));
        // The next cycle warns again, but with nothing left to remove it broadcasts no cleared
        // count.
        assertEquals(warning(1), run(40));

        start("auto-clean: {enabled: true, interval: 1}\nwarnings: {enabled: false, times: [1]}\n");
        assertEquals("", run(100));
    }

    @Test
    void unknownSubcommandOrExtraArgumentsShowHelp() throws Exception {
        start(null);
        String help = run(0, "lagclear foo");
        assertTrue(help.startsWith("§a==== LagCleaner Commands ====\n§e/lagclear - Clean"), help);
        // The help text is five printed lines, and two arguments give the same help as an unknown
        // one.
        assertEquals(5, help.lines().count());
        assertEquals(help, run(0, "lagclear toggle now"));
    }
}

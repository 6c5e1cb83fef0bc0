// Stand-in for the Minecraft server: loads the plug-in that plugin.yml names, keeps the worlds, runs
// the scheduler at 20 ticks a second and takes console commands, until `stop` or the end of input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public static long currentTick;
    public static final List<BukkitRunnable> tasks = new ArrayList<>();
    static final List<World> worlds = new ArrayList<>();
    private static JavaPlugin plugin;

    @SuppressWarnings("unchecked")
    public static JavaPlugin start(File folder) throws ReflectiveOperationException {
        // Unlike a real server, start can run again in one JVM: it zeroes the tick count, drops
        // all tasks and worlds, and enables a new plug-in instance without disabling the old one.
        currentTick = 0;
        tasks.clear();
        worlds.clear();
        worlds.addAll(List.of(new World(), new World(), new World())); // world, world_nether, world_the_end
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        Map<String, PluginCommand> commands = new HashMap<>();
        ((Map<String, Map<String, String>>) description.get("commands")).forEach(
                (name, command) -> commands.put(name, new PluginCommand(name, command.get("usage"))));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
        return plugin;
    }

    public static void tick() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick) {
                task.nextTick = currentTick + task.period;
                task.run();
            }
        }
    }

    public static void dispatch(String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugin.getCommand(words[0]);
        // Unlike Minecraft's summon, which takes a namespaced id and coordinates and spawns one
        // entity, this takes an EntityType constant name and an optional count and puts them all
        // in the first world.
        if (words[0].equals("summon")) {
            EntityType type = EntityType.valueOf(args[0]);
            for (int i = args.length > 1 ? Integer.parseInt(args[1]) : 1; i > 0; i--) {
                if (type == EntityType.ITEM) {
                    new Item(worlds.get(0));
                } else if (type.hostile) {
                    new Monster(worlds.get(0), type);
                } else {
                    new Entity(worlds.get(0), type);
                }
            }
            System.out.println("Summoned " + type);
        } else if (command != null) {
            command.execute(Bukkit.getConsoleSender(), words[0], args);
        } else {
            System.out.println("Unknown command.");
        }
    }

    public static void main(String[] args) throws Exception {
        start(new File("."));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.currentTimeMillis(); ; next += 50) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    plugin.onDisable();
                    return;
                }
                try {
                    dispatch(line);
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e);
                }
            }
            tick();
            Thread.sleep(Math.max(0, next + 50 - System.currentTimeMillis()));
        }
    }
}

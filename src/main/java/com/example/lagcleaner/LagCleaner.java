/*
 * A Bukkit plugin that removes dropped items and hostile mobs from every loaded world, on demand
 * or on a repeating countdown. Settings are read from config.yml into fields by loadConfig, and
 * both the timer and the commands read those fields. The automatic countdown lives in a single
 * task held in autoCleanTask, which startAutoClean replaces; reload and toggle restart or stop it.
 * The "now" subcommand starts a separate one-shot countdown that is not stored anywhere, so it
 * runs independently of the automatic one. Both countdowns broadcast warnings and then call
 * performCleanup.
 */
package com.example.lagcleaner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class LagCleaner extends JavaPlugin {

    /**
     * Holds the same object getConfig returned at the last load. Toggle writes to it before
     * saving, so it must be refreshed after reloadConfig.
     */
    private FileConfiguration config;
    private boolean autoCleanEnabled;
    private int autoCleanInterval;
    private boolean clearDroppedItems;
    private boolean clearMonsters;
    private boolean clearParticles;
    private List<String> excludedMonsters;
    private boolean warningsEnabled;
    private List<Integer> warningTimes;
    /**
     * The only handle to the automatic countdown. It is null when auto-clean is off or was never
     * started, so every cancel is null-checked first.
     */
    private BukkitRunnable autoCleanTask;

    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        
        // Load config
        loadConfig();
        
        // Register command
        getCommand("lagclear").setExecutor(this);
        
        // Start auto-clean if enabled
        if (autoCleanEnabled) {
            startAutoClean();
        }
        
        getLogger().info("LagCleaner has been enabled!");
    }

    @Override
    public void onDisable() {
        if (autoCleanTask != null) {
            autoCleanTask.cancel();
        }
        getLogger().info("LagCleaner has been disabled!");
    }

    private void loadConfig() {
        config = getConfig();
        // Bukkit getters fall back to false, 0 or an empty list for missing keys. With an interval
        // of 0 or less, the countdown is already at or below zero on every run, so it cleans every
        // second.
        autoCleanEnabled = config.getBoolean("auto-clean.enabled");
        autoCleanInterval = config.getInt("auto-clean.interval");
        clearDroppedItems = config.getBoolean("clear-options.dropped-items");
        clearMonsters = config.getBoolean("clear-options.monsters");
        clearParticles = config.getBoolean("clear-options.particles");
        excludedMonsters = config.getStringList("excluded-monsters");
        warningsEnabled = config.getBoolean("warnings.enabled");
        warningTimes = config.getIntegerList("warnings.times");
    }

    private void startAutoClean() {
        if (autoCleanTask != null) {
            autoCleanTask.cancel();
        }
        
        // The initializer copies the interval once, at creation. The reset inside run reads the
        // field again, so a changed interval applies from the next cycle.
        autoCleanTask = new BukkitRunnable() {
            private int secondsLeft = autoCleanInterval;
            
            @Override
            public void run() {
                // Check for warnings
                if (warningsEnabled && warningTimes.contains(secondsLeft)) {
                    Bukkit.broadcastMessage(ChatColor.YELLOW + "[LagCleaner] " + 
                                           ChatColor.RED + "Warning: " + 
                                           ChatColor.WHITE + "Lag cleanup in " + 
                                           ChatColor.GOLD + secondsLeft + 
                                           ChatColor.WHITE + " seconds! Pick up any important items!");
                }
                
                // Check if it's time to clean
                if (secondsLeft <= 0) {
                    performCleanup(Bukkit.getConsoleSender(), false);
                    secondsLeft = autoCleanInterval;
                }
                
                // Runs once a second, including the run that cleaned, so the countdown after a
                // cleanup starts at interval-1. With interval 60, cleanups come every 60 seconds,
                // not 61, and a warning time equal to the interval is never announced again after
                // the first cycle.
                secondsLeft--;
            }
        };
        
        // Runs on the main thread, first after a 20-tick delay and then every 20 ticks, which is
        // one second at the normal tick rate. Entity removal in performCleanup depends on running
        // on the main thread.
        autoCleanTask.runTaskTimer(this, 20L, 20L); // Run every second
    }

    private void performCleanup(CommandSender sender, boolean showMessage) {
        // Totals per category across all worlds. A key is added only when something was removed,
        // so an empty map means nothing was cleared.
        Map<String, Integer> removalCounts = new HashMap<>();
        
        for (World world : Bukkit.getWorlds()) {
            // Clear dropped items
            if (clearDroppedItems) {
                int count = 0;
                // Items and monsters each take a separate pass over the world's entity list, so
                // the list is fetched twice when both options are on.
                for (Entity entity : world.getEntities()) {
                    if (entity instanceof Item) {
                        entity.remove();
                        count++;
                    }
                }
                if (count > 0) {
                    removalCounts.put("Items", removalCounts.getOrDefault("Items", 0) + count);
                }
            }
            
            // Clear monsters (excluding specified ones)
            if (clearMonsters) {
                int count = 0;
                for (Entity entity : world.getEntities()) {
                    if (entity instanceof Monster && !isExcludedMonster(entity)) {
                        entity.remove();
                        count++;
                    }
                }
                if (count > 0) {
                    removalCounts.put("Monsters", removalCounts.getOrDefault("Monsters", 0) + count);
                }
            }
            
            // Particles aren't entities; only a per-world counter is recorded here
            if (clearParticles) {
                // The counter is added to the total below. With three worlds and particles on, it
                // reports "Particles: 3", and the map is never empty, so the automatic broadcast
                // always fires.
                removalCounts.put("Particles", removalCounts.getOrDefault("Particles", 0) + 1);
            }
        }
        
        // Send results
        if (showMessage) {
            sender.sendMessage(ChatColor.GREEN + "LagCleaner has cleared:");
            // HashMap iteration order is unspecified, so category lines can appear in any order.
            for (Map.Entry<String, Integer> entry : removalCounts.entrySet()) {
                sender.sendMessage(ChatColor.YELLOW + " - " + entry.getKey() + ": " + entry.getValue());
            }
            if (removalCounts.isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "Nothing to clean.");
            }
        } else if (autoCleanEnabled) {
            int total = removalCounts.values().stream().mapToInt(Integer::intValue).sum();
            if (total > 0) {
                Bukkit.broadcastMessage(ChatColor.GREEN + "[LagCleaner] Cleared " + 
                                       total + " entities to reduce lag.");
            }
        }
    }

    private boolean isExcludedMonster(Entity entity) {
        // Config names are upper-cased and parsed again for each monster checked, so "zombie"
        // matches ZOMBIE. Unknown names are skipped instead of aborting the check.
        for (String excluded : excludedMonsters) {
            try {
                EntityType type = EntityType.valueOf(excluded.toUpperCase());
                if (entity.getType() == type) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
                // Invalid entity type in config
            }
        }
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("lagclear")) {
            // lagcleaner.use gates every subcommand. Reload, toggle and now each need their own
            // permission on top of it.
            if (!sender.hasPermission("lagcleaner.use")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                return true;
            }
            
            // Any other argument count, or an unknown single argument, falls through to the help
            // text.
            if (args.length == 0) {
                performCleanup(sender, true);
                return true;
            } else if (args.length == 1) {
                if (args[0].equalsIgnoreCase("reload")) {
                    if (!sender.hasPermission("lagcleaner.reload")) {
                        sender.sendMessage(ChatColor.RED + "You don't have permission to reload the configuration.");
                        return true;
                    }
                    
                    // reloadConfig rereads the file from disk. loadConfig must follow it, because
                    // the fields keep their old values until then.
                    reloadConfig();
                    loadConfig();
                    
                    // Restart or stop auto-clean to match the reloaded config
                    if (autoCleanEnabled) {
                        // Restarting always begins a fresh countdown from the full interval,
                        // discarding any progress already made.
                        startAutoClean();
                    } else if (autoCleanTask != null) {
                        autoCleanTask.cancel();
                        autoCleanTask = null;
                    }
                    
                    sender.sendMessage(ChatColor.GREEN + "LagCleaner configuration reloaded.");
                    return true;
                } else if (args[0].equalsIgnoreCase("toggle")) {
                    if (!sender.hasPermission("lagcleaner.toggle")) {
                        sender.sendMessage(ChatColor.RED + "You don't have permission to toggle auto-clean.");
                        return true;
                    }
                    
                    autoCleanEnabled = !autoCleanEnabled;
                    // Only this key is changed in memory before saving. Other settings keep the
                    // values from the last load.
                    config.set("auto-clean.enabled", autoCleanEnabled);
                    saveConfig();
                    
                    if (autoCleanEnabled) {
                        startAutoClean();
                        sender.sendMessage(ChatColor.GREEN + "Auto-cleaning has been enabled.");
                    } else {
                        if (autoCleanTask != null) {
                            autoCleanTask.cancel();
                            autoCleanTask = null;
                        }
                        sender.sendMessage(ChatColor.YELLOW + "Auto-cleaning has been disabled.");
                    }
                    
                    return true;
                } else if (args[0].equalsIgnoreCase("now")) {
                    if (!sender.hasPermission("lagcleaner.now")) {
                        sender.sendMessage(ChatColor.RED + "You don't have permission to force immediate cleanup.");
                        return true;
                    }
                    
                    sender.sendMessage(ChatColor.GREEN + "Scheduled immediate cleanup with warnings.");
                    // Each call starts another independent countdown, so repeated use stacks
                    // several cleanups.
                    scheduleImmediateCleanup();
                    return true;
                }
            }
            
            // Show help if command is unrecognized
            sender.sendMessage(ChatColor.GREEN + "==== LagCleaner Commands ====");
            sender.sendMessage(ChatColor.YELLOW + "/lagclear - Clean lag-causing entities");
            sender.sendMessage(ChatColor.YELLOW + "/lagclear reload - Reload configuration");
            sender.sendMessage(ChatColor.YELLOW + "/lagclear toggle - Toggle auto-cleaning");
            sender.sendMessage(ChatColor.YELLOW + "/lagclear now - Force immediate cleanup with countdown");
            
            // Returning true suppresses Bukkit's usage message from plugin.yml. The method returns
            // false only for commands other than lagclear.
            return true;
        }
        
        return false;
    }
    
    private void scheduleImmediateCleanup() {
        // The countdown starts at the largest warning time, or at 30 when the list is empty. For
        // example, with times [60, 30, 10] it starts at 60, warns at 60, 30 and 10, and cleans on
        // the 61st run, about 60 seconds later. With warnings disabled, it still waits that long
        // but says nothing.
        int maxWarningTime = warningTimes.isEmpty() ? 30 : warningTimes.stream().max(Integer::compare).orElse(30);
        
        new BukkitRunnable() {
            private int secondsLeft = maxWarningTime;
            
            @Override
            public void run() {
                // Check for warnings
                if (warningsEnabled && warningTimes.contains(secondsLeft)) {
                    Bukkit.broadcastMessage(ChatColor.YELLOW + "[LagCleaner] " + 
                                           ChatColor.RED + "Warning: " + 
                                           ChatColor.WHITE + "Lag cleanup in " + 
                                           ChatColor.GOLD + secondsLeft + 
                                           ChatColor.WHITE + " seconds! Pick up any important items!");
                }
                
                // Check if it's time to clean
                if (secondsLeft <= 0) {
                    performCleanup(Bukkit.getConsoleSender(), false);
                    Bukkit.broadcastMessage(ChatColor.GREEN + "[LagCleaner] Lag cleanup completed.");
                    // cancel only stops future runs, so the decrement below still executes once
                    // with no effect.
                    this.cancel();
                }
                
                secondsLeft--;
            }
        }.runTaskTimer(this, 0L, 20L); // Run every second
    }
}

// Stand-in for the Bukkit API (no registry serves it): only the members LagCleaner calls.
package org.bukkit;

import java.util.List;

import org.bukkit.command.CommandSender;

public final class Bukkit {
    private static final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /**
     * Only prints here; Bukkit also sends it to every online player.
     */
    public static void broadcastMessage(String message) {
        console.sendMessage(message);
    }

    public static CommandSender getConsoleSender() {
        return console;
    }

    public static List<World> getWorlds() {
        return Server.worlds;
    }
}

// Stand-in for the Paper server's console: loads the plug-in jar named on the command line by its
// plugin.yml and plays the server's part, one line of standard input at a time.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Reads standard input one line at a time, splits each line on whitespace and turns its first word
 * into a call on the Server. Names are looked up as entities in the server's world. A line that is
 * unknown, too short or badly numbered prints its error and the list of lines, and reading goes
 * on. A stop line or the end of input stops the server.
 */
public final class Console {
    private static final String LINES = String.join("\n",
            "Lines:",
            "  join NAME                        NAME joins at 0 64 0",
            "  op NAME                          NAME becomes an operator",
            "  cmd NAME weapon ARGS...          NAME (or console) types /weapon ARGS...",
            "  hold NAME SLOT                   NAME holds hotbar slot SLOT (0 to 8)",
            "  offhand NAME SLOT                the item in SLOT swaps into the off hand",
            "  sneak NAME on|off",
            "  click NAME [offhand]             NAME right-clicks the air",
            "  jump NAME                        NAME double-taps jump",
            "  spawn NAME X Y Z                 a zombie named NAME",
            "  tp NAME X Y Z [YAW PITCH]",
            "  attack NAME TARGET DAMAGE        melee hit",
            "  shoot NAME [TARGET]              draws, then an arrow, at TARGET for 6",
            "  block X Y Z MATERIAL             places a block",
            "  break NAME X Y Z                 NAME breaks the block",
            "  kill NAME KILLER                 player NAME is killed by KILLER",
            "  pickup NAME                      NAME picks up the items within 2 blocks",
            "  tick N                           N ticks pass, 20 a second",
            "  stop                             disables the plug-in and exits");

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin.jar PLUGIN.jar");
            System.exit(2);
        }
        Server server = new Server(System.out);
        // With this class's loader as parent, the plug-in links against the same Server and event
        // classes as this console.
        server.load(new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()}, Console.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            // Read from a file, each line is shown before what it does.
            if (System.console() == null) {
                System.out.println("> " + line);
            }
            try {
                if (!run(server, line.trim().split("\\s+"))) {
                    break;
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println((e.getMessage() != null ? e.getMessage() + "\n" : "") + LINES);
            }
        }
        server.stop();
    }

    /** Runs one line; false when it is stop. */
    private static boolean run(Server server, String[] words) {
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "op" -> player(server, words[1]).setOp(true);
            case "cmd" -> server.dispatch(words[1].equals("console") ? server.getConsoleSender() : player(server, words[1]),
                    String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "hold" -> player(server, words[1]).getInventory().setHeldItemSlot(slot(words[2], 8));
            case "offhand" -> player(server, words[1]).getInventory().swapWithOffHand(slot(words[2], 35));
            case "sneak" -> player(server, words[1]).setSneaking(onOff(words[2]));
            case "click" -> server.click(player(server, words[1]), words.length > 2 && words[2].equals("offhand") ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND);
            case "jump" -> server.jump(player(server, words[1]));
            case "spawn" -> server.spawn(words[1], location(server, words, 2, 0, 0));
            case "tp" -> {
                Entity entity = entity(server, words[1]);
                entity.teleport(location(server, words, 2, entity.getLocation().yaw(), entity.getLocation().pitch()));
            }
            case "attack" -> server.damage(player(server, words[1]), living(server, words[2]), Double.parseDouble(words[3]));
            case "shoot" -> server.shoot(player(server, words[1]), words.length > 2 ? living(server, words[2]) : null);
            case "block" -> {
                Block block = block(server, words, 1);
                block.setType(Material.valueOf(words[4].toUpperCase(Locale.ROOT)));
                server.print(block + " is " + block.getType());
            }
            case "break" -> server.breakBlock(player(server, words[1]), block(server, words, 2));
            case "kill" -> server.kill(player(server, words[1]), player(server, words[2]));
            case "pickup" -> server.pickup(player(server, words[1]));
            case "tick" -> server.tick(Integer.parseInt(words[1]));
            case "stop" -> {
                return false;
            }
            default -> throw new IllegalArgumentException("Unknown line: " + words[0]);
        }
        return true;
    }

    private static Entity entity(Server server, String name) {
        Entity entity = server.getWorld().getEntity(name);
        if (entity == null) {
            throw new IllegalArgumentException("No entity named " + name);
        }
        return entity;
    }

    private static LivingEntity living(Server server, String name) {
        if (entity(server, name) instanceof LivingEntity living) {
            return living;
        }
        throw new IllegalArgumentException(name + " is not alive");
    }

    private static Player player(Server server, String name) {
        if (entity(server, name) instanceof Player player) {
            return player;
        }
        throw new IllegalArgumentException(name + " is no player");
    }

    private static int slot(String word, int last) {
        int slot = Integer.parseInt(word);
        if (slot < 0 || slot > last) {
            throw new IllegalArgumentException("Slot " + slot + " is not from 0 to " + last);
        }
        return slot;
    }

    private static boolean onOff(String word) {
        if (!word.equals("on") && !word.equals("off")) {
            throw new IllegalArgumentException("sneak takes on or off");
        }
        return word.equals("on");
    }

    private static Location location(Server server, String[] words, int at, float yaw, float pitch) {
        // YAW and PITCH are read only as a pair, so "tp NAME X Y Z YAW" alone keeps the old
        // facing.
        return new Location(server.getWorld(), Double.parseDouble(words[at]), Double.parseDouble(words[at + 1]), Double.parseDouble(words[at + 2]),
                words.length > at + 4 ? Float.parseFloat(words[at + 3]) : yaw, words.length > at + 4 ? Float.parseFloat(words[at + 4]) : pitch);
    }

    private static Block block(Server server, String[] words, int at) {
        return server.getWorld().getBlockAt(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
    }
}

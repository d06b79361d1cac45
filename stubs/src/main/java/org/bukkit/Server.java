// Stand-in for the Paper server: one world in memory, with no physics, network or rendering.
// It loads a plug-in by its plugin.yml, hands it events, commands and ticks, does what the
// server does after an uncancelled event, and prints, one line each, what players are shown
// and every change made to the world.
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final long TICK_MS = 50;

    private final World world = new World(this);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final PrintStream out;
    private final CommandSender console = message -> print("console: " + message);
    private JavaPlugin plugin;
    private long currentTick;
    private long lastTickAt;

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.server = this;
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A number with at most two decimals, for printing; NaN stays NaN. */
    public static String format(double value) {
        return Double.isNaN(value) ? "NaN" : String.valueOf(Math.round(value * 100) / 100.0);
    }

    public void print(String line) {
        log.add(line);
        out.println(line);
    }

    /** Every line printed so far. */
    public List<String> getLog() {
        return log;
    }

    public World getWorld() {
        return world;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return world.getEntities().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    /** Creates the main class that the loader's plugin.yml names, with its commands, and enables it. */
    public void load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            description = new Yaml().load(in);
        }
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, entry) -> commands.put(name, new PluginCommand(String.valueOf(entry.getOrDefault("usage", "/" + name)))));
        plugin = loader.loadClass((String) description.get("main")).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"));
        plugin.onEnable();
        print("Enabled " + description.get("name") + " v" + description.get("version"));
    }

    public void stop() {
        plugin.onDisable();
        print("Disabled " + plugin.getName());
    }

    /** Runs the ticks at 20 a second, so the plug-in's wall-clock cooldowns and its tasks agree. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            long due = lastTickAt + TICK_MS;
            while (System.currentTimeMillis() < due) {
                LockSupport.parkUntil(due);
            }
            lastTickAt = System.currentTimeMillis();
            currentTick++;
            for (BukkitRunnable task : List.copyOf(tasks)) {
                task.tick(currentTick);
            }
            tasks.removeIf(BukkitRunnable::isCancelled);
        }
    }

    /** A player joins at 0 64 0 with 20 health, in survival, on the ground. */
    public Player join(String name) {
        Player player = new Player(name, new Location(world, 0, 64, 0, 0, 0));
        world.addEntity(player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** A zombie. */
    public LivingEntity spawn(String name, Location location) {
        LivingEntity zombie = new LivingEntity(name, location);
        world.addEntity(zombie);
        print("zombie " + name + " spawned at " + location);
        return zombie;
    }

    /** Runs a command line, its label first, as the sender typed it. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** A right-click at the air with one hand; false when a listener cancels it. */
    public boolean click(Player player, EquipmentSlot hand) {
        ItemStack item = hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInOffHand();
        return !pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item.getType() == Material.AIR ? null : item, hand)).isCancelled();
    }

    /** A double tap of jump: toggles flight where flight is allowed. */
    public void jump(Player player) {
        if (!player.getAllowFlight()) {
            player.print("jumps");
        } else if (!pluginManager.callEvent(new PlayerToggleFlightEvent(player)).isCancelled()) {
            player.setFlying(!player.isFlying());
        }
    }

    /** A hit: the target loses the damage that the event ends with, and dies at 0 health. */
    public void damage(Entity damager, LivingEntity target, double amount) {
        double damage = pluginManager.callEvent(new EntityDamageByEntityEvent(damager, target, amount)).getDamage();
        print(target.getName() + " takes " + format(damage) + " damage from " + damager.getName());
        target.setHealth(Math.max(0, target.getHealth() - damage));
        if (target.getHealth() == 0) {
            Object attacker = damager instanceof Arrow arrow ? arrow.getShooter() : damager;
            die(target, attacker instanceof Player player ? player : null);
        }
    }

    /** A player dies by another's hand. */
    public void kill(Player victim, Player killer) {
        victim.setHealth(0);
        die(victim, killer);
    }

    /** A dead player respawns where they fell with full health; a dead mob is gone. */
    private void die(LivingEntity victim, Player killer) {
        victim.setKiller(killer);
        victim.print("died");
        if (victim instanceof Player player) {
            pluginManager.callEvent(new PlayerDeathEvent(player));
            player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
        } else {
            victim.remove();
        }
    }

    /**
     * The player draws with a right-click of the main hand, as a bow, crossbow or trident needs,
     * then shoots an arrow from eye height at 3 blocks a tick, along their facing or at the
     * target. With a target it hits half a block short of the target's location, for 6, and is
     * gone unless it pierces. A cancelled right-click draws nothing.
     */
    public void shoot(Player shooter, LivingEntity target) {
        if (!click(shooter, EquipmentSlot.HAND)) {
            shooter.print("cannot draw: the right-click was cancelled");
            return;
        }
        Location feet = shooter.getLocation();
        Location from = new Location(world, feet.x(), feet.y() + 1.62, feet.z(), feet.yaw(), feet.pitch());
        Arrow arrow = new Arrow(shooter.getName() + "'s arrow", from, shooter);
        world.addEntity(arrow);
        Vector direction = target == null ? from.getDirection() : target.getLocation().toVector().subtract(from.toVector()).normalize();
        arrow.setVelocity(direction.multiply(3.0));
        pluginManager.callEvent(new ProjectileLaunchEvent(arrow));
        if (target == null) {
            return;
        }
        Vector impact = target.getLocation().toVector().subtract(arrow.getVelocity().normalize().multiply(0.5));
        arrow.teleport(new Location(world, impact.getX(), impact.getY(), impact.getZ(), 0, 0));
        pluginManager.callEvent(new ProjectileHitEvent(arrow, target));
        damage(arrow, target, 6.0);
        if (arrow.getPierceLevel() == 0) {
            arrow.remove();
        }
    }

    /** A player breaks a block; uncancelled, it becomes air. */
    public void breakBlock(Player player, Block block) {
        if (!pluginManager.callEvent(new BlockBreakEvent(block, player)).isCancelled()) {
            block.breakNaturally();
        }
    }

    /** The player picks up the dropped items within 2 blocks that fit the inventory. */
    public void pickup(Player player) {
        for (Map.Entry<ItemStack, Location> dropped : List.copyOf(world.droppedItems.entrySet())) {
            if (dropped.getValue().distance(player.getLocation()) <= 2 && player.getInventory().addItem(dropped.getKey()).isEmpty()) {
                world.droppedItems.remove(dropped.getKey());
            }
        }
    }
}

// Stand-in for the Paper server's API: a player: inventory, game mode, flight, sneaking, food, operator status,
// and what the player is shown.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends LivingEntity implements CommandSender, ProjectileSource {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private boolean sneaking;
    private boolean flying;
    private boolean allowFlight;
    private String actionBar = "";

    public Player(String name, Location location) {
        super(name, location);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
        print(op ? "is an operator" : "is no operator");
    }

    /** With no permissions plug-in, a permission that no plugin.yml declares is an operator's. */
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
        print(sneaking ? "sneaks" : "stops sneaking");
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
        print("flying " + flying);
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    /** Taking flight away also ends flying. */
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        flying &= allowFlight;
        print("allow flight " + allowFlight);
    }

    public void setFoodLevel(int foodLevel) {
        print("food " + foodLevel);
    }

    public void setSaturation(float saturation) {
        print("saturation " + Server.format(saturation));
    }

    @Override
    public void sendMessage(String message) {
        print("chat: " + message);
    }

    /** Prints the action bar only when it changes. */
    @Override
    public void sendActionBar(Component message) {
        String text = Server.plain(message);
        if (!text.equals(actionBar)) {
            actionBar = text;
            print("action bar: " + text);
        }
    }
}

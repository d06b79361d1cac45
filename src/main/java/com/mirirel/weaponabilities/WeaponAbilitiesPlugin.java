/*
 * Gives each player custom weapons that are recognised only by a tag in the item's persistent
 * data, each with a timed ability and an ultimate that an upgrade book must unlock first. Clicks,
 * the /weapon command, damage, projectile, block-break, death and flight events each look up the
 * weapon held at that moment with WeaponType.fromItem. They then read or start timers in that
 * player's PlayerState. The timers are wall-clock millisecond deadlines kept per weapon type, so
 * two items of the same type share one set of timers. A repeating task every 10 ticks redraws each
 * player's action bar and grants or revokes the spear's double-jump flight. Upgrade books drop
 * from player deaths that have a player killer, and all state lives in memory until the plugin is
 * disabled.
 */
package com.mirirel.weaponabilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * One instance acts as the plugin, the event listener and the /weapon executor, which is why
 * onEnable registers this for both events and the command.
 */
public final class WeaponAbilitiesPlugin extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Keyed by player UUID, and an entry is created on join or on the first getState call. A
     * ConcurrentHashMap is used, although the handlers and timers shown all run on the server
     * thread.
     */
    private final Map<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();
    /**
     * Holds the players whose allowFlight this plugin switched on, so manageSpearFlight only takes
     * back flight it gave and leaves flight granted by anything else alone.
     */
    private final Set<UUID> spearFlightEnabled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Set in onEnable. Until then fromItem would get a null key, so no weapon lookup may run
     * before enable.
     */
    private NamespacedKey weaponKey;
    private NamespacedKey upgradeKey;
    /**
     * One generator is shared by the weapon roll, /weapon give without a name and the 30% book
     * drop.
     */
    private final Random random = new Random();

    /**
     * The ability cooldown is shorter than its duration, so the ability is ready again 15 s into
     * its 30 s window. Restarting it then moves the active deadline to a full 30 s from the new
     * start.
     */
    private static final long ABILITY_DURATION_MS = 30_000;
    private static final long ULTIMATE_DURATION_MS = 15_000;
    private static final long ABILITY_COOLDOWN_MS = 15_000;
    /**
     * Both ultimate deadlines are measured from activation, so after the 15 s effect ends there
     * are 30 s more of cooldown.
     */
    private static final long ULTIMATE_COOLDOWN_MS = 45_000;

    @Override
    public void onEnable() {
        // These key strings are written into items. Changing either one stops existing weapons or
        // books from being recognised.
        weaponKey = new NamespacedKey(this, "weapon-type");
        upgradeKey = new NamespacedKey(this, "weapon-upgrade");
        getServer().getPluginManager().registerEvents(this, this);
        PluginCommand weaponCommand = getCommand("weapon");
        if (weaponCommand != null) {
            weaponCommand.setExecutor(this);
        }
        // Starts at once and repeats every 10 ticks, which is half a second at 20 ticks per
        // second, for every online player whether or not they hold a weapon.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updateActionBar(player);
                    manageSpearFlight(player);
                }
            }
        }.runTaskTimer(this, 0L, 10L);
    }

    @Override
    public void onDisable() {
        // Everything held here is in memory only, so cooldowns, active windows and unlocked
        // ultimates are all lost when the plugin disables.
        spearFlightEnabled.clear();
        playerStates.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // putIfAbsent keeps an existing state, so a player who rejoins while the plugin is running
        // keeps their cooldowns and unlocks.
        playerStates.putIfAbsent(player.getUniqueId(), new PlayerState());
        // Runs on every join, not only the first one, so each login adds one more weapon to the
        // inventory.
        animateRandomWeaponPick(player);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // The event also fires for empty-handed clicks. getItem is still checked for null before
        // it is used.
        if (!event.hasItem()) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }

        // Upgrade books are checked before the weapon lookup, and the click is cancelled so it
        // does nothing else. The book is used up only when it unlocks an ultimate.
        if (isUpgradeItem(item)
                && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);
            if (unlockUltimate(player)) {
                event.getPlayer().getInventory().removeItem(item);
            }
            return;
        }

        // The weapon comes from the item of the hand that fired this event, so an off-hand weapon
        // triggers it too. The damage and other handlers read only the main hand.
        WeaponType weapon = WeaponType.fromItem(item, weaponKey);
        if (weapon == null) {
            return;
        }

        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // A bow, crossbow or trident needs this click to draw, load or throw, so it is never
            // cancelled for them.
            boolean ranged = weapon.material == Material.BOW || weapon.material == Material.CROSSBOW || weapon.material == Material.TRIDENT;
            // Sneaking is what separates the two actions: sneak plus right-click starts the
            // ultimate, a plain right-click starts the ability.
            if (player.isSneaking()) {
                if (!ranged) {
                    event.setCancelled(true);
                }
                activateUltimate(player, weapon);
                return;
            }
            // Melee weapons have their click cancelled so the right-click does nothing else in the
            // world.
            if (event.getHand() != null && !ranged) {
                event.setCancelled(true);
            }
            activateAbility(player, weapon);
        }
    }

    @EventHandler
    public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        // The double jump works only while the spear is in the main hand, whatever the other hand
        // holds.
        WeaponType weapon = WeaponType.fromItem(player.getInventory().getItemInMainHand(), weaponKey);
        if (weapon != WeaponType.SPARTAN_SPEAR) {
            return;
        }
        // Creative and spectator players manage flight themselves, so their toggle is left to the
        // game and never turned into a jump.
        if (!getState(player).isAbilityActive(weapon) || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        // Turn the flight toggle into a double jump, then re-arm it after a second.
        event.setCancelled(true);
        // Turning flight off and dropping the player from spearFlightEnabled means the next toggle
        // press cannot fire until flight is granted again. The 10-tick task in manageSpearFlight
        // can grant it again before this one-second timer does, because it finds allowFlight
        // false.
        player.setFlying(false);
        player.setAllowFlight(false);
        spearFlightEnabled.remove(player.getUniqueId());
        // The look direction has its Y replaced by 1 and is then scaled by 1.4. Looking level
        // toward +Z gives (0,0,1), then (0,1,1), then (0,1.4,1.4).
        Vector velocity = player.getLocation().getDirection().setY(1).multiply(1.4);
        player.setVelocity(velocity);
        new BukkitRunnable() {
            @Override
            public void run() {
                // Checks only that the ability is still active, not that the spear is still held.
                // manageSpearFlight revokes the flight within 10 ticks once the spear leaves the
                // main hand.
                if (getState(player).isAbilityActive(weapon)) {
                    player.setAllowFlight(true);
                    spearFlightEnabled.add(player.getUniqueId());
                }
            }
        }.runTaskLater(this, 20L);
    }

    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct melee hits reach this branch. Shots arrive as an Arrow damager, and a thrown
        // trident is not an Arrow, so neither takes these bonuses.
        if (event.getDamager() instanceof Player) {
            Player attacker = (Player) event.getDamager();
            ItemStack item = attacker.getInventory().getItemInMainHand();
            WeaponType weapon = WeaponType.fromItem(item, weaponKey);
            if (weapon == null) {
                return;
            }
            PlayerState state = getState(attacker);
            // Ability bonuses are applied before ultimate bonuses. The order matters for
            // HEARTREAVER_BLADE, whose ultimate multiplies the total that already includes its
            // ability bonus.
            if (state.isAbilityActive(weapon)) {
                switch (weapon) {
                    case TITANREACH_LONGSWORD -> {
                        // The distance is measured between the two entities' feet. The bonus
                        // applies to every hit up to 6.0 blocks, normal melee reach included.
                        double distance = attacker.getLocation().distance(event.getEntity().getLocation());
                        if (distance <= 6.0) {
                            event.setDamage(event.getDamage() + 2.0);
                        }
                    }
                    case HEARTREAVER_BLADE -> {
                        // Heals 4 health, which is two hearts, capped at max health. At 18 of 20
                        // the player ends at 20, not 22. The heal happens on every hit while the
                        // ability lasts.
                        double maxHealth = attacker.getAttribute(Attribute.MAX_HEALTH).getValue();
                        attacker.setHealth(Math.min(maxHealth, attacker.getHealth() + 4.0));
                        event.setDamage(event.getDamage() + 2.0);
                    }
                    default -> {
                    }
                }
            }
            // With both windows of HEARTREAVER_BLADE active, a base hit of 7 becomes 7 + 2 = 9 and
            // then 9 × 1.75 = 15.75.
            if (state.isUltimateActive(weapon)) {
                switch (weapon) {
                    case TITANREACH_LONGSWORD -> event.setDamage(event.getDamage() + 2.0);
                    case HEARTREAVER_BLADE -> event.setDamage(event.getDamage() * 1.75);
                    // For the bow, crossbow and spear these additions apply only when that item is
                    // swung in melee, since only a Player damager reaches this switch.
                    case HUNTER_BOW -> event.setDamage(event.getDamage() + 3.0);
                    case VOIDHOOK_CROSSBOW -> event.setDamage(event.getDamage() + 2.0);
                    case SPARTAN_SPEAR -> event.setDamage(event.getDamage() + 3.0);
                    default -> {
                    }
                }
            }
        } else if (event.getDamager() instanceof Arrow) {
            // Arrows from non-player shooters, such as skeletons, are ignored.
            Arrow arrow = (Arrow) event.getDamager();
            if (!(arrow.getShooter() instanceof Player)) {
                return;
            }
            Player shooter = (Player) arrow.getShooter();
            handleArrowDamage(event, shooter, arrow);
        }
    }

    @EventHandler
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof Arrow)) {
            return;
        }
        Arrow arrow = (Arrow) event.getEntity();
        if (!(arrow.getShooter() instanceof Player)) {
            return;
        }
        Player shooter = (Player) arrow.getShooter();
        // A bow held in the off hand does not count here, because only the main hand is read at
        // launch.
        WeaponType weapon = WeaponType.fromItem(shooter.getInventory().getItemInMainHand(), weaponKey);
        if (weapon == WeaponType.HUNTER_BOW && getState(shooter).isUltimateActive(weapon)) {
            // The metadata lives only on this arrow entity in memory. onProjectileHit and
            // handleArrowDamage look for it later.
            arrow.setMetadata("predator-mark", new FixedMetadataValue(this, true));
            // Scales the launch velocity, so a shot leaving at 3 blocks per tick leaves at 3.75.
            // The homing task then replaces the velocity from the next tick on.
            arrow.setVelocity(arrow.getVelocity().multiply(1.25));
            followNearestEnemy(arrow, shooter);
        }
        if (weapon == WeaponType.VOIDHOOK_CROSSBOW && getState(shooter).isUltimateActive(weapon)) {
            // This is the same property the Piercing enchantment sets on a crossbow bolt, so the
            // bolt can pass through entities instead of stopping at the first one.
            arrow.setPierceLevel(3);
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow)) {
            return;
        }
        Arrow arrow = (Arrow) event.getEntity();
        // Only marked arrows matter here. The extra damage for a marked arrow is added in
        // handleArrowDamage, not in this handler.
        if (arrow.hasMetadata("predator-mark")) {
            if (!(event.getHitEntity() instanceof LivingEntity)) {
                return;
            }
            LivingEntity victim = (LivingEntity) event.getHitEntity();
            ProjectileSource source = arrow.getShooter();
            if (!(source instanceof Player)) {
                return;
            }
            playPredatorMarkEffects(victim);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        WeaponType weapon = WeaponType.fromItem(player.getInventory().getItemInMainHand(), weaponKey);
        if (weapon != WeaponType.STORMCLEAVER_AXE) {
            return;
        }
        PlayerState state = getState(player);
        if (!state.isAbilityActive(weapon)) {
            return;
        }
        // Only a log starts the chain, so breaking leaves or planks with the axe does nothing
        // extra.
        if (!Tag.LOGS.isTagged(event.getBlock().getType())) {
            return;
        }
        // Runs inside the event, before the game removes the start block. The start block is still
        // a log during the search, which lets the search pass through it.
        fellTree(event.getBlock());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // getKiller is null unless a player caused the death, so neither the speed boost nor the
        // book drop happens for other deaths.
        Player killer = event.getEntity().getKiller();
        if (killer == null) {
            return;
        }
        WeaponType weapon = WeaponType.fromItem(killer.getInventory().getItemInMainHand(), weaponKey);
        if (weapon == WeaponType.BLOODWOOD_AXE && getState(killer).isAbilityActive(weapon)) {
            // Amplifier 1 is Speed II, and 200 ticks is 10 seconds.
            killer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1));
            killer.sendMessage(Component.text("Bloodwood ability: speed boost granted after kill!", NamedTextColor.GREEN));
        }
        // Each player death with a player killer has a 30% chance to drop one book at the victim's
        // location, whatever weapon the killer holds.
        if (random.nextDouble() < 0.3) {
            event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(), createUpgradeItem());
        }
    }

    // Collects the logs connected to the start block and breaks all but the start block,
    // which the triggering event breaks itself.
    private void fellTree(Block start) {
        // A breadth-first search. visited doubles as the result set and guards against adding a
        // block twice.
        Queue<Block> queue = new LinkedList<>();
        Set<Block> visited = new HashSet<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            Block block = queue.poll();
            // BlockFace.values() includes the horizontal diagonal and compass-point faces as well
            // as the six sides, so logs that touch only at a horizontal edge are joined too. SELF
            // returns the block itself, which is already visited.
            for (BlockFace face : BlockFace.values()) {
                Block neighbor = block.getRelative(face);
                // The search stops at 256 logs, more than the largest tree holds, so one break
                // cannot run through a whole log build or a forest of touching trees.
                if (visited.size() < 256 && !visited.contains(neighbor) && Tag.LOGS.isTagged(neighbor.getType())) {
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }
        // visited includes the start block, so at most 255 logs break here. HashSet order makes
        // the breaking order arbitrary.
        for (Block block : visited) {
            if (block.equals(start)) {
                continue;
            }
            // breakNaturally drops each log's items at that block, as if it had been broken with
            // no tool.
            block.breakNaturally();
        }
    }

    private void handleArrowDamage(EntityDamageByEntityEvent event, Player shooter, Arrow arrow) {
        PlayerState state = getState(shooter);
        // The weapon is read from the shooter's main hand when the arrow hits, not when it was
        // fired. Switching items mid-flight changes which bonuses apply.
        WeaponType weapon = WeaponType.fromItem(shooter.getInventory().getItemInMainHand(), weaponKey);
        if (weapon == WeaponType.HUNTER_BOW && state.isAbilityActive(weapon)) {
            if (event.getEntity() instanceof LivingEntity) {
                LivingEntity victim = (LivingEntity) event.getEntity();
                // 60 ticks is 3 seconds, and amplifier 0 is Blindness I.
                victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
            }
        }
        if (weapon == WeaponType.VOIDHOOK_CROSSBOW && state.isAbilityActive(weapon)) {
            if (event.getEntity() instanceof LivingEntity) {
                LivingEntity target = (LivingEntity) event.getEntity();
                // The vector points from the target toward the arrow. With the arrow at z=10 and
                // the target at z=13 it is (0,0,-3), which normalises to (0,0,-1). That replaces
                // the target's velocity with 1 block per tick toward the arrow.
                Vector pull = arrow.getLocation().toVector().subtract(target.getLocation().toVector()).normalize().multiply(1.0);
                target.setVelocity(pull);
            }
        }
        // The +4 depends on the ultimate of whatever weapon is in the main hand at impact,
        // together with the mark set at launch.
        if (arrow.hasMetadata("predator-mark") && weapon != null && state.isUltimateActive(weapon)) {
            event.setDamage(event.getDamage() + 4.0);
        }
    }

    private void playPredatorMarkEffects(LivingEntity victim) {
        // Spawns 20 END_ROD particles spread 0.2 blocks on each axis with zero speed, as a visual
        // cue only.
        victim.getWorld().spawnParticle(Particle.END_ROD, victim.getLocation(), 20, 0.2, 0.2, 0.2, 0.0);
    }

    // Steers the arrow toward the nearest living entity every tick for up to 40 ticks.
    private void followNearestEnemy(Arrow arrow, Player shooter) {
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // ticks is tested before it is incremented. The task also stops as soon as the
                // arrow lands or is removed.
                if (ticks++ > 40 || arrow.isOnGround() || arrow.isDead()) {
                    cancel();
                    return;
                }
                // The target is searched again every tick, so the arrow can switch to whichever
                // living entity is now closest.
                LivingEntity nearest = findNearestEnemy(arrow.getLocation(), shooter, 20);
                if (nearest != null) {
                    // Sets a fixed speed of 1.5 blocks per tick toward the target's feet, which
                    // replaces the arrow's own speed, including the 1.25 launch boost.
                    Vector direction = nearest.getLocation().toVector().subtract(arrow.getLocation().toVector()).normalize().multiply(1.5);
                    arrow.setVelocity(direction);
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    private LivingEntity findNearestEnemy(Location location, Player shooter, double maxDistance) {
        LivingEntity nearest = null;
        // Starting from maxDistance drops entities that are inside the search box but farther than
        // 20 blocks away. A box corner can be up to about 34.6 blocks off. A tie keeps the entity
        // found first.
        double bestDistance = maxDistance;
        for (Entity entity : location.getWorld().getNearbyEntities(location, maxDistance, maxDistance, maxDistance)) {
            // Every living entity except the shooter qualifies, so other players and passive mobs
            // are targeted alike.
            if (!(entity instanceof LivingEntity)
                    || entity.equals(shooter)) {
                continue;
            }
            LivingEntity living = (LivingEntity) entity;
            double distance = living.getLocation().distance(location);
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = living;
            }
        }
        return nearest;
    }

    private void updateActionBar(Player player) {
        WeaponType weapon = WeaponType.fromItem(player.getInventory().getItemInMainHand(), weaponKey);
        if (weapon == null) {
            player.sendActionBar(Component.text("Weapon Ability: equip a custom weapon to see status.", NamedTextColor.GRAY));
            return;
        }
        PlayerState state = getState(player);
        // ACTIVE is tested first, so the ability shows ACTIVE for its full 30 s even though it is
        // ready again after 15 s. A cooldown with 14,200 ms left shows as CD: 15s.
        String abilityStatus = state.isAbilityActive(weapon) ? "ACTIVE" : state.isAbilityReady(weapon) ? "READY" : "CD: " + state.getAbilityCooldownSeconds(weapon) + "s";
        String ultimateStatus;
        // LOCKED takes priority, so a locked ultimate never shows a cooldown.
        if (!state.isUltimateUnlocked(weapon)) {
            ultimateStatus = "LOCKED";
        } else if (state.isUltimateActive(weapon)) {
            ultimateStatus = "ACTIVE";
        } else if (state.isUltimateReady(weapon)) {
            ultimateStatus = "READY";
        } else {
            ultimateStatus = "CD: " + state.getUltimateCooldownSeconds(weapon) + "s";
        }
        Component bar = Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text("Ability", NamedTextColor.GREEN))
                .append(Component.text("] ", NamedTextColor.DARK_GRAY))
                .append(Component.text(abilityStatus, state.isAbilityActive(weapon) ? NamedTextColor.GOLD : NamedTextColor.WHITE))
                .append(Component.text("    [", NamedTextColor.DARK_GRAY))
                .append(Component.text("Ultimate", NamedTextColor.AQUA))
                .append(Component.text("] ", NamedTextColor.DARK_GRAY))
                .append(Component.text(ultimateStatus, state.isUltimateActive(weapon) ? NamedTextColor.LIGHT_PURPLE : NamedTextColor.WHITE));
        player.sendActionBar(bar);
    }

    private void manageSpearFlight(Player player) {
        WeaponType weapon = WeaponType.fromItem(player.getInventory().getItemInMainHand(), weaponKey);
        if (weapon == WeaponType.SPARTAN_SPEAR && getState(player).isAbilityActive(weapon)) {
            // Flight is only switched on, and the player only recorded, when it is not already
            // allowed. Flight that came from elsewhere is therefore never recorded and never
            // revoked here.
            if (!player.getAllowFlight() && player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
                player.setAllowFlight(true);
                spearFlightEnabled.add(player.getUniqueId());
            }
            return;
        }
        // Only revoke flight that this plugin granted.
        if (spearFlightEnabled.remove(player.getUniqueId()) && player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
            player.setAllowFlight(false);
        }
    }

    private void animateRandomWeaponPick(Player player) {
        // Every constant has the same chance, both for the rolling names and for the final pick.
        List<WeaponType> choices = Arrays.asList(WeaponType.values());
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Runs every 5 ticks with ticks advancing by 5, so eight rolling frames show at 0
                // through 35 and the weapon is picked on the ninth run, about 2 seconds after
                // join.
                if (ticks >= 40) {
                    // The pick is a fresh random draw, unrelated to the last name shown in the
                    // rolling animation.
                    WeaponType chosen = choices.get(random.nextInt(choices.size()));
                    giveWeapon(player, chosen);
                    player.sendMessage(Component.text("Your weapon has been chosen: ", NamedTextColor.GOLD)
                            .append(Component.text(chosen.displayName, NamedTextColor.AQUA)));
                    player.sendActionBar(Component.text("Ready! ", NamedTextColor.GREEN).append(Component.text(chosen.displayName, NamedTextColor.AQUA)));
                    cancel();
                    return;
                }
                WeaponType rolling = choices.get(random.nextInt(choices.size()));
                player.sendActionBar(Component.text("Choosing weapon: ", NamedTextColor.GRAY)
                        .append(Component.text(rolling.displayName, NamedTextColor.YELLOW)));
                ticks += 5;
            }
        }.runTaskTimer(this, 0L, 5L);
    }

    private void giveWeapon(Player player, WeaponType weapon) {
        ItemStack stack = weapon.createItemStack(weaponKey);
        // addItem returns whatever did not fit, keyed by argument index. Those items drop at the
        // player's feet so nothing is lost with a full inventory.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
        overflow.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
    }

    private void activateAbility(Player player, WeaponType weapon) {
        PlayerState state = getState(player);
        // A ready ability starts even when it is still active, which resets both of its deadlines.
        if (!state.isAbilityReady(weapon)) {
            player.sendActionBar(Component.text("Ability on cooldown: " + state.getAbilityCooldownSeconds(weapon) + "s", NamedTextColor.RED));
            return;
        }
        // Sets both deadlines from the same moment, so the 15 s cooldown and 30 s duration start
        // together.
        state.startAbility(weapon);
        player.sendActionBar(Component.text(weapon.displayName + " ability activated!", NamedTextColor.GREEN));
    }

    private void activateUltimate(Player player, WeaponType weapon) {
        PlayerState state = getState(player);
        // The unlock is checked before the cooldown, so a locked ultimate reports locked instead
        // of a cooldown.
        if (!state.isUltimateUnlocked(weapon)) {
            player.sendActionBar(Component.text("Ultimate locked. Collect weapon upgrades to unlock.", NamedTextColor.RED));
            return;
        }
        if (!state.isUltimateReady(weapon)) {
            player.sendActionBar(Component.text("Ultimate cooldown: " + state.getUltimateCooldownSeconds(weapon) + "s", NamedTextColor.RED));
            return;
        }
        // The timers start before the effects, so the damage and launch handlers see the ultimate
        // as active right away.
        state.startUltimate(weapon);
        switch (weapon) {
            // 160 ticks is 8 seconds. Slowness amplifier 4 is Slowness V, paired with Blindness I.
            case TITANREACH_LONGSWORD -> stunNearby(player, 5.0, 160);
            // Only a message here. The damage multiplier itself is applied in
            // onEntityDamageByEntity while the ultimate is active.
            case HEARTREAVER_BLADE -> player.sendMessage(Component.text("Perfect Strike engaged! Critical chance maxed for 15 seconds.", NamedTextColor.AQUA));
            // 140 ticks is 7 seconds at Slowness IV, which is amplifier 3.
            case STORMCLEAVER_AXE -> slowNearby(player, 5.0, 140);
            case BLOODWOOD_AXE -> healAndCleanse(player);
            case HUNTER_BOW -> player.sendMessage(Component.text("Predator's Mark active! Arrows will track enemies.", NamedTextColor.AQUA));
            case VOIDHOOK_CROSSBOW -> player.sendMessage(Component.text("Phantom Bolts active! Crossbow shots will pierce shields and enemies.", NamedTextColor.AQUA));
            case SPARTAN_SPEAR -> crashDown(player);
            default -> {
            }
        }
        player.sendActionBar(Component.text(weapon.displayName + " ultimate activated!", NamedTextColor.LIGHT_PURPLE));
    }

    private void stunNearby(Player player, double radius, int ticks) {
        // The search area is a box with half-extent radius, not a sphere. With radius 5 its
        // corners reach about 8.7 blocks away.
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            if (entity instanceof LivingEntity && !entity.equals(player)) {
                LivingEntity target = (LivingEntity) entity;
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 4));
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, ticks, 0));
            }
        }
    }

    private void slowNearby(Player player, double radius, int ticks) {
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            if (entity instanceof LivingEntity && !entity.equals(player)) {
                LivingEntity target = (LivingEntity) entity;
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 3));
            }
        }
    }

    private void healAndCleanse(Player player) {
        // Restores full health, a full food bar of 20 and saturation of 20.
        player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
        player.setFoodLevel(20);
        player.setSaturation(20f);
        // Only the listed harmful effect types are removed. Beneficial effects stay.
        for (PotionEffect effect : player.getActivePotionEffects()) {
            PotionEffectType type = effect.getType();
            if (type.equals(PotionEffectType.POISON)
                    || type.equals(PotionEffectType.WITHER)
                    || type.equals(PotionEffectType.SLOWNESS)
                    || type.equals(PotionEffectType.MINING_FATIGUE)
                    || type.equals(PotionEffectType.BLINDNESS)
                    || type.equals(PotionEffectType.NAUSEA)
                    || type.equals(PotionEffectType.HUNGER)
                    || type.equals(PotionEffectType.UNLUCK)
                    || type.equals(PotionEffectType.WEAKNESS)) {
                player.removePotionEffect(type);
            }
        }
    }

    // Launches the player upward and deals area damage once they land.
    private void crashDown(Player player) {
        // Y is set to 1.8 and the multiply by 1.0 changes nothing. Looking straight down gives
        // (0,-1,0), which becomes a straight leap up of 1.8.
        player.setVelocity(player.getLocation().getDirection().setY(1.8).multiply(1.0));
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The leap lands on level ground in about 42 ticks. Checks stop after 100 ticks, so
                // a player who swims, keeps falling or logs out does not crash down later elsewhere.
                if ((ticks += 5) > 100) {
                    cancel();
                    return;
                }
                if (player.isOnGround()) {
                    // Half-extents of 4, 2 and 4 give an 8 × 4 × 8 box around the landing player.
                    for (Entity entity : player.getNearbyEntities(4.0, 2.0, 4.0)) {
                        if (entity instanceof LivingEntity && !entity.equals(player)) {
                            LivingEntity target = (LivingEntity) entity;
                            // 8 damage is four hearts, credited to the player as its source.
                            target.damage(8.0, player);
                            // Pushes the target directly away from the player. A target 3 blocks
                            // east gives (1,0,0) × 1.5, and setY then lifts it to exactly 0.5,
                            // giving (1.5,0.5,0).
                            target.setVelocity(target.getLocation().toVector().subtract(player.getLocation().toVector()).normalize().multiply(1.5).setY(0.5));
                        }
                    }
                    // Cancelling after the first landing means the leap deals damage at most once.
                    cancel();
                }
            }
        }.runTaskTimer(this, 5L, 5L);
    }

    /**
     * Unlocks the ultimate only for the weapon in the main hand, one weapon per call. Returns
     * whether it unlocked one.
     */
    private boolean unlockUltimate(Player player) {
        // Reads the main hand, not the hand holding the book. A book clicked from the main hand
        // finds no weapon there and only gets the equip message.
        WeaponType weapon = WeaponType.fromItem(player.getInventory().getItemInMainHand(), weaponKey);
        if (weapon == null) {
            player.sendMessage(Component.text("Equip a weapon first to unlock its ultimate.", NamedTextColor.RED));
            return false;
        }
        PlayerState state = getState(player);
        // Returning false here keeps the book, because the caller removes it only on a true
        // result.
        if (state.isUltimateUnlocked(weapon)) {
            player.sendMessage(Component.text("Ultimate already unlocked for " + weapon.displayName, NamedTextColor.YELLOW));
            return false;
        }
        state.unlockUltimate(weapon);
        player.sendMessage(Component.text("Ultimate unlocked for " + weapon.displayName + "!", NamedTextColor.GREEN));
        return true;
    }

    private ItemStack createUpgradeItem() {
        // The book's enchantment glint is hidden by HIDE_ENCHANTS. The name and lore are for
        // players only, and detection uses the data tag.
        ItemStack item = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.displayName(Component.text("Weapon Upgrade", NamedTextColor.LIGHT_PURPLE).decorate(TextDecoration.BOLD));
        meta.lore(List.of(Component.text("Right-click with your weapon equipped to unlock its ultimate.", NamedTextColor.GRAY)));
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The presence of this byte under upgradeKey is what marks the book. Its value is never
        // read.
        pdc.set(upgradeKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    private boolean isUpgradeItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Only the key's presence is tested, so renaming the book in an anvil does not stop it
        // working.
        return pdc.has(upgradeKey, PersistentDataType.BYTE);
    }

    private PlayerState getState(Player player) {
        // computeIfAbsent creates a state on demand, so callers never get null, even for a player
        // whose join was not seen.
        return playerStates.computeIfAbsent(player.getUniqueId(), id -> new PlayerState());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are refused because every subcommand acts on the sender's
        // inventory or state.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        Player player = (Player) sender;
        if (args.length == 0) {
            player.sendMessage(Component.text("Usage: /weapon give|ability|ultimate|list|info", NamedTextColor.YELLOW));
            return true;
        }
        // ROOT locale keeps lowercasing the same on every server, so "GIVE" and "give" match
        // alike.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give" -> {
                if (args.length > 1) {
                    // Naming a weapon needs OP or the admin permission. /weapon give with no name
                    // gives a random weapon to anyone.
                    if (!isAdmin(player)) {
                        player.sendMessage(Component.text("You need OP or weaponabilities.admin to give specific weapons.", NamedTextColor.RED));
                        return true;
                    }
                    // The server splits on spaces, so a name such as Hunter Bow arrives as several args.
                    WeaponType chosen = parseWeaponType(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                    if (chosen == null) {
                        player.sendMessage(Component.text("Unknown weapon. Use /weapon list to see valid names.", NamedTextColor.RED));
                        return true;
                    }
                    giveWeapon(player, chosen);
                    player.sendMessage(Component.text("You received: ", NamedTextColor.GREEN).append(Component.text(chosen.displayName, NamedTextColor.AQUA)));
                    return true;
                }
                // Same odds per type as the join roll, but without the animation.
                WeaponType randomWeapon = WeaponType.values()[random.nextInt(WeaponType.values().length)];
                giveWeapon(player, randomWeapon);
                player.sendMessage(Component.text("You received: ", NamedTextColor.GREEN).append(Component.text(randomWeapon.displayName, NamedTextColor.AQUA)));
                return true;
            }
            case "ability" -> {
                WeaponType weapon = WeaponType.fromItem(player.getInventory().getItemInMainHand(), weaponKey);
                if (weapon == null) {
                    player.sendMessage(Component.text("Hold a custom weapon in your main hand.", NamedTextColor.RED));
                    return true;
                }
                // Goes through the same ready and unlock checks as a right-click, without needing
                // the click or sneak.
                activateAbility(player, weapon);
                return true;
            }
            case "ultimate" -> {
                WeaponType weapon = WeaponType.fromItem(player.getInventory().getItemInMainHand(), weaponKey);
                if (weapon == null) {
                    player.sendMessage(Component.text("Hold a custom weapon in your main hand.", NamedTextColor.RED));
                    return true;
                }
                activateUltimate(player, weapon);
                return true;
            }
            case "list" -> {
                sendWeaponList(player);
                return true;
            }
            case "info" -> {
                WeaponType weapon;
                // With a name, info works for any weapon without holding it. Without one it
                // describes the main-hand weapon.
                if (args.length > 1) {
                    weapon = parseWeaponType(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
                    if (weapon == null) {
                        player.sendMessage(Component.text("Unknown weapon. Use /weapon list to see valid names.", NamedTextColor.RED));
                        return true;
                    }
                } else {
                    weapon = WeaponType.fromItem(player.getInventory().getItemInMainHand(), weaponKey);
                    if (weapon == null) {
                        player.sendMessage(Component.text("Hold a custom weapon in your main hand, or specify one with /weapon info <weapon>.", NamedTextColor.RED));
                        return true;
                    }
                }
                sendWeaponInfo(player, weapon);
                return true;
            }
            default -> {
            }
        }
        // Unknown subcommands fall through to usage. Returning true on every path keeps Bukkit
        // from printing the command's own usage text.
        player.sendMessage(Component.text("Usage: /weapon give|ability|ultimate|list|info", NamedTextColor.YELLOW));
        return true;
    }

    private boolean isAdmin(Player player) {
        return player.isOp() || player.hasPermission("weaponabilities.admin");
    }

    private WeaponType parseWeaponType(String input) {
        if (input == null) {
            return null;
        }
        // Case and separators are made uniform, so "hunter-bow", "Hunter Bow" and "HUNTER_BOW" all
        // become HUNTER_BOW.
        String normalized = input.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        for (WeaponType type : WeaponType.values()) {
            // Accepts either the constant name or the display name turned into the same form, and
            // the first constant that matches wins.
            if (type.name().equals(normalized) || type.displayName.toUpperCase(Locale.ROOT).replace(' ', '_').equals(normalized)) {
                return type;
            }
        }
        return null;
    }

    private void sendWeaponList(Player player) {
        player.sendMessage(Component.text("Available custom weapons:", NamedTextColor.GOLD));
        for (WeaponType type : WeaponType.values()) {
            // Shows the lowercase constant name, which parseWeaponType accepts back for give and
            // info.
            player.sendMessage(Component.text("- " + type.displayName + " (" + type.name().toLowerCase(Locale.ROOT) + ")", NamedTextColor.AQUA));
        }
        player.sendMessage(Component.text("Use /weapon info <weapon> for details.", NamedTextColor.GRAY));
    }

    private void sendWeaponInfo(Player player, WeaponType weapon) {
        player.sendMessage(Component.text(weapon.displayName, NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
        player.sendMessage(Component.text("Ability: " + weapon.abilityDescription, NamedTextColor.GREEN));
        player.sendMessage(Component.text("Ultimate: " + weapon.ultimateDescription, NamedTextColor.AQUA));
        player.sendMessage(Component.text("Give command: /weapon give " + weapon.name().toLowerCase(Locale.ROOT), NamedTextColor.GRAY));
    }

    /**
     * Each constant holds its base material, the name and texts shown to players, and a custom
     * model number. The constant's name() is the value stored on items.
     */
    private enum WeaponType {
        TITANREACH_LONGSWORD(Material.NETHERITE_SWORD, "Titanreach Longsword", "titanreach_longsword", 1001,
                "Gain extended reach for 30 seconds.", "Titan's Stun — stun nearby enemies for 8 seconds."),
        HEARTREAVER_BLADE(Material.DIAMOND_SWORD, "Heartreaver Blade", "heartreaver_blade", 1002,
                "Steal 2 hearts from an enemy.", "Perfect Strike — 100% critical chance for 15 seconds."),
        STORMCLEAVER_AXE(Material.NETHERITE_AXE, "Stormcleaver Axe", "stormcleaver_axe", 1003,
                "Break one log and fell the whole tree.", "Crippling Storm — slow nearby enemies by 70% for 10 seconds."),
        BLOODWOOD_AXE(Material.DIAMOND_AXE, "Bloodwood Axe", "bloodwood_axe", 1004,
                "Gain a speed boost after a kill.", "Full Renewal — restore health and remove negative effects."),
        HUNTER_BOW(Material.BOW, "Hunter Bow", "hunter_bow", 1005,
                "Arrows blind enemies for 3 seconds.", "Predator's Mark — arrows track the nearest enemy for 10 seconds."),
        VOIDHOOK_CROSSBOW(Material.CROSSBOW, "Voidhook Crossbow", "voidhook_crossbow", 1006,
                "Pull enemies toward the impact point.", "Phantom Bolts — shots pierce shields and enemies for 10 seconds."),
        SPARTAN_SPEAR(Material.TRIDENT, "Spartan Spear", "spartan_spear", 1007,
                "Double jump.", "Spartan's Leap — leap high and crash down for massive area damage.");

        /**
         * Only the material is checked in onPlayerInteract to decide whether a right-click is left
         * alone for drawing, loading or throwing.
         */
        private final Material material;
        private final String displayName;
        private final String modelName;
        private final int customModelData;
        private final String abilityDescription;
        private final String ultimateDescription;

        WeaponType(Material material, String displayName, String modelName, int customModelData,
                   String abilityDescription, String ultimateDescription) {
            this.material = material;
            this.displayName = displayName;
            this.modelName = modelName;
            this.customModelData = customModelData;
            this.abilityDescription = abilityDescription;
            this.ultimateDescription = ultimateDescription;
        }

        public ItemStack createItemStack(NamespacedKey weaponKey) {
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return item;
            }
            // Custom item names render italic by default, so italic is turned off explicitly.
            meta.displayName(Component.text(displayName, NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(
                    Component.text("Ability: " + abilityDescription, NamedTextColor.GRAY),
                    Component.text("Ultimate: " + ultimateDescription, NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Use /weapon ability to activate ability.", NamedTextColor.DARK_AQUA),
                    Component.text("Sneak + right-click to activate ultimate.", NamedTextColor.DARK_AQUA)
            ));
            // Each constant carries its own number, from 1001 to 1007, for resource-pack models.
            meta.setCustomModelData(customModelData);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // The constant's name() is stored under weaponKey. Renaming a constant stops older
            // items carrying the old name from being recognised.
            pdc.set(weaponKey, PersistentDataType.STRING, name());
            item.setItemMeta(meta);
            return item;
        }

        /**
         * Returns null for a missing item, an item without meta, an untagged item or an unknown
         * stored name, so callers only need a null check.
         */
        public static WeaponType fromItem(ItemStack item, NamespacedKey weaponKey) {
            if (item == null || !item.hasItemMeta()) {
                return null;
            }
            ItemMeta meta = item.getItemMeta();
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (!pdc.has(weaponKey, PersistentDataType.STRING)) {
                return null;
            }
            try {
                // valueOf throws on a name no constant has, and that case is mapped to null below.
                return WeaponType.valueOf(pdc.get(weaponKey, PersistentDataType.STRING));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * Per-player timers, each map keyed by weapon type. Every value is an absolute
     * System.currentTimeMillis deadline, so the timers run on wall time, not server ticks.
     */
    private static final class PlayerState {
        private final Map<WeaponType, Long> abilityCooldowns = new EnumMap<>(WeaponType.class);
        private final Map<WeaponType, Long> ultimateCooldowns = new EnumMap<>(WeaponType.class);
        private final Map<WeaponType, Long> abilityActiveUntil = new EnumMap<>(WeaponType.class);
        private final Map<WeaponType, Long> ultimateActiveUntil = new EnumMap<>(WeaponType.class);
        private final Set<WeaponType> ultimateUnlocked = EnumSet.noneOf(WeaponType.class);

        /**
         * Every type is prefilled with 0, a deadline long past. Lookups therefore never unbox
         * null, and each weapon starts ready and inactive.
         */
        private PlayerState() {
            for (WeaponType type : WeaponType.values()) {
                abilityCooldowns.put(type, 0L);
                ultimateCooldowns.put(type, 0L);
                abilityActiveUntil.put(type, 0L);
                ultimateActiveUntil.put(type, 0L);
            }
        }

        public boolean isAbilityReady(WeaponType type) {
            return System.currentTimeMillis() >= abilityCooldowns.get(type);
        }

        /**
         * A locked ultimate is never ready, whatever its cooldown says.
         */
        public boolean isUltimateReady(WeaponType type) {
            return ultimateUnlocked.contains(type) && System.currentTimeMillis() >= ultimateCooldowns.get(type);
        }

        public boolean isAbilityActive(WeaponType type) {
            return System.currentTimeMillis() < abilityActiveUntil.get(type);
        }

        public boolean isUltimateActive(WeaponType type) {
            return System.currentTimeMillis() < ultimateActiveUntil.get(type);
        }

        /**
         * Overwrites both deadlines, so calling it again while active extends the active window
         * instead of adding to it.
         */
        public void startAbility(WeaponType type) {
            long now = System.currentTimeMillis();
            abilityActiveUntil.put(type, now + ABILITY_DURATION_MS);
            abilityCooldowns.put(type, now + ABILITY_COOLDOWN_MS);
        }

        public void startUltimate(WeaponType type) {
            long now = System.currentTimeMillis();
            ultimateActiveUntil.put(type, now + ULTIMATE_DURATION_MS);
            ultimateCooldowns.put(type, now + ULTIMATE_COOLDOWN_MS);
        }

        public void unlockUltimate(WeaponType type) {
            ultimateUnlocked.add(type);
        }

        public boolean isUltimateUnlocked(WeaponType type) {
            return ultimateUnlocked.contains(type);
        }

        public int getAbilityCooldownSeconds(WeaponType type) {
            // Rounds up and floors at zero. 14,001 ms left gives 15, and a deadline already passed
            // gives 0.
            long cooldown = abilityCooldowns.get(type) - System.currentTimeMillis();
            return (int) Math.max(0, Math.ceil(cooldown / 1000.0));
        }

        public int getUltimateCooldownSeconds(WeaponType type) {
            long cooldown = ultimateCooldowns.get(type) - System.currentTimeMillis();
            return (int) Math.max(0, Math.ceil(cooldown / 1000.0));
        }
    }
}

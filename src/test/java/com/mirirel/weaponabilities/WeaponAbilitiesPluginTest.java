package com.mirirel.weaponabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each test loads the plug-in into the stand-in server by its plugin.yml, as the console does. */
class WeaponAbilitiesPluginTest {
    /**
     * Printed lines go to a discarding stream. The server still keeps every line in its log list,
     * which is what the assertions read.
     */
    private final Server server = new Server(new PrintStream(OutputStream.nullOutputStream()));
    private final World world = server.getWorld();
    private Player alex;

    @BeforeEach
    void load() throws Exception {
        // Loading must come before the join, so the plug-in's join listener is registered when
        // Alex's PlayerJoinEvent fires and starts his weapon roll.
        server.load(getClass().getClassLoader());
        alex = server.join("Alex");
    }

    /**
     * Matches a whole log line exactly, not a substring.
     */
    private boolean saw(String line) {
        return server.getLog().contains(line);
    }

    /**
     * Scans the 36 storage slots, 0 to 35, comparing each stack's text, which is the display name
     * in these tests. Returns -1 when nothing matches.
     */
    private int slotOf(Player player, String item) {
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack != null && stack.toString().equals(item)) {
                return slot;
            }
        }
        return -1;
    }

    /** Gives the weapon as an operator would, by its display name, and holds it. */
    private void hold(Player player, String weapon) {
        // Operator status is set first because giving a weapon by name is refused otherwise, as
        // the give test shows.
        player.setOp(true);
        server.dispatch(player, "weapon give " + weapon);
        player.getInventory().setHeldItemSlot(slotOf(player, weapon));
    }

    /** Kills another player until a book drops, picks it up and right-clicks it in the off hand. */
    private void useBook(Player player) {
        // Each call joins another player named Victim at 0 64 0.
        Player victim = server.join("Victim");
        // Stops once a book is in the inventory, or after 200 kills. Each kill fires a
        // PlayerDeathEvent, and pickup collects anything dropped within 2 blocks of the player.
        for (int kills = 0; kills < 200 && slotOf(player, "Weapon Upgrade") < 0; kills++) {
            server.kill(victim, player);
            server.pickup(player);
        }
        // Out of the way of the abilities that pick the nearest or every nearby entity.
        victim.teleport(new Location(world, 100, 64, 100, 0, 0));
        // The book goes to the off hand so an off-hand right-click reads it for whatever weapon is
        // in the main hand.
        player.getInventory().swapWithOffHand(slotOf(player, "Weapon Upgrade"));
        server.click(player, EquipmentSlot.OFF_HAND);
    }

    /**
     * Alex stands at the origin facing +Z, so z is the zombie's distance straight ahead of him.
     */
    private LivingEntity zombieAt(double z) {
        return server.spawn("Zed", new Location(world, 0, 64, z, 0, 0));
    }

    @Test
    void loadRegistersTheListenerTheCommandAndTheStatusTask() {
        // One tick is enough to show both the first roll and the status prompt for a player with
        // no weapon.
        server.tick(1);
        assertTrue(server.getLog().stream().anyMatch(line -> line.startsWith("Alex action bar: Choosing weapon: ")));
        assertTrue(saw("Alex action bar: Weapon Ability: equip a custom weapon to see status."));
        server.dispatch(alex, "weapon list");
        assertTrue(saw("Alex chat: Available custom weapons:"));
    }

    @Test
    void joinRollsForTwoSecondsThenGivesTheWeapon() {
        // Forty ticks are two seconds at 20 a second, and the weapon has not arrived yet.
        server.tick(40);
        assertNull(alex.getInventory().getItem(0));
        // The status bar shows between rolls, so a roll like the one before it still shows.
        long rolls = server.getLog().stream().filter(line -> line.startsWith("Alex action bar: Choosing weapon: ")).count();
        // Over 40 ticks, 4 to 8 rolls fits one roll every 5 to 10 ticks.
        assertTrue(rolls >= 4 && rolls <= 8, rolls + " rolls");
        server.tick(5);
        ItemStack weapon = alex.getInventory().getItem(0);
        assertNotNull(weapon);
        assertTrue(saw("Alex chat: Your weapon has been chosen: " + weapon));
        assertTrue(saw("Alex action bar: Ready! " + weapon));
    }

    @Test
    void giveIsRandomForAnyoneAndByNameForOperatorsOnly() {
        // Without a name, the give is random and is allowed without operator status. It lands in
        // slot 0 of the empty inventory.
        server.dispatch(alex, "weapon give");
        assertNotNull(alex.getInventory().getItem(0));
        server.dispatch(alex, "weapon give hunter-bow");
        assertTrue(saw("Alex chat: You need OP or weaponabilities.admin to give specific weapons."));
        alex.setOp(true);
        server.dispatch(alex, "weapon give excalibur");
        assertTrue(saw("Alex chat: Unknown weapon. Use /weapon list to see valid names."));
        // Fills slots 1 to 35 with bows, so all 36 storage slots are taken.
        for (int slot = 1; slot < 36; slot++) {
            server.dispatch(alex, "weapon give hunter-bow");
        }
        assertEquals("Hunter Bow", alex.getInventory().getItem(35).toString());
        // With no free slot, the spear drops at Alex's feet, and he is still told he received it.
        server.dispatch(alex, "weapon give spartan-spear");
        assertTrue(saw("Spartan Spear dropped at 0.0 64.0 0.0"));
        assertTrue(saw("Alex chat: You received: Spartan Spear"));
    }

    @Test
    void weaponNamesTakeSpacesHyphensAndAnyCase() {
        for (String name : List.of("Voidhook Crossbow", "voidhook-crossbow", "VOIDHOOK_crossbow")) {
            // All three spellings must resolve to the same key, which is why the count below is 3.
            server.dispatch(alex, "weapon info " + name);
        }
        assertEquals(3, server.getLog().stream().filter("Alex chat: Give command: /weapon give voidhook_crossbow"::equals).count());
    }

    @Test
    void listNamesEverySevenWeapons() {
        server.dispatch(alex, "weapon list");
        assertTrue(saw("Alex chat: Available custom weapons:"));
        assertEquals(7, server.getLog().stream().filter(line -> line.startsWith("Alex chat: - ")).count());
        assertTrue(saw("Alex chat: - Heartreaver Blade (heartreaver_blade)"));
    }

    @Test
    void infoComesFromTheHandOrByName() {
        server.dispatch(alex, "weapon info");
        assertTrue(saw("Alex chat: Hold a custom weapon in your main hand, or specify one with /weapon info <weapon>."));
        server.dispatch(alex, "weapon info excalibur");
        assertTrue(saw("Alex chat: Unknown weapon. Use /weapon list to see valid names."));
        // The unquoted name arrives as two arguments, which are joined back into one name.
        server.dispatch(alex, "weapon info Spartan Spear");
        assertTrue(saw("Alex chat: Ultimate: Spartan's Leap — leap high and crash down for massive area damage."));
        hold(alex, "Bloodwood Axe");
        server.dispatch(alex, "weapon info");
        assertTrue(saw("Alex chat: Ability: Gain a speed boost after a kill."));
    }

    @Test
    void abilityActivatesByCommandOrClickThenCoolsDown() {
        server.dispatch(alex, "weapon ability");
        assertTrue(saw("Alex chat: Hold a custom weapon in your main hand."));
        hold(alex, "Hunter Bow");
        // A plain main-hand right-click activates the ability.
        server.click(alex, EquipmentSlot.HAND);
        assertTrue(saw("Alex action bar: Hunter Bow ability activated!"));
        server.dispatch(alex, "weapon ability");
        // The command right after the click finds the full 15 seconds still left.
        assertTrue(saw("Alex action bar: Ability on cooldown: 15s"));
    }

    @Test
    void statusBarShowsEachStateEveryTenTicks() {
        hold(alex, "Hunter Bow");
        // The status bar refreshes every 10 ticks, so each check ticks 10 before reading it.
        server.tick(10);
        assertTrue(saw("Alex action bar: [Ability] READY    [Ultimate] LOCKED"));
        useBook(alex);
        server.dispatch(alex, "weapon ability");
        server.tick(10);
        assertTrue(saw("Alex action bar: [Ability] ACTIVE    [Ultimate] READY"));
        server.dispatch(alex, "weapon ultimate");
        server.tick(10);
        assertTrue(saw("Alex action bar: [Ability] ACTIVE    [Ultimate] ACTIVE"));
    }

    @Test
    void upgradeBookUnlocksTheUltimateOfTheWeaponInHand() {
        // Alex's main hand is empty here because fewer than the roll's 45 ticks have passed.
        useBook(alex);
        assertTrue(saw("Alex chat: Equip a weapon first to unlock its ultimate."));
        // A refused book is kept.
        assertEquals("Weapon Upgrade", alex.getInventory().getItemInOffHand().toString());
        hold(alex, "Hunter Bow");
        // The same refused book is clicked again, now with a weapon in the main hand. Unlocking
        // consumes it, so the off hand becomes air.
        server.click(alex, EquipmentSlot.OFF_HAND);
        assertTrue(saw("Alex chat: Ultimate unlocked for Hunter Bow!"));
        assertEquals(Material.AIR, alex.getInventory().getItemInOffHand().getType());
        // A second book is refused for the already unlocked bow and stays in the off hand.
        useBook(alex);
        assertTrue(saw("Alex chat: Ultimate already unlocked for Hunter Bow"));
        assertEquals("Weapon Upgrade", alex.getInventory().getItemInOffHand().toString());
    }

    @Test
    void ultimatesStunSlowAndHealThenCoolDown() {
        // Bob stands at the origin with Alex, so the ultimate reaches a player as well as the
        // zombie 3 blocks ahead.
        Player bob = server.join("Bob");
        zombieAt(3);
        hold(alex, "Titanreach Longsword");
        server.dispatch(alex, "weapon ultimate");
        assertTrue(saw("Alex action bar: Ultimate locked. Collect weapon upgrades to unlock."));
        useBook(alex);
        // Sneaking turns the main-hand click into the ultimate instead of the ability.
        alex.setSneaking(true);
        server.click(alex, EquipmentSlot.HAND);
        assertTrue(saw("Zed gains SLOWNESS level 5 for 160 ticks"));
        assertTrue(saw("Bob gains BLINDNESS level 1 for 160 ticks"));
        server.dispatch(alex, "weapon ultimate");
        assertTrue(saw("Alex action bar: Ultimate cooldown: 45s"));

        hold(alex, "Stormcleaver Axe");
        useBook(alex);
        server.dispatch(alex, "weapon ultimate");
        assertTrue(saw("Zed gains SLOWNESS level 4 for 140 ticks"));

        hold(bob, "Bloodwood Axe");
        useBook(bob);
        // Bob still has the blindness from the longsword's ultimate. The empty effect list below
        // shows the axe's ultimate clears it, along with restoring 20 health and 20 food.
        bob.setHealth(5);
        server.dispatch(bob, "weapon ultimate");
        assertEquals(20.0, bob.getHealth());
        assertTrue(bob.getActivePotionEffects().isEmpty());
        assertTrue(saw("Bob food 20"));
    }

    @Test
    void spartansLeapCrashesDownOnNearbyEnemies() {
        LivingEntity zed = zombieAt(3);
        hold(alex, "Spartan Spear");
        useBook(alex);
        server.dispatch(alex, "weapon ultimate");
        // Reads as 1.8 upward and 1.0 along Alex's +Z facing.
        assertTrue(saw("Alex velocity (0.0, 1.8, 1.0)"));
        server.tick(5);
        // 8 crash damage, plus the spear's ultimate bonus of 3, credited to Alex.
        assertTrue(saw("Zed takes 11.0 damage from Alex"));
        // Zed starts at 20 health, so 20 - 11 = 9.
        assertEquals(9.0, zed.getHealth());
        // The knockback points along +Z, away from Alex.
        assertTrue(saw("Zed velocity (0.0, 0.5, 1.5)"));
    }

    @Test
    void heartreaverAbilityHealsUpToMaxHealthAndHitsHarder() {
        LivingEntity zed = zombieAt(1);
        hold(alex, "Heartreaver Blade");
        server.damage(alex, zed, 3);
        // Without the ability, the 3 damage passes unchanged: 20 - 3 = 17.
        assertEquals(17.0, zed.getHealth());
        server.dispatch(alex, "weapon ability");
        alex.setHealth(10);
        server.damage(alex, zed, 3);
        // With the ability, the same 3 becomes 5 (17 - 5 = 12), and Alex heals 4, from 10 to 14.
        assertEquals(12.0, zed.getHealth());
        assertEquals(14.0, alex.getHealth());
        alex.setHealth(19);
        server.damage(alex, zed, 1);
        // At 19, the heal stops at the 20 maximum.
        assertEquals(20.0, alex.getHealth());
    }

    @Test
    void titanreachBonusAppliesAtNormalReachAndUpTo6Blocks() {
        hold(alex, "Titanreach Longsword");
        server.dispatch(alex, "weapon ability");
        server.damage(alex, zombieAt(2), 1);
        server.damage(alex, zombieAt(6), 1);
        server.damage(alex, zombieAt(6.5), 1);
        // Each zombie is named Zed, so the log keeps the hits in order. The 1 damage becomes 3 at
        // 2 and 6 blocks but stays 1 at 6.5.
        assertEquals(List.of("Zed takes 3.0 damage from Alex", "Zed takes 3.0 damage from Alex", "Zed takes 1.0 damage from Alex"),
                server.getLog().stream().filter(line -> line.startsWith("Zed takes")).toList());
    }

    @Test
    void heartreaverAbilityBonusComesBeforeItsUltimateMultiplier() {
        LivingEntity zed = zombieAt(1);
        hold(alex, "Heartreaver Blade");
        useBook(alex);
        server.dispatch(alex, "weapon ultimate");
        assertTrue(saw("Alex chat: Perfect Strike engaged! Critical chance maxed for 15 seconds."));
        server.dispatch(alex, "weapon ability");
        server.damage(alex, zed, 7);
        // 15.75 = (7 + 2) × 1.75. Applying the 1.75 first would give 7 × 1.75 + 2 = 14.25.
        assertTrue(saw("Zed takes 15.75 damage from Alex"));
    }

    @Test
    void bloodwoodAbilityGivesSpeedTwoAfterAKill() {
        Player bob = server.join("Bob");
        hold(alex, "Bloodwood Axe");
        // Bob respawns with full health after each kill, so he can be killed twice.
        server.kill(bob, alex);
        assertFalse(saw("Alex gains SPEED level 2 for 200 ticks"));
        server.dispatch(alex, "weapon ability");
        server.kill(bob, alex);
        assertTrue(saw("Alex gains SPEED level 2 for 200 ticks"));
        assertTrue(saw("Alex chat: Bloodwood ability: speed boost granted after kill!"));
    }

    @Test
    void arrowsBlindPullMarkAndPierce() {
        LivingEntity zed = zombieAt(8);
        hold(alex, "Hunter Bow");
        server.dispatch(alex, "weapon ability");
        server.shoot(alex, zed);
        assertTrue(zed.getActivePotionEffects().stream().anyMatch(effect -> effect.getType() == PotionEffectType.BLINDNESS));
        // 20 - 6 = 14: the stub arrow's 6 damage passes unchanged.
        assertEquals(14.0, zed.getHealth());

        useBook(alex);
        // The sneaking draw starts the ultimate and still shoots.
        alex.setSneaking(true);
        server.shoot(alex, null);
        assertTrue(saw("Alex chat: Predator's Mark active! Arrows will track enemies."));
        // The stub launches at 3 a tick, so the ultimate raised it to 3.75.
        assertTrue(saw("Alex's arrow velocity (0.0, 0.0, 3.75)"));
        server.tick(1);
        // Steered toward Zed's feet, 8 ahead and 1.62 below the bow, at 1.5 a tick.
        assertTrue(saw("Alex's arrow velocity (0.0, -0.3, 1.47)"));
        server.shoot(alex, zed);
        assertTrue(saw("20 END_ROD particles at 0.0 64.0 8.0"));
        // 14 - 4 = 10 damage from the stub's 6 while the mark is active.
        assertEquals(4.0, zed.getHealth());

        hold(alex, "Voidhook Crossbow");
        server.dispatch(alex, "weapon ability");
        // Zed's health is reset so the next hits do not kill and remove him.
        zed.setHealth(20);
        server.shoot(alex, zed);
        // The negative z pulls Zed back toward Alex.
        assertTrue(saw("Zed velocity (0.0, 0.2, -0.98)"));
        useBook(alex);
        server.dispatch(alex, "weapon ultimate");
        server.shoot(alex, zed);
        // Because the arrow pierces, the stub does not remove it after the hit.
        assertTrue(saw("Alex's arrow pierce level 3"));
    }

    @Test
    void stormcleaverAbilityFellsConnectedLogsUpTo256() {
        // Up, then a horizontal diagonal, then up: connected. A vertical diagonal is not.
        int[][] tree = {{5, 64, 5}, {5, 65, 5}, {6, 65, 6}, {6, 66, 6}};
        // (7, 67, 7) is a step of one in x, y and z from (6, 66, 6). (9, 64, 9) stands apart and
        // is broken before the ability is active.
        for (int[] log : new int[][] {tree[0], tree[1], tree[2], tree[3], {7, 67, 7}, {9, 64, 9}}) {
            world.getBlockAt(log[0], log[1], log[2]).setType(Material.OAK_LOG);
        }
        hold(alex, "Stormcleaver Axe");
        server.breakBlock(alex, world.getBlockAt(9, 64, 9));
        server.dispatch(alex, "weapon ability");
        server.breakBlock(alex, world.getBlockAt(5, 64, 5));
        for (int[] log : tree) {
            assertEquals(Material.AIR, world.getBlockAt(log[0], log[1], log[2]).getType());
        }
        assertEquals(Material.OAK_LOG, world.getBlockAt(7, 67, 7).getType());
        // 5 lines: 1 for the plain break of (9, 64, 9) and 4 for the felled tree.
        assertEquals(5, server.getLog().stream().filter(line -> line.endsWith("OAK_LOG broken")).count());

        for (int y = 0; y < 300; y++) {
            world.getBlockAt(20, y, 20).setType(Material.OAK_LOG);
        }
        // The ability is still active. Of the 300-log column, y 0 to 255 are felled, which is 256
        // logs.
        server.breakBlock(alex, world.getBlockAt(20, 0, 20));
        assertEquals(Material.OAK_LOG, world.getBlockAt(20, 256, 20).getType());
        assertEquals(Material.AIR, world.getBlockAt(20, 255, 20).getType());
    }

    @Test
    void spartanSpearGrantsDoubleJumpWhileActiveAndRevokesItAfter() {
        hold(alex, "Spartan Spear");
        server.dispatch(alex, "weapon ability");
        // Flight is granted by a tick and not by the command, hence the 10 ticks.
        server.tick(10);
        assertTrue(alex.getAllowFlight());
        // The double jump is taken instead of flight: flight is not turned on, flight permission
        // is withdrawn, and Alex is launched 1.4 up and 1.4 along +Z.
        server.jump(alex);
        assertFalse(alex.isFlying());
        assertFalse(alex.getAllowFlight());
        assertTrue(saw("Alex velocity (0.0, 1.4, 1.4)"));
        // Twenty ticks later, the double jump is available again.
        server.tick(20);
        assertTrue(alex.getAllowFlight());
        // Slot 8 holds no spear, so the next status tick revokes flight.
        alex.getInventory().setHeldItemSlot(8);
        server.tick(10);
        assertFalse(alex.getAllowFlight());
    }

    @Test
    void flightThatAnotherSourceAllowedIsNotRevoked() {
        // Flight is allowed before the plug-in ever grants it, so putting the spear away leaves it
        // allowed.
        alex.setAllowFlight(true);
        hold(alex, "Spartan Spear");
        server.dispatch(alex, "weapon ability");
        server.tick(10);
        alex.getInventory().setHeldItemSlot(8);
        server.tick(10);
        assertTrue(alex.getAllowFlight());
    }

    @Test
    void consoleIsRefusedAndABareOrUnknownCommandShowsTheUsage() {
        server.dispatch(server.getConsoleSender(), "weapon list");
        assertTrue(saw("console: This command can only be used by players."));
        server.dispatch(alex, "weapon");
        server.dispatch(alex, "weapon dance");
        // Both the bare label and the unknown subcommand print the usage, which is why the count
        // is 2.
        assertEquals(2, server.getLog().stream().filter("Alex chat: Usage: /weapon give|ability|ultimate|list|info"::equals).count());
    }
}

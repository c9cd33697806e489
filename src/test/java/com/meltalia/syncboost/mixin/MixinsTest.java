/*
 * Checks the behaviour the mixins give the Minecraft classes once the agent has woven them: clicks
 * in a container menu queue the slots that changed, which go out at tick end, each with its own
 * state id; closing a menu makes its slots count as changed again; and an idle hopper's tick body
 * runs only on every other game tick, unless it has work, is cooling down, has no container above
 * or is on the client side.
 */
package com.meltalia.syncboost.mixin;

import static com.meltalia.syncboost.SyncBoostModTest.endTick;
import static com.meltalia.syncboost.SyncBoostModTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.meltalia.syncboost.SyncBoostModTest;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 4 to 6, through the mixins as the agent weaves them. */
public class MixinsTest {
    /**
     * Shared by the hopper tests; each hopper gets a fresh x, so hoppers and the chests one block
     * above them never share a position.
     */
    static final Level LEVEL = new Level(Level.OVERWORLD, false);
    static int nextX;

    @BeforeAll
    static void woven() {
        // The woven AbstractContainerMenu carries methods with syncboost in their names, so if
        // none exist, the agent did not run and the tests stop here.
        assertTrue(Arrays.stream(AbstractContainerMenu.class.getDeclaredMethods())
            .anyMatch(m -> m.getName().contains("syncboost")), "not woven: run with the agent, as mvn does");
        // Builds the mod once per JVM, shared with SyncBoostModTest, before any END tick is posted
        // here.
        SyncBoostModTest.load();
    }

    static HopperBlockEntity hopper(Level level, boolean chestAbove) {
        HopperBlockEntity hopper = new HopperBlockEntity(new BlockPos(nextX++, 64, 0), null);
        level.setBlockEntity(hopper);
        if (chestAbove) {
            level.setBlockEntity(new ChestBlockEntity(hopper.getBlockPos().above(), null));
        }
        return hopper;
    }

    /**
     * pushItemsTick records the game time before anything else can return, so getLastUpdateTime
     * equals time only when the tick body ran; a skipped tick leaves the earlier time.
     */
    static boolean ran(HopperBlockEntity hopper, Level level, long time) {
        level.setGameTime(time);
        HopperBlockEntity.pushItemsTick(level, hopper.getBlockPos(), null, hopper);
        return hopper.getLastUpdateTime() == time;
    }

    /**
     * Slot 0 holds three diamonds and slot 1 sixteen stone, and the other 25 slots are empty.
     */
    static ChestMenu menu(int containerId) {
        ChestBlockEntity chest = new ChestBlockEntity(null, null);
        chest.setItem(0, new ItemStack(Items.DIAMOND, 3));
        chest.setItem(1, new ItemStack(Items.STONE, 16));
        return new ChestMenu(containerId, chest);
    }

    @Test
    void clickSendsChangedSlotsAtTickEnd() {
        ChestMenu menu = menu(7);
        ServerPlayer player = player();
        // Picking up slot 0 moves the diamonds to the carried stack; compared with the empty
        // starting state, slot 0 is now unchanged and slot 1 has changed, so only slot 1 goes out,
        // with state id 1.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        assertEquals(List.of("7/1/1:16"), endTick(player));
        // Slot 2 takes the diamonds, then the click on slot 5 swaps two empty stacks and queues
        // nothing, so only slot 2 goes out, with state id 2.
        menu.clicked(2, 0, ClickType.PICKUP, player);
        menu.clicked(5, 0, ClickType.PICKUP, player);
        assertEquals(List.of("7/2/2:3"), endTick(player));
    }

    @Test
    void closedMenuSendsAllItsSlotsAgain() {
        ChestMenu menu = menu(8);
        ServerPlayer player = player();
        // Against the empty starting state, slots 0 and 1 have changed, so they go out with state
        // ids 1 and 2; this is why the ids asserted below are 3 and 4.
        menu.clicked(5, 0, ClickType.PICKUP, player);
        endTick(player);
        // Closing the menu is expected to clear the state recorded for it, so the next click,
        // which changes nothing, again finds slots 0 and 1 changed.
        menu.removed(player);
        menu.clicked(5, 0, ClickType.PICKUP, player);
        assertEquals(List.of("8/3/0:3", "8/4/1:16"), endTick(player));
    }

    @Test
    void idleHopperRunsEveryOtherTick() {
        HopperBlockEntity hopper = hopper(LEVEL, true);
        // An empty hopper under an empty chest runs at times 1 and 3 and is skipped at 2 and 4.
        assertEquals(List.of(true, false, true, false),
            List.of(ran(hopper, LEVEL, 1), ran(hopper, LEVEL, 2), ran(hopper, LEVEL, 3), ran(hopper, LEVEL, 4)));
    }

    @Test
    void hopperRunsWhenItCannotSkip() {
        HopperBlockEntity changed = hopper(LEVEL, true);
        HopperBlockEntity coolingDown = hopper(LEVEL, true);
        HopperBlockEntity holding = hopper(LEVEL, true);
        holding.setItem(0, new ItemStack(Items.STONE, 1));
        List<HopperBlockEntity> hoppers = List.of(changed, coolingDown, holding, hopper(LEVEL, false));
        // Each hopper runs at time 1, which makes time 2 the tick that an idle hopper would skip.
        hoppers.forEach(hopper -> ran(hopper, LEVEL, 1));
        ((ChestBlockEntity) LEVEL.getBlockEntity(changed.getBlockPos().above())).setItem(3, new ItemStack(Items.STONE, 2));
        // A cooldown of 3 still has to be counted down, so this hopper must run at time 2.
        coolingDown.setCooldown(3);
        hoppers.forEach(hopper -> assertTrue(ran(hopper, LEVEL, 2)));
        // The changed hopper ran at time 2 and pulled one of the two stones into its first slot.
        assertEquals(1, changed.getItem(0).getCount());
        Level client = new Level(Level.OVERWORLD, true);
        HopperBlockEntity clientSide = hopper(client, true);
        // On a client-side level, the tick body runs at both time 1 and time 2.
        assertTrue(ran(clientSide, client, 1) && ran(clientSide, client, 2));
    }

    @Test
    void trackingIsClearedPastMaxHoppers() {
        HopperBlockEntity first = hopper(LEVEL, true);
        ran(first, LEVEL, 1);
        // With first, 4,097 hoppers run in all; the expected run of first at time 2 shows that
        // what was tracked about it was cleared along the way.
        for (int i = 0; i < 4_096; i++) {
            ran(hopper(LEVEL, true), LEVEL, 1);
        }
        assertTrue(ran(first, LEVEL, 2));
    }
}

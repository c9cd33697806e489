/*
 * Tests the tracker that getInstance returns: getChangedSlots lists the slots that differ from the
 * state updateState stored under a key, even after the list has grown, and hashSlot reduces a
 * stack to an int that its item, count and components each change.
 */
package com.meltalia.syncboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

public class DeltaSyncTrackerTest {
    static final DeltaSyncTracker TRACKER = DeltaSyncTracker.getInstance();

    @Test
    void changedSlotsAreThoseSinceTheRecordedStateWhateverItsSize() {
        List<ItemStack> items = new ArrayList<>(List.of(new ItemStack(Items.STONE, 1), ItemStack.EMPTY));
        // Nothing is stored under -10 yet, so slot 0 counts as changed but the EMPTY slot 1 does
        // not: a slot with no stored state compares as empty.
        assertEquals(List.of(0), TRACKER.getChangedSlots(-10, items));
        TRACKER.updateState(-10, items);
        assertEquals(List.of(), TRACKER.getChangedSlots(-10, items));
        // The list grows from 2 to 32 slots; slots 2 to 30 are new but empty and go unreported, so
        // only the diamond in slot 31 is listed.
        items.addAll(Collections.nCopies(30, ItemStack.EMPTY));
        items.set(31, new ItemStack(Items.DIAMOND, 1));
        assertEquals(List.of(31), TRACKER.getChangedSlots(-10, items));
    }

    @Test
    void hashSlotTakesItemCountAndComponents() {
        assertEquals(0, TRACKER.hashSlot(null));
        assertEquals(0, TRACKER.hashSlot(ItemStack.EMPTY));
        int stone = TRACKER.hashSlot(new ItemStack(Items.STONE, 2));
        assertNotEquals(stone, TRACKER.hashSlot(new ItemStack(Items.DIAMOND, 2)));
        assertNotEquals(stone, TRACKER.hashSlot(new ItemStack(Items.STONE, 3)));
        DataComponentMap named = new DataComponentMap(Map.of("custom_name", "Rock"));
        assertNotEquals(stone, TRACKER.hashSlot(new ItemStack(Items.STONE, 2, named)));
    }
}

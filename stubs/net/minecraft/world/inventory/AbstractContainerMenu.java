// Stand-in for Minecraft's AbstractContainerMenu.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final Container container;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(int containerId, Container container) {
        this.containerId = containerId;
        this.container = container;
    }

    /** The items of the menu's slots, in order. */
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (int i = 0; i < container.getContainerSize(); i++) {
            items.add(container.getItem(i));
        }
        return items;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** A PICKUP click swaps the stack the player carries with the slot's. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only PICKUP swaps here; Minecraft's menu also merges stacks and handles other buttons
        // and click types.
        if (clickType == ClickType.PICKUP && slotId >= 0 && slotId < container.getContainerSize()) {
            ItemStack inSlot = container.getItem(slotId);
            container.setItem(slotId, carried);
            carried = inSlot;
        }
    }

    /** Called when the player closes the menu; the stack the player carried leaves the menu. */
    public void removed(Player player) {
        carried = ItemStack.EMPTY;
    }
}

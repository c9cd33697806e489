// Stand-in for Minecraft's ChestMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ChestMenu extends AbstractContainerMenu {
    /**
     * Takes no player inventory, so the menu's slots are the chest's alone, unlike Minecraft's
     * ChestMenu.
     */
    public ChestMenu(int containerId, Container container) {
        super(containerId, container);
    }
}

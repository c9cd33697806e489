// Stand-in for Minecraft's ClientboundContainerSetSlotPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/**
 * Keeps the stack it is given, where Minecraft's packet stores a copy.
 */
public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) {
}

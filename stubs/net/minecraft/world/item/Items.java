// Stand-in for Minecraft's Items.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Unnamed items here, unlike Minecraft's, where each is registered under a name such as stone.
 */
public class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register(new Item());
    public static final Item STONE = BuiltInRegistries.ITEM.register(new Item());
    public static final Item DIAMOND = BuiltInRegistries.ITEM.register(new Item());
}

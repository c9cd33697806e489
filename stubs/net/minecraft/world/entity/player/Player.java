// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

public class Player {
    private volatile boolean removed;

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Only sets a flag; Minecraft's discard removes the entity with a DISCARDED reason.
     */
    public void discard() {
        removed = true;
    }
}

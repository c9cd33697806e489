// Stand-in for Minecraft's HopperBlockEntity: five slots that pull items from the container above.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    private int cooldownTime = -1;
    private long tickedGameTime;

    public HopperBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState, 5);
    }

    /**
     * Runs one hopper tick: records the game time, counts the cooldown down, and once cooled down
     * pulls one item from the container above into the first free slot.
     */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity blockEntity) {
        blockEntity.cooldownTime--;
        blockEntity.tickedGameTime = level.getGameTime();
        if (blockEntity.cooldownTime > 0) {
            return;
        }
        blockEntity.cooldownTime = 0;
        int free = 0;
        while (free < blockEntity.getContainerSize() && !blockEntity.getItem(free).isEmpty()) {
            free++;
        }
        // Pulls into an empty slot only and never pushes out, unlike Minecraft's hopper.
        if (free < blockEntity.getContainerSize() && level.getBlockEntity(pos.above()) instanceof Container above) {
            for (int i = 0; i < above.getContainerSize(); i++) {
                if (!above.getItem(i).isEmpty()) {
                    blockEntity.setItem(free, above.removeItem(i, 1));
                    blockEntity.cooldownTime = 8;
                    return;
                }
            }
        }
    }

    public long getLastUpdateTime() {
        return tickedGameTime;
    }

    public void setCooldown(int cooldownTime) {
        this.cooldownTime = cooldownTime;
    }
}

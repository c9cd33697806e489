// Stand-in for Minecraft's BlockPos.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public BlockPos above() {
        return new BlockPos(x, y + 1, z);
    }

    /** Packs the position into one long: 26 bits of x, 26 bits of z, 12 bits of y. */
    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }
}

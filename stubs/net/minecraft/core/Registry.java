// Stand-in for Minecraft's Registry.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

public class Registry<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public synchronized <V extends T> V register(V value) {
        ids.putIfAbsent(value, ids.size());
        return value;
    }

    /** The value's id, or -1 when it was never registered. */
    public synchronized int getId(T value) {
        return ids.getOrDefault(value, -1);
    }
}

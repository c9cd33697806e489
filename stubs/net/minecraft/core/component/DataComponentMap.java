// Stand-in for Minecraft's DataComponentMap.
package net.minecraft.core.component;

import java.util.Map;

/**
 * A class over a name map here; Minecraft's DataComponentMap is an interface keyed by component
 * types.
 */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<String, Object> components;

    public DataComponentMap(Map<String, Object> components) {
        this.components = Map.copyOf(components);
    }

    public boolean isEmpty() {
        return components.isEmpty();
    }
}

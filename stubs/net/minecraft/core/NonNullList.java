// Stand-in for Minecraft's NonNullList.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class NonNullList<E> extends ArrayList<E> {
    public static <E> NonNullList<E> create() {
        return new NonNullList<>();
    }

    /**
     * Gives a list that can grow, unlike Minecraft's fixed-size withSize list.
     */
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        NonNullList<E> list = create();
        list.addAll(Collections.nCopies(size, Objects.requireNonNull(defaultValue)));
        return list;
    }

    @Override
    public boolean add(E element) {
        return super.add(Objects.requireNonNull(element));
    }

    @Override
    public E set(int index, E element) {
        return super.set(index, Objects.requireNonNull(element));
    }
}

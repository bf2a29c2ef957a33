// Stand-in for Minecraft's NonNullList: a list that refuses nulls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Objects;

/**
 * addAll bypasses these checks, unlike Minecraft's NonNullList.
 */
public class NonNullList<E> extends ArrayList<E> {
    public static <E> NonNullList<E> create() { return new NonNullList<>(); }

    @Override public boolean add(E e) { return super.add(Objects.requireNonNull(e)); }
    @Override public void add(int i, E e) { super.add(i, Objects.requireNonNull(e)); }
    @Override public E set(int i, E e) { return super.set(i, Objects.requireNonNull(e)); }
}

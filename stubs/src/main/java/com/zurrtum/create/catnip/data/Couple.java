// Stand-in for Create's catnip Couple: a pair of two values of the same type.
package com.zurrtum.create.catnip.data;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Function;

public class Couple<T> extends Pair<T, T> implements Iterable<T> {
    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public void replace(Function<T, T> f) {
        first = f.apply(first);
        second = f.apply(second);
    }

    public Couple<T> swap() {
        return create(second, first);
    }

    @Override
    public Iterator<T> iterator() {
        return Arrays.asList(first, second).iterator();
    }
}

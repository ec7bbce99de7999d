// Stand-in for the platform's commons library: collectors to Guava collections.
package com.drarara.commons.util.collections;

import com.google.common.collect.ImmutableSet;

import java.util.stream.Collector;

public final class GuavaCollectors {
    private GuavaCollectors() {
    }

    public static <T> Collector<T, ?, ImmutableSet<T>> toImmutableSet() {
        return ImmutableSet.toImmutableSet();
    }
}

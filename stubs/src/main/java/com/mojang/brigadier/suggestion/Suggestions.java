// Stand-in for Brigadier's Suggestions: the suggestions for one place in the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public record Suggestions(StringRange getRange, List<Suggestion> getList) {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    public boolean isEmpty() { return getList.isEmpty(); }

    /**
     * Each suggestion keeps its own range here, while Brigadier widens each to the merged range
     * and returns a single input unchanged.
     */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> merged = new LinkedHashSet<>();
        int start = input.length(), end = 0;
        for (Suggestions s : all) {
            if (s.isEmpty()) continue;
            merged.addAll(s.getList);
            start = Math.min(start, s.getRange.start());
            end = Math.max(end, s.getRange.end());
        }
        List<Suggestion> list = new ArrayList<>(merged);
        list.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return list.isEmpty() ? EMPTY : new Suggestions(new StringRange(start, end), list);
    }
}

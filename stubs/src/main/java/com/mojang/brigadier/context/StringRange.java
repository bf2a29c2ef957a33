// Stand-in for Brigadier's StringRange: a span of the command text.
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public static StringRange at(int pos) { return new StringRange(pos, pos); }
}

package dev.samp.sampphysics.render;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.SectionPos;

/**
 * Section and column keys changed since the last drain, collected only while listening.
 */
public final class ChangedSections {

    /**
     * Changed sections, as {@link SectionPos} longs.
     */
    private static final LongOpenHashSet SECTIONS = new LongOpenHashSet();

    /**
     * Changed chunk columns, as {@link SectionPos} longs with Y 0.
     */
    private static final LongOpenHashSet COLUMNS = new LongOpenHashSet();

    /**
     * Whether changes are being collected.
     */
    private static volatile boolean listening;

    private ChangedSections() {
    }

    /**
     * Remembers a changed chunk column.
     *
     * @param chunkX chunk X
     * @param chunkZ chunk Z
     */
    public static synchronized void column(int chunkX, int chunkZ) {
        // Changes made while not listening are dropped, not queued.
        if (listening) {
            // Y is fixed at 0 so each column has one key whatever section changed.
            COLUMNS.add(SectionPos.asLong(chunkX, 0, chunkZ));
        }
    }

    /**
     * Replaces the contents of the given sets with everything remembered, and forgets it.
     *
     * @param sections receives the changed sections
     * @param columns  receives the changed columns
     */
    public static synchronized void drainInto(LongOpenHashSet sections, LongOpenHashSet columns) {
        sections.clear();
        columns.clear();
        sections.addAll(SECTIONS);
        columns.addAll(COLUMNS);
        // Copying and clearing happen under one lock, so a change either reaches this drain or the
        // next one, never neither.
        SECTIONS.clear();
        COLUMNS.clear();
    }

    /**
     * Starts or stops collecting. Stopping forgets everything.
     *
     * @param on whether to collect
     */
    public static synchronized void listen(boolean on) {
        listening = on;
        if (!on) {
            // Turning listening off also empties what was collected, so a later listen starts from
            // nothing.
            SECTIONS.clear();
            COLUMNS.clear();
        }
    }

    /**
     * Remembers every section in an inclusive range of section coordinates.
     */
    public static synchronized void range(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (!listening) {
            return;
        }
        // The bounds are inclusive. For example, 0..1 on every axis adds 8 sections. Any min above
        // its max adds nothing.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    SECTIONS.add(SectionPos.asLong(x, y, z));
                }
            }
        }
    }

    /**
     * Remembers a changed section.
     *
     * @param x section X
     * @param y section Y
     * @param z section Z
     */
    public static synchronized void section(int x, int y, int z) {
        if (listening) {
            SECTIONS.add(SectionPos.asLong(x, y, z));
        }
    }
}

package dev.samp.sampcoasters.compat;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.seat.SampSeats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.world.item.Item;

/**
 * Item info text for recipe viewers.
 */
public final class RecipeViewerInfo {
    private RecipeViewerInfo() {}

    /** The items to list in the catalogue. */
    public static List<Item> items() {
        // Copied into an ArrayList because List.of is immutable and the powered track items are
        // appended next.
        List<Item> items = new ArrayList<>(List.of(
            SampCoasters.COASTER_TRACK.get(), SampCoasters.COASTER_ANCHORPOINT.get(), SampCoasters.COASTER_CART.get(),
            SampCoasters.RIVET.get(), SampCoasters.RED_BALLOON.get(),
            SampSeats.LAP_BAR_SEAT_ITEM.get(),
            SampSeats.HARNESS_SEAT_ITEM.get()));
        // Powered track items come after the fixed entries, in the order poweredTrackItems yields
        // them.
        SampCoasters.poweredTrackItems().forEach(p -> items.add(p.get()));
        return items;
    }

    /**
     * The item's tooltip text as plain lines: the summary first, then one line per
     * numbered pair; an empty list when the item has none.
     */
    public static List<String> lines(Item item) {
        Language lang = Language.getInstance();
        String base = item.getDescriptionId() + ".tooltip.";
        List<String> lines = new ArrayList<>();
        // Checked with has() first, because getOrDefault hands back the key itself when it is
        // missing.
        if (lang.has(base + "summary")) lines.add(clean(lang.getOrDefault(base + "summary")));
        pairs(lang, base, "condition", "behaviour", lines);
        pairs(lang, base, "control", "action", lines);
        return lines;
    }

    /** <p>We emit numbered key pairs until either half runs out. */
    private static void pairs(Language lang, String base, String when, String then, List<String> out) {
        // Numbering starts at 1 and stops at the first gap. With condition1..3 but only
        // behaviour1..2, two lines come out, and a missing index 2 hides index 3 onward.
        for (int i = 1; lang.has(base + when + i) && lang.has(base + then + i); i++) {
            out.add(clean(lang.getOrDefault(base + when + i)) + ": " + clean(lang.getOrDefault(base + then + i)));
        }
    }

    /* <p> We remove every "_" from the text */
    private static String clean(String s) {
        return s.replace("_", "");
    }
}

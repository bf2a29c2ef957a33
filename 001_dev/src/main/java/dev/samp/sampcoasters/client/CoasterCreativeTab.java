package dev.samp.sampcoasters.client;

import dev.samp.sampcoasters.SampCoasters;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
Splits the mod's creative tab into labelled sections. Each section's items are preceded by
a full row of empty slots and padded out to whole rows of nine; a banner sprite with the
section title is drawn over that empty header row, offset by the current scroll row.
*/
public final class CoasterCreativeTab {
	private record Section(String id, int count, int color) {
		Identifier sprite() {
			return Identifier.fromNamespaceAndPath("sampcoasters", "banner/" + this.id);
		}

		Component title() {
			return Component.translatable("sampcoasters.creative_section." + this.id);
		}
	}

	private static final int ROW = 9;

	/** Sections in item-list order, with the number of items each holds and its title colour. */
	private static final Section[] SECTIONS = {
		new Section("tracks", 3, 0xFFE4F4FF),
		new Section("modifiers", SampCoasters.poweredTrackItems().size(), 0xFFFFF1D6),
		new Section("balloons", 2, 0xFFFFE8F6),
		new Section("seats", 2, 0xFFFFEFC4)
	};

	/** Row offset from the top of the tab's item list, used to position the banners. */
	public static int currentRow;

	/** True when the item list currently has the padded layout; banners are only drawn then. */
	private static boolean laidOut;

	private CoasterCreativeTab() {
	}

	public static boolean isOurs(CreativeModeTab tab) {
		return tab != null && tab == SampCoasters.MAIN_CREATIVE_TAB.get();
	}

	/**
	Pads the item list so each section starts with an empty header row and ends on a row
	boundary. A list of any other size is left alone; it counts as laid out only if it
	already has the padded size.
	*/
	public static void pad(List<ItemStack> items) {
		// Both totals come from SECTIONS: expected is the raw item count, paddedSize adds a header
		// row per section and rounds each section up to whole rows. For 3 tracks that is 9 + 3 + 6
		// = 18 slots.
		int expected = 0;
		int paddedSize = 0;
		for (Section s : SECTIONS) {
			expected += s.count;
			// floorMod(-count, ROW) is the filler needed to reach the next multiple of nine, and
			// is 0 when count already is one; a plain % on a negative number would go negative.
			paddedSize += ROW + s.count + Math.floorMod(-s.count, ROW);
		}

		// The size check keeps a second call from padding twice, since a padded list no longer
		// matches expected.
		if (items.size() != expected) {
			// Not the unpadded list; only an already padded list may be painted over.
			laidOut = items.size() == paddedSize;
			return;
		}

		laidOut = true;
		List<ItemStack> out = new ArrayList<>();
		int i = 0;
		for (Section s : SECTIONS) {
			empty(out, ROW);
			// Relies on the input listing each section's items in SECTIONS order, with exactly
			// count items per section.
			out.addAll(items.subList(i, i + s.count));
			i += s.count;
			empty(out, Math.floorMod(-s.count, ROW));
		}

		// The list is rebuilt in place because the caller keeps its own reference to it.
		items.clear();
		items.addAll(out);
	}

	private static void empty(List<ItemStack> list, int n) {
		for (int k = 0; k < n; k++) {
			list.add(ItemStack.EMPTY);
		}
	}

	/** Draws the banners of the sections whose header row is currently visible. */
	public static void render(GuiGraphicsExtractor g, int left, int top) {
		if (!laidOut) {
			return;
		}
		Font font = Minecraft.getInstance().font;

		int row = 0;
		for (Section s : SECTIONS) {
			// r is the header's position among the visible rows; it is negative once the header
			// has scrolled above the top.
			int r = row - currentRow;
			// Only header rows within the five visible rows are drawn.
			if (r >= 0 && r < 5) {
				int x = left + 8;
				int y = top + 17 + r * 18;
				g.blitSprite(RenderPipelines.GUI_TEXTURED, s.sprite(), x, y, 162, 18);

				Component title = s.title();
				g.fill(x + 2, y + 2, x + font.width(title) + 8, y + 16, 0x50000000);
				g.text(font, title, x + 5, y + 5, s.color, true);
			}
			// Each section takes one header row plus its items rounded up to whole rows, matching
			// what pad inserts, e.g. 3 items give 1 + 1 = 2 rows.
			row += 1 + Math.ceilDiv(s.count, ROW);
		}
	}
}

// Stand-in for Create's ItemDescription: an item's long description from its "<item>.tooltip.*" lang keys.
package com.zurrtum.create.client.foundation.item;

import com.zurrtum.create.client.catnip.lang.FontHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class ItemDescription {
    /**
     * Adds, while Shift is held, the summary and each "condition/behaviour" and "control/action" pair (numbered from 1);
     * otherwise a hint to hold Shift. Items without a summary key get nothing. Underscores mark highlights and are removed.
     */
    public record Modifier(Item item, FontHelper.Palette palette) implements TooltipModifier {
        @Override
        public void modify(List<Component> tooltip, Player player) {
            Language lang = Language.getInstance();
            String base = item.getDescriptionId() + ".tooltip.";
            if (!lang.has(base + "summary"))
                return;
            if (!Minecraft.getInstance().hasShiftDown()) {
                tooltip.add(Component.literal("Hold [Shift] for Summary").withStyle(palette.primary()));
                return;
            }
            tooltip.add(line(lang, base + "summary", palette.primary()));
            pairs(tooltip, lang, base, "condition", "behaviour");
            pairs(tooltip, lang, base, "control", "action");
        }

        private void pairs(List<Component> tooltip, Language lang, String base, String when, String then) {
            for (int i = 1; lang.has(base + when + i) && lang.has(base + then + i); i++) {
                tooltip.add(line(lang, base + when + i, palette.primary()));
                tooltip.add(line(lang, base + then + i, palette.highlight()));
            }
        }

        private static Component line(Language lang, String key, ChatFormatting style) {
            return Component.literal(lang.getOrDefault(key).replace("_", "")).withStyle(style);
        }
    }
}

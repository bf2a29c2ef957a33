// Stand-in for Create's PercentOrProgressBarDisplaySource: a progress shown as a percentage or as a text bar.
package com.zurrtum.create.content.redstone.displayLink.source;

import com.zurrtum.create.content.redstone.displayLink.DisplayLinkContext;
import com.zurrtum.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class PercentOrProgressBarDisplaySource extends NumericSingleLineDisplaySource {
    /** Progress from 0 to 1, or null when there is none to show. */
    protected abstract Float getProgress(DisplayLinkContext context);

    protected abstract boolean progressBarActive(DisplayLinkContext context);

    @Override
    protected MutableComponent provideLine(DisplayLinkContext context, DisplayTargetStats stats) {
        Float progress = getProgress(context);
        if (progress == null)
            return Component.empty();
        float p = Math.max(0, Math.min(1, progress));
        if (!progressBarActive(context))
            return Component.literal(Math.round(p * 100) + "%");
        int width = Math.max(1, stats.maxColumns());
        int filled = Math.round(p * width);
        return Component.literal("\u2588".repeat(filled) + "\u2592".repeat(width - filled));
    }
}

// Stand-in for Create's SingleLineDisplaySource: a source that shows one line, optionally after the link's label.
package com.zurrtum.create.content.redstone.displayLink.source;

import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.content.redstone.displayLink.DisplayLinkContext;
import com.zurrtum.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class SingleLineDisplaySource extends DisplaySource {
    protected abstract MutableComponent provideLine(DisplayLinkContext context, DisplayTargetStats stats);

    /** The line, after the "Label" text of the link's source config when labelling is allowed and a label is set. */
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        MutableComponent line = provideLine(context, stats);
        String label = context.sourceConfig().getStringOr("Label", "");
        if (!allowsLabeling(context) || label.isEmpty())
            return List.of(line);
        return List.of(Component.literal(label + " ").append(line));
    }
}

// Stand-in for Create's Display Link screen, kept plain: one button per display source the linked block offers (the one
// read now inactive); a click sends the pick to the server and closes the screen.
package com.zurrtum.create.client.content.redstone.displayLink;

import com.zurrtum.create.AllBlocks;
import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.api.registry.CreateRegistries;
import com.zurrtum.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.zurrtum.create.content.redstone.displayLink.DisplayLinkSourcePacket;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class DisplayLinkScreen extends Screen {
    private final DisplayLinkBlockEntity link;

    public DisplayLinkScreen(DisplayLinkBlockEntity link) {
        super(AllBlocks.DISPLAY_LINK.getName());
        this.link = link;
    }

    @Override
    protected void init() {
        List<DisplaySource> sources = link.sources();
        for (int i = 0; i < sources.size(); i++) {
            Identifier id = CreateRegistries.DISPLAY_SOURCE.getKey(sources.get(i));
            AbstractWidget button = new AbstractWidget(width / 2 - 100, 30 + 24 * i, 200, 20, Component.literal(id.toString())) {
                @Override
                public void onClick(MouseButtonEvent event, boolean doubled) {
                    ClientPlayNetworking.send(new DisplayLinkSourcePacket(link.getBlockPos(), id.toString()));
                    onClose();
                }
            };
            button.active = sources.get(i) != link.reading();
            addRenderableWidget(button);
        }
    }
}

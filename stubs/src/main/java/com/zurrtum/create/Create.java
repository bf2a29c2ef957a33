// Stand-in for Create's common main class: its main entrypoint, which registers its payloads, and the shared
// server-side handlers.
package com.zurrtum.create;

import com.zurrtum.create.content.redstone.displayLink.DisplayLinkSourcePacket;
import com.zurrtum.create.content.redstone.link.RedstoneLinkNetworkHandler;

import net.fabricmc.api.ModInitializer;

public class Create implements ModInitializer {
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();

    @Override
    public void onInitialize() {
        DisplayLinkSourcePacket.register();
    }
}

// Stand-in for Create's common main class: the shared server-side handlers.
package com.zurrtum.create;

import com.zurrtum.create.content.redstone.link.RedstoneLinkNetworkHandler;

public class Create {
    public static final RedstoneLinkNetworkHandler REDSTONE_LINK_NETWORK_HANDLER = new RedstoneLinkNetworkHandler();
}

// Stand-in for Create's IRedstoneLinkable: one end of a wireless redstone link.
package com.zurrtum.create.content.redstone.link;

import com.zurrtum.create.catnip.data.Couple;

import net.minecraft.core.BlockPos;

public interface IRedstoneLinkable {
    int getTransmittedStrength();

    void setReceivedStrength(int power);

    boolean isListening();

    boolean isAlive();

    Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey();

    BlockPos getLocation();
}

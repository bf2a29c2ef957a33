// Stand-in for Minecraft's CustomPacketPayload: a mod's payload carried by a custom packet.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    // The id naming a payload kind.
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}

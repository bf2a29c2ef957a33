/*
 * After the tracking system finishes a full sync of a sub-level to a player, it also sends that
 * player the cart train link data when the sub-level is a coaster cart. Hooking at TAIL means the
 * link data is sent after everything the original method sent, including any extra packet.
 */
package dev.samp.sampcoasters.mixin;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;
import dev.samp.sampcoasters.track.cart.CoasterCartResolve;
import dev.samp.sampcoasters.track.cart.CoasterCartTrainLinkSync;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SubLevelTrackingSystem.class)
public class SubLevelTrackingSystemCartLinkMixin {

    @Inject(method = "sendFullSync", at = @At("TAIL"))
    private void sampcoasters$syncCartTrainLinks(
        final ServerPlayer player,
        final ServerSubLevel subLevel,
        final @Nullable CustomPacketPayload extraPacket,
        final CallbackInfo ci
    ) {
        // Non-cart sub-levels get no extra packet, and this check runs on every full sync.
        if (CoasterCartResolve.isCartSubLevel(subLevel)) {
            CoasterCartTrainLinkSync.sendCartToPlayer(player, subLevel);
        }
    }
}

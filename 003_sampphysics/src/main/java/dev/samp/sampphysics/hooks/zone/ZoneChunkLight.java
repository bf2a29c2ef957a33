/*
 * Where the client queues the light work for a chunk that arrived with its light, the column's x
 * and z are read from the packet and the work is offered to the zone chunks first. If they take
 * it, the level's queue never sees it; otherwise it is queued as the game would.
 */
package dev.samp.sampphysics.hooks.zone;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.samp.sampphysics.compat.EngineClientCompat;
import dev.samp.sampphysics.zone.ClientZoneChunks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A zone chunk is lit as it arrives, not with the level's later light work, so its pod is drawn lit from the first
 * frame.
 */
@Mixin(ClientPacketListener.class)
public abstract class ZoneChunkLight {
    /**
     * Only the queueing call inside handleLevelChunkWithLight is wrapped, so the packet being
     * handled is at hand through the method's own arguments.
     */
    @WrapOperation(method = "handleLevelChunkWithLight", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;queueLightUpdate(Ljava/lang/Runnable;)V"))
    private void sampphysics$lightZoneChunkNow(final ClientLevel level, final Runnable light, final Operation<Void> original,
                                              @Local(argsOnly = true) final ClientboundLevelChunkWithLightPacket packet) {
        // litAtOnce answers whether it took the light work; on false the work is still owed to the
        // level.
        if (!ClientZoneChunks.litAtOnce(level, EngineClientCompat.columnX(packet), EngineClientCompat.columnZ(packet), light)) {
            // World chunks outside the pod grid keep the game's own queued lighting.
            original.call(level, light);
        }
    }
}

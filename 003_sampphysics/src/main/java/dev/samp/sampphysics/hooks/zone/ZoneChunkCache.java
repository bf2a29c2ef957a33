package dev.samp.sampphysics.hooks.zone;

import dev.samp.sampphysics.zone.ClientZoneChunks;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The client's chunks in the pod grid are the zone chunks its pods hold: asked for one, the client gets the pod's
 * chunk (or the empty chunk where its pod holds none), and a chunk the server sends there goes to the pod.
 */
@Mixin(ClientChunkCache.class)
public abstract class ZoneChunkCache {
    @Shadow
    @Final
    private ClientLevel level;

    @Shadow
    @Final
    private LevelChunk emptyChunk;

    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;",
            at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneChunk(final int x, final int z, final ChunkStatus status, final boolean create,
                                       final CallbackInfoReturnable<LevelChunk> callback) {
        if (ClientZoneChunks.inGrid(level, x, z)) callback.setReturnValue(ClientZoneChunks.chunkOrEmpty(level, x, z, create ? emptyChunk : null));
    }

    @Inject(method = "replaceWithPacketData", at = @At("HEAD"), cancellable = true)
    private void sampphysics$zoneChunkArrives(final int x, final int z, final FriendlyByteBuf buffer,
                                              final Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities,
                                              final CallbackInfoReturnable<LevelChunk> callback) {
        final LevelChunk taken = ClientZoneChunks.replace(level, x, z, chunk -> chunk.replaceWithPacketData(buffer, blockEntities));
        if (taken != null) callback.setReturnValue(taken);
    }
}

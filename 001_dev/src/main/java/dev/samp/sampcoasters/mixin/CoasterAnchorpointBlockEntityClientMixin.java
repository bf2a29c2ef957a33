/*
 * After CoasterAnchorpointBlockEntity.read finishes on the client, schedules a junction-cluster
 * refresh around the block's position and queues a visual update for the block entity. Reads on
 * the server, or on a block entity that has no level, do nothing.
 */
package dev.samp.sampcoasters.mixin;

import com.zurrtum.create.client.flywheel.lib.visualization.VisualizationHelper;

import dev.samp.sampcoasters.track.anchor.AnchorJunctionVisualRefresh;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Schedules a junction-cluster refresh and queues a visual update when this BE's data is read on the client.
 */
@Mixin(CoasterAnchorpointBlockEntity.class)
public class CoasterAnchorpointBlockEntityClientMixin {

    @Inject(method = "read", at = @At("TAIL"))
    private void sampcoasters$scheduleJunctionClusterRefreshAfterRead(ValueInput input, boolean clientPacket, CallbackInfo ci) {
        CoasterAnchorpointBlockEntity self = (CoasterAnchorpointBlockEntity) (Object) this;
        // With no level there is nothing to refresh, and server-side reads are skipped too, so the
        // refresh and the visual update only happen client-side.
        if (self.getLevel() == null || !self.getLevel().isClientSide()) return;
        AnchorJunctionVisualRefresh.scheduleClusterRefresh(self.getLevel(), self.getBlockPos());
        VisualizationHelper.queueUpdate(self);
    }
}

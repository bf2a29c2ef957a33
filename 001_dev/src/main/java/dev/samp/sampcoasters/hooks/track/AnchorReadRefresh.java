/*
 * After a coaster anchor-point block entity finishes reading its data, the client schedules a
 * junction-cluster refresh around its position and queues a visual update for the entity itself.
 * Reads on the server, or before a level is attached, do nothing.
 */
package dev.samp.sampcoasters.hooks.track;

import com.zurrtum.create.client.flywheel.lib.visualization.VisualizationHelper;

import dev.samp.sampcoasters.track.anchor.AnchorJunctionVisualRefresh;
import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CoasterAnchorpointBlockEntity.class)
public abstract class AnchorReadRefresh {
    /**
     * TAIL placement means the refresh is scheduled only after every field has been read.
     */
    @Inject(method = "read", at = @At("TAIL"))
    private void sampcoasters$scheduleJunctionClusterRefreshAfterRead(ValueInput input, boolean clientPacket, CallbackInfo ci) {
        CoasterAnchorpointBlockEntity self = (CoasterAnchorpointBlockEntity) (Object) this;
        if (self.getLevel() == null || !self.getLevel().isClientSide()) return;
        AnchorJunctionVisualRefresh.scheduleClusterRefresh(self.getLevel(), self.getBlockPos());
        VisualizationHelper.queueUpdate(self);
    }
}

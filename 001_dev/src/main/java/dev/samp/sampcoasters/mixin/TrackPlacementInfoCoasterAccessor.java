/*
 * Reads the private end1 and axis1 vectors of Create's PlacementInfo, which lets the client tick
 * hook check a placement's first endpoint and axis.
 */
package dev.samp.sampcoasters.mixin;

import com.zurrtum.create.content.trains.track.TrackPlacement;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TrackPlacement.PlacementInfo.class)
public interface TrackPlacementInfoCoasterAccessor {

    @Accessor("end1")
    Vec3 sc$getEnd1();

    @Accessor("axis1")
    Vec3 sc$getAxis1();
}

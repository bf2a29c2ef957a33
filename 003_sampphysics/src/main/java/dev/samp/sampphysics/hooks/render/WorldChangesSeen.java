/*
 * Copies the client level's dirty-marking calls into ChangedSections in section coordinates,
 * injecting at the head of each target method so the record is made before the original method
 * runs. A single block change marks one section, a section marked with neighbours marks the cube
 * around it, explicit ranges pass through unchanged, and a loaded chunk marks its whole column by
 * chunk x and z.
 */
package dev.samp.sampphysics.hooks.render;

import dev.samp.sampphysics.render.ChangedSections;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Collects block, section and chunk changes on the client level into
 * {@link ChangedSections}.
 */
@Mixin(ClientLevel.class)
public abstract class WorldChangesSeen {
    @Inject(method = "setBlocksDirty", at = @At("HEAD"))
    private void sampphysics$blockChanged(final BlockPos pos,
                                          final BlockState before,
                                          final BlockState after,
                                          final CallbackInfo callback) {
        // Shifting right by 4 divides by 16 rounding toward negative infinity, so block x = -1
        // falls in section -1 and block x = 17 in section 1.
        ChangedSections.section(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    @Inject(method = "setSectionDirtyWithNeighbors", at = @At("HEAD"))
    private void sampphysics$sectionChanged(final int x,
                                            final int y,
                                            final int z,
                                            final CallbackInfo callback) {
        // Widened by one section on every side to take in the neighbours; section (2, 5, 3)
        // becomes the range (1, 4, 2) to (3, 6, 4).
        ChangedSections.range(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
    }

    @Inject(method = "setSectionRangeDirty", at = @At("HEAD"))
    private void sampphysics$sectionsChanged(final int minX,
                                             final int minY,
                                             final int minZ,
                                             final int maxX,
                                             final int maxY,
                                             final int maxZ,
                                             final CallbackInfo ci) {
        ChangedSections.range(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Inject(method = "onChunkLoaded", at = @At("HEAD"))
    private void sampphysics$chunkLoaded(final ChunkPos chunk, final CallbackInfo callback) {
        ChangedSections.column(chunk.x(), chunk.z());
    }
}

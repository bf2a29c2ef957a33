/*
 * Separates the blocks attached to a rivet pod into a pod of their own. It gathers every non-air,
 * non-rivet block that the rivet pod's zone uses, apart from the zone's centre cell. It then
 * assembles them with Pods.assemble, or breaks them with drops when their summed mass is zero or
 * less.
 */
package dev.samp.sampcoasters.rivet;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.SampCoastersBlocks;
import dev.samp.sampphysics.api.BlockValues;
import dev.samp.sampphysics.api.PodZone;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

public final class RivetDisassembly {

    private RivetDisassembly() {
    }

    @Nullable
    public static ServerPod splitAttachedBlocks(ServerLevel level, ServerPod rivetSub) {
        if (rivetSub.isRemoved()) {
            return null;
        }

        ObjectArrayList<BlockPos> blocks = collectAttachedBlocks(level, rivetSub.zone());
        if (blocks.isEmpty()) {
            return null;
        }

        if (totalMass(level, blocks) <= 0.0) {
            SampCoasters.LOGGER.debug("Rivet {} attachments are weightless — popping {} block(s) instead of assembling",
                rivetSub.id(), blocks.size());
            popAttachedBlocks(level, blocks);
            return null;
        }

        Optional<BoundingBox> bounds = BoundingBox.encapsulatingPositions(blocks);
        return bounds.isEmpty() ? null : Pods.assemble(level, blocks.getFirst(), blocks, bounds.get());
    }

    private static double totalMass(ServerLevel level, ObjectArrayList<BlockPos> blocks) {
        double mass = 0.0;
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            // Skips air, so a cell that is empty when read adds no mass.
            if (!state.isAir()) {
                mass += BlockValues.kilograms(level, pos, state);
            }
        }
        return mass;
    }

    private static void popAttachedBlocks(ServerLevel level, ObjectArrayList<BlockPos> blocks) {
        for (BlockPos pos : blocks) {
            if (!level.getBlockState(pos).isAir()) {
                level.destroyBlock(pos, true);
            }
        }
    }

    private static ObjectArrayList<BlockPos> collectAttachedBlocks(ServerLevel level, PodZone zone) {
        ObjectArrayList<BlockPos> blocks = new ObjectArrayList<>();
        RivetBlock rivet = SampCoastersBlocks.RIVET.get();
        BlockPos rivetCell = zone.center();

        zone.forEachUsedSpot(pos -> {
            if (pos.equals(rivetCell)) {
                return;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.is(rivet)) {
                return;
            }
            // Stored with immutable() because the position passed to the callback may be a reused
            // mutable one.
            blocks.add(pos.immutable());
        });
        return blocks;
    }
}

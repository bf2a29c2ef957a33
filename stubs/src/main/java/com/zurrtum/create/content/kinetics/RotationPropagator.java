// Stand-in for Create's RotationPropagator: spreads shaft rotation between touching kinetic blocks.
package com.zurrtum.create.content.kinetics;

import com.zurrtum.create.content.kinetics.base.IRotate;
import com.zurrtum.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RotationPropagator {
    /** Whether two adjacent kinetic blocks meet shaft to shaft. */
    public static boolean isConnected(KineticBlockEntity from, KineticBlockEntity to) {
        BlockState a = from.getBlockState(), b = to.getBlockState();
        if (from.getLevel() == null || !(a.getBlock() instanceof IRotate ra) || !(b.getBlock() instanceof IRotate rb))
            return false;
        // Only face-adjacent shafts count, unlike Create, which also links touching cogwheels.
        for (Direction face : Direction.values())
            if (from.getBlockPos().relative(face).equals(to.getBlockPos()))
                return ra.hasShaftTowards(from.getLevel(), from.getBlockPos(), a, face)
                    && rb.hasShaftTowards(to.getLevel(), to.getBlockPos(), b, face.getOpposite());
        return false;
    }

    /** A newly attached block takes the speed of a turning neighbour, then passes it on to still neighbours. */
    public static void handleAdded(Level level, KineticBlockEntity added) {
        for (KineticBlockEntity n : neighbours(level, added))
            if (n.getSpeed() != 0) {
                // Speed passes on unchanged, with no gear ratio or reversal, unlike Create, which
                // scales and flips it across cogwheels and gearboxes.
                added.setSpeedFrom(n);
                break;
            }
        if (added.getSpeed() == 0)
            return;
        Deque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(added);
        while (!queue.isEmpty()) {
            KineticBlockEntity k = queue.poll();
            for (KineticBlockEntity n : neighbours(level, k))
                if (n.getSpeed() == 0) {
                    n.setSpeedFrom(k);
                    queue.add(n);
                }
        }
    }

    /** Blocks driven, directly or through others, by a detached block stop. */
    public static void handleRemoved(Level level, KineticBlockEntity removed) {
        Deque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(removed);
        while (!queue.isEmpty()) {
            KineticBlockEntity k = queue.poll();
            for (KineticBlockEntity n : neighbours(level, k))
                if (k.getBlockPos().equals(n.getSource())) {
                    n.clearKineticInformation();
                    queue.add(n);
                }
        }
    }

    private static List<KineticBlockEntity> neighbours(Level level, KineticBlockEntity k) {
        List<KineticBlockEntity> out = new ArrayList<>();
        for (Direction d : Direction.values()) {
            BlockEntity be = level.getBlockEntity(k.getBlockPos().relative(d));
            if (be instanceof KineticBlockEntity n && isConnected(k, n))
                out.add(n);
        }
        return out;
    }
}

package dev.samp.sampphysics.physics.blocks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The collision contexts pod shapes are asked with.
 */
public final class ShapeContexts {
    /** A pod body's own shapes, asked by no entity. */
    public static final CollisionContext LONE = CollisionContext.empty();

    private ShapeContexts() {
    }

    public static CollisionContext rider(final Entity rider) {
        return CollisionContext.of(rider);
    }
}

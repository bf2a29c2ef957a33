package dev.samp.sampcoasters.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * Compensation for the dimension's universal_drag on a sub-level.
 */
public final class UniversalDragCompensation {

        private UniversalDragCompensation() {
        }

        /**
         * Adds back a fraction of the velocity that universal_drag removes over {@code dt}, along the
         * current linear and angular velocity.
         *
         * @param fraction portion of universal_drag to compensate this tick
         */
        public static void applyPartial(
            ServerLevel level,
            SubLevelPhysicsSystem physics,
            ServerSubLevel sub,
            double dt,
            double fraction
        ) {
                // Zero or negative dt or fraction means nothing to add back, so the pipeline is
                // never touched.
                if (dt <= 0D || fraction <= 0D) return;

                double c = DimensionPhysicsData.getUniversalDrag(level);
                if (c <= 0D) return;

                // Linear estimate of the drag loss: with fraction 0.5, drag 0.2 and dt 0.05 the
                // factor is 0.005, so each velocity grows by 0.5%.
                double factor = fraction * c * dt;
                if (factor <= 0D) return;

                PhysicsPipeline pipeline = physics.getPipeline();
                Vector3d v = pipeline.getLinearVelocity(sub, new Vector3d());
                Vector3d w = pipeline.getAngularVelocity(sub, new Vector3d());

                // Copies are scaled so the fetched velocities stay unchanged.
                Vector3d dv = new Vector3d(v).mul(factor);
                Vector3d dw = new Vector3d(w).mul(factor);
                // Skips the pipeline call when both changes are negligible, below 1e-11 in
                // magnitude.
                if (dv.lengthSquared() < 1.0e-22D && dw.lengthSquared() < 1.0e-22D) return;

                pipeline.addLinearAndAngularVelocity(sub, dv, dw);
        }
}

/*
 * Cancellable event carrying a projectile and the hit result of its impact, both fixed at
 * construction and returned unchanged.
 */
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ProjectileImpactEvent extends Event implements ICancellableEvent {
    private final Projectile projectile;
    private final HitResult ray;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        this.projectile = projectile;
        this.ray = ray;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    /**
     * Returns the HitResult given to the constructor, under the ray-trace name.
     */
    public HitResult getRayTraceResult() {
        return ray;
    }
}

/*
 * Cancellable event for a projectile hitting something, holding the projectile and the hit result.
 */
package dev.samp.sampcoasters.wiring.events;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileHit extends GameMoment implements Stoppable {
    private final Projectile projectile;
    private final HitResult ray;

    public ProjectileHit(Projectile p, HitResult ray) { this.projectile = p; this.ray = ray; }

    public Projectile getProjectile() { return projectile; }
    public HitResult getRayTraceResult() { return ray; }
}

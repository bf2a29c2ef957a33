// Stand-in for Minecraft's Projectile: a thrown or shot entity with an owner that flies each tick and hits blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    /** Who threw or shot it, if anyone. */
    protected Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }

    /** Sends it along the pitch and yaw at the speed (blocks a tick). */
    public void shootFromRotation(float xRot, float yRot, float speed) {
        setDeltaMovement(calculateViewVector(xRot, yRot).scale(speed));
    }

    /** One tick of flight: the first block on the way this tick is hit; else it moves on, slowed and pulled down. */
    @Override
    public void tick() {
        super.tick();
        Vec3 from = position(), to = from.add(getDeltaMovement());
        BlockHitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            setPos(hit.getLocation());
            onHit(hit);
            return;
        }
        setPos(to);
        setDeltaMovement(getDeltaMovement().scale(0.99).subtract(0, 0.03, 0));
        if (getY() < level().getMinY() - 64) discard();
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof BlockHitResult block) onHitBlock(block);
    }

    protected void onHitBlock(BlockHitResult hit) {
    }
}

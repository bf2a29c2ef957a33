// Stand-in for Minecraft's Arrow: a shot arrow that flies each tick (drag and gravity), strikes the first block or
// entity on its way through the projectile's hit methods, and sticks where it hit a block.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Arrow extends Projectile {
    /** Ticks an arrow stays stuck in a block before it is gone. */
    private static final int LIFE_IN_GROUND = 1200;
    private boolean inGround;
    private int life;

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow at the shooter's eyes, shot by it. */
    public Arrow(Level level, LivingEntity shooter) {
        this(EntityType.ARROW, level);
        setOwner(shooter);
        setPos(shooter.getEyePosition());
    }

    public boolean isInGround() { return inGround; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            if (++life >= LIFE_IN_GROUND) discard();
            return;
        }
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Entities are looked for up to the block hit (a hit given elsewhere than on the path, as a block of a moving
        // pod's is, leaves the whole path).
        Vec3 end = hit.getType() != HitResult.Type.MISS && from.distanceToSqr(hit.getLocation()) <= from.distanceToSqr(to) ? hit.getLocation() : to;
        EntityHitResult struck = findHitEntity(from, end);
        if (struck != null) hit = struck;
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved() || inGround) return;
        setPos(to);
        Vec3 v = getDeltaMovement().scale(0.99);
        setDeltaMovement(v.x, v.y - 0.05, v.z);
    }

    /** The nearest entity it may strike whose box (grown by 0.3) the segment passes through. */
    private EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        EntityHitResult best = null;
        double bestSq = Double.MAX_VALUE;
        for (Entity e : level().getEntitiesOfClass(Entity.class, getBoundingBox().minmax(getBoundingBox().move(to.x - from.x, to.y - from.y, to.z - from.z)).inflate(1))) {
            if (!canHitEntity(e)) continue;
            Vec3 at = e.getBoundingBox().inflate(0.3).clip(from, to).orElse(null);
            if (at != null && from.distanceToSqr(at) < bestSq) {
                bestSq = from.distanceToSqr(at);
                best = new EntityHitResult(e, at);
            }
        }
        return best;
    }

    /** An entity struck takes the arrow (no damage is modelled), which is then gone. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        discard();
    }

    /** It sticks in the block at the point it hit. */
    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        if (isRemoved()) return;
        setPos(hit.getLocation());
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }
}

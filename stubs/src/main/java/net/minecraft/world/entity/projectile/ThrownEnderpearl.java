// Stand-in for Minecraft's thrown ender pearl: flies each tick (drag and gravity) and, at the first block on its way,
// teleports its thrower there (leaving any seat).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownEnderpearl extends Projectile {
    public static final EntityType<ThrownEnderpearl> TYPE = new EntityType<>("ender_pearl", 0.25f, 0.25f, 0);

    public ThrownEnderpearl(Level level, LivingEntity thrower) {
        super(TYPE, level);
        setOwner(thrower);
        setPos(thrower.getEyePosition().subtract(0, 0.1, 0));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position(), to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            setPos(hit.getLocation());
            onHit(hit);
            return;
        }
        setPos(to);
        setDeltaMovement(getDeltaMovement().scale(0.99).subtract(0, 0.03, 0));
        if (getY() < level().getMinY() - 64) discard();
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (isRemoved()) return;
        // Unlike Minecraft's pearl, the thrower lands here without the fall damage a player takes
        // there, and no endermite can spawn.
        if (!level().isClientSide() && owner != null && owner.isAlive()) owner.teleportTo(getX(), getY(), getZ());
        discard();
    }
}

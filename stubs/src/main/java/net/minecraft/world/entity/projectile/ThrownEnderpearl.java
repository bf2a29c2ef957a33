// Stand-in for Minecraft's thrown ender pearl: where it lands, its thrower is teleported (leaving any seat).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends Projectile {
    public static final EntityType<ThrownEnderpearl> TYPE = new EntityType<>("ender_pearl", 0.25f, 0.25f, 0);

    public ThrownEnderpearl(Level level, LivingEntity thrower) {
        super(TYPE, level);
        owner = thrower;
        setPos(thrower.getEyePosition().subtract(0, 0.1, 0));
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (isRemoved()) return;
        if (!level().isClientSide() && owner != null && owner.isAlive()) owner.teleportTo(getX(), getY(), getZ());
        discard();
    }
}

// Stand-in for Minecraft's Projectile: a thrown or shot entity with an owner that hits blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public abstract class Projectile extends Entity {
    /** Who shot it; nothing in the stand-in shoots, so none. */
    protected Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }

    protected void onHitBlock(BlockHitResult hit) {
    }
}

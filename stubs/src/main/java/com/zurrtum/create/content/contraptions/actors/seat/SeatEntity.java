// Stand-in for Create's SeatEntity: the invisible entity a seated entity rides; it goes away when empty.
package com.zurrtum.create.content.contraptions.actors.seat;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SeatEntity extends Entity {
    public static final EntityType<SeatEntity> TYPE = new EntityType<>("create:seat", 0.25f, 0.35f, 0);
    /** Extra height for riders of particular types; the stand-in registers none. */
    private static final Map<EntityType<?>, Double> CUSTOM_SEAT_OFFSETS = Map.of();

    public SeatEntity(Level level, BlockPos pos) {
        super(TYPE, level);
        setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }

    public static double getCustomEntitySeatOffset(Entity entity) {
        return CUSTOM_SEAT_OFFSETS.getOrDefault(entity.getType(), 0d);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && !isVehicle())
            discard();
    }
}

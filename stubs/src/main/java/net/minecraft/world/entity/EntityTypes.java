// Stand-in for Minecraft's EntityTypes: the newer home of the entity type constants.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<Player> PLAYER = EntityType.PLAYER;

    private EntityTypes() {
    }
}

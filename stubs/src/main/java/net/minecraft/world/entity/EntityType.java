// Stand-in for Minecraft's EntityType: an entity kind with its box size and eye height.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;

/**
 * Only three types exist here, each just a name, box size and eye height; Minecraft's types also
 * carry a factory and category.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6f, 1.8f, 1.62f);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25f, 0.25f, 0.2125f);
    public static final EntityType<Arrow> ARROW = new EntityType<>("arrow", 0.5f, 0.5f, 0.13f);

    private final String name;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public EntityType(String name, float width, float height, float eyeHeight) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public float width() { return width; }
    public float height() { return height; }
    public float eyeHeight() { return eyeHeight; }

    @Override
    public String toString() { return name; }
}

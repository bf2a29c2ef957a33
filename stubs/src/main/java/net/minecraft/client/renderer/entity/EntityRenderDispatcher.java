// Stand-in for Minecraft's EntityRenderDispatcher: gives each entity its renderer (the game's own renderers are not
// here and the mods register none, so every entity gets one plain renderer) and makes its render state for a frame.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>() {
        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    };

    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        return plain;
    }

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }
}

// Stand-in for Minecraft's EntityRenderer: turns an entity into its render state for a frame.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        finalizeRenderState(entity, state);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        // Uses the current position, ignoring partialTick; Minecraft interpolates from the
        // previous tick's position.
        Vec3 at = entity.position();
        state.x = at.x;
        state.y = at.y;
        state.z = at.z;
    }

    protected void finalizeRenderState(T entity, S state) {
    }
}

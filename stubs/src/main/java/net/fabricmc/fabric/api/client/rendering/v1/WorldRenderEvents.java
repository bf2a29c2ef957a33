// Stand-in for Fabric API's WorldRenderEvents: points in the level render where mods draw into the frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    /** Once the camera is set up, before anything of the level is extracted or drawn. */
    public static final Event<Render> START = create();

    /** After the entities and block entities are submitted. */
    public static final Event<Render> AFTER_ENTITIES = create();

    /** Before the outline of the aimed-at block is drawn (fired whether or not a block is aimed at). */
    public static final Event<Render> BEFORE_BLOCK_OUTLINE = create();

    private static Event<Render> create() {
        return EventFactory.createArrayBacked(Render.class, listeners -> context -> { for (Render l : listeners) l.onRender(context); });
    }

    @FunctionalInterface
    public interface Render {
        void onRender(WorldRenderContext context);
    }
}

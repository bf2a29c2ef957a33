// Stand-in for Create's client main class: its client entrypoint, which hooks Create's (and its Flywheel's) client
// tick and render handlers into Fabric's events, and its client-side handlers.
package com.zurrtum.create.client;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.catnip.render.DefaultSuperRenderTypeBuffer;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.client.content.trains.track.TrackPlacementClient;
import com.zurrtum.create.client.flywheel.impl.visualization.VisualizationManagerImpl;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Create implements ClientModInitializer {
    public static final ValueSettingsHandler VALUE_SETTINGS_HANDLER = new ValueSettingsHandler();
    private static final DefaultSuperRenderTypeBuffer BUFFER = new DefaultSuperRenderTypeBuffer();

    /**
     * Each client tick: the track placement preview, the curve pick and the outliner; each frame: Flywheel's visuals,
     * the outlines after the entities and the selected curve's highlight with the block outline.
     */
    @Override
    public void onInitializeClient() {
        VisualizationManagerImpl.listen();
        ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            if (mc.level == null || mc.player == null)
                return;
            TrackPlacementClient.clientTick(mc);
            TrackBlockOutline.pickCurves(mc);
            Outliner.getInstance().tickOutlines();
        });
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            Outliner.getInstance().renderOutlines(Minecraft.getInstance(), context.matrices(), BUFFER, context.camera().position(),
                AnimationTickHolder.getPartialTicks());
            BUFFER.draw();
        });
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register(context -> TrackBlockOutline.drawCurveSelection(Minecraft.getInstance(),
            context.matrices(), context.consumers(), context.camera().position()));
    }

    /** Shows hints beside the crosshair for value settings. */
    public static class ValueSettingsHandler {
        /** The stand-in draws no HUD, so the tip is not shown. */
        public void showHoverTip(Minecraft mc, List<? extends Component> tip) {
        }
    }
}

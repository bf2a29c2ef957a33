// Stand-in for Create's client main class: its client entrypoint, which hooks Create's (and its Flywheel's) client
// tick, use and render handlers into Fabric's events, and its client-side handlers.
package com.zurrtum.create.client;

import com.zurrtum.create.client.catnip.animation.AnimationTickHolder;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.catnip.render.DefaultSuperRenderTypeBuffer;
import com.zurrtum.create.client.content.redstone.displayLink.DisplayLinkScreen;
import com.zurrtum.create.client.content.trains.track.TrackBlockOutline;
import com.zurrtum.create.client.content.trains.track.TrackPlacementClient;
import com.zurrtum.create.client.flywheel.impl.visualization.VisualizationManagerImpl;
import com.zurrtum.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

public class Create implements ClientModInitializer {
    public static final ValueSettingsHandler VALUE_SETTINGS_HANDLER = new ValueSettingsHandler();
    private static final DefaultSuperRenderTypeBuffer BUFFER = new DefaultSuperRenderTypeBuffer();

    /**
     * Each client tick: the track placement preview, the curve pick and the outliner; each frame: Flywheel's visuals,
     * the outlines after the entities and the selected curve's highlight with the block outline. A right click on a
     * placed Display Link opens its screen (the stand-in client runs no block's own use, so it is done from the event).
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
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!level.isClientSide() || hand != InteractionHand.MAIN_HAND
                || !(level.getBlockEntity(hit.getBlockPos()) instanceof DisplayLinkBlockEntity link))
                return InteractionResult.PASS;
            Minecraft.getInstance().gui.setScreen(new DisplayLinkScreen(link));
            return InteractionResult.SUCCESS;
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

// Stand-in for Create's CreateSceneBuilder: a scene builder with Create's additions, passing calls to the given builder.
package com.zurrtum.create.client.foundation.ponder;

import com.zurrtum.create.client.ponder.api.scene.SceneBuilder;
import com.zurrtum.create.client.ponder.foundation.PonderScene;
import com.zurrtum.create.client.ponder.foundation.instruction.PonderInstruction;

import java.util.function.Consumer;

/**
 * Only passes each call on; Create's builder also adds its own instruction groups, such as its
 * world and special instructions, which this stub lacks.
 */
public class CreateSceneBuilder implements SceneBuilder {
    private final SceneBuilder builder;

    public CreateSceneBuilder(SceneBuilder builder) {
        this.builder = builder;
    }

    @Override public PonderScene getScene() { return builder.getScene(); }
    @Override public void title(String sceneId, String title) { builder.title(sceneId, title); }
    @Override public void configureBasePlate(int xOffset, int zOffset, int size) { builder.configureBasePlate(xOffset, zOffset, size); }
    @Override public void showBasePlate() { builder.showBasePlate(); }
    @Override public void idle(int ticks) { builder.idle(ticks); }
    @Override public void scaleSceneView(float factor) { builder.scaleSceneView(factor); }
    @Override public void setSceneOffsetY(float yOffset) { builder.setSceneOffsetY(yOffset); }
    @Override public void addInstruction(PonderInstruction instruction) { builder.addInstruction(instruction); }
    @Override public void addInstruction(Consumer<PonderScene> callback) { builder.addInstruction(callback); }
    @Override public OverlayInstructions overlay() { return builder.overlay(); }
    @Override public WorldInstructions world() { return builder.world(); }
    @Override public EffectInstructions effects() { return builder.effects(); }
}

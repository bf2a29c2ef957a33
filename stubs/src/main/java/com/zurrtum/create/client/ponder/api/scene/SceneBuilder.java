// Stand-in for Ponder's SceneBuilder: the calls a storyboard makes to build a scene's instructions.
package com.zurrtum.create.client.ponder.api.scene;

import com.zurrtum.create.catnip.math.Pointing;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.api.element.WorldSectionElement;
import com.zurrtum.create.client.ponder.foundation.PonderScene;
import com.zurrtum.create.client.ponder.foundation.instruction.PonderInstruction;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface SceneBuilder {
    PonderScene getScene();

    void title(String sceneId, String title);

    void configureBasePlate(int xOffset, int zOffset, int basePlateSize);

    void showBasePlate();

    void idle(int ticks);

    void scaleSceneView(float factor);

    void setSceneOffsetY(float yOffset);

    void addInstruction(PonderInstruction instruction);

    void addInstruction(Consumer<PonderScene> callback);

    OverlayInstructions overlay();

    WorldInstructions world();

    EffectInstructions effects();

    interface OverlayInstructions {
        TextElementBuilder showText(int duration);

        InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration);
    }

    interface TextElementBuilder {
        TextElementBuilder attachKeyFrame();

        TextElementBuilder independent(int y);

        TextElementBuilder text(String defaultText);

        TextElementBuilder placeNearTarget();

        TextElementBuilder pointAt(Vec3 vec);
    }

    interface InputElementBuilder {
        InputElementBuilder withItem(ItemStack stack);

        InputElementBuilder rightClick();

        InputElementBuilder whileSneaking();
    }

    /**
     * Ponder's world instructions offer many more operations than the few declared in this stub.
     */
    interface WorldInstructions {
        ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection);

        ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection);

        void hideIndependentSection(ElementLink<WorldSectionElement> link, Direction fadeOutDirection);

        void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration);

        void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation, double zRotation, int duration);

        void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor);

        void setBlock(BlockPos pos, BlockState state, boolean spawnParticles);

        void setBlocks(Selection selection, BlockState state, boolean spawnParticles);

        void modifyBlock(BlockPos pos, UnaryOperator<BlockState> modifier, boolean spawnParticles);
    }

    interface EffectInstructions {
        void indicateSuccess(BlockPos pos);
    }
}

// Stand-in for Ponder's PonderSceneBuilder: what a storyboard's calls add to its scene: settings at once, and the
// instructions the scene plays (idles block; texts, hints and fades run beside them; world edits run once).
package com.zurrtum.create.client.ponder.foundation;

import com.zurrtum.create.catnip.math.Pointing;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.api.element.WorldSectionElement;
import com.zurrtum.create.client.ponder.api.scene.SceneBuilder;
import com.zurrtum.create.client.ponder.api.scene.Selection;
import com.zurrtum.create.client.ponder.foundation.element.WorldSectionElementImpl;
import com.zurrtum.create.client.ponder.foundation.instruction.FadeIntoSceneInstruction;
import com.zurrtum.create.client.ponder.foundation.instruction.FadeOutOfSceneInstruction;
import com.zurrtum.create.client.ponder.foundation.instruction.PonderInstruction;
import com.zurrtum.create.client.ponder.foundation.instruction.TickingInstruction;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PonderSceneBuilder implements SceneBuilder {
    /** Ticks a section takes to fade in or out. */
    private static final int FADE_TICKS = 15;
    private final PonderScene scene;

    public PonderSceneBuilder(PonderScene scene) {
        this.scene = scene;
    }

    @Override public PonderScene getScene() { return scene; }
    @Override public void title(String sceneId, String title) { scene.setTitle(sceneId, title); }
    @Override public void configureBasePlate(int xOffset, int zOffset, int size) { scene.configureBasePlate(xOffset, zOffset, size); }
    @Override public void scaleSceneView(float factor) { scene.scaleSceneView(factor); }
    @Override public void setSceneOffsetY(float yOffset) { scene.setSceneOffsetY(yOffset); }

    /** The base plate (the bottom layer under the scene) fades in from below. */
    @Override
    public void showBasePlate() {
        int x0 = scene.getBasePlateOffsetX(), z0 = scene.getBasePlateOffsetZ(), size = scene.getBasePlateSize();
        Selection plate = p -> p.getY() == 0 && p.getX() >= x0 && p.getX() < x0 + size && p.getZ() >= z0 && p.getZ() < z0 + size;
        scene.addToSchedule(new ShowSection(FADE_TICKS, Direction.UP, new WorldSectionElementImpl(plate)));
    }

    @Override
    public void idle(int ticks) {
        scene.addToSchedule(new TickingInstruction(true, ticks) { });
    }

    @Override
    public void addInstruction(PonderInstruction instruction) {
        scene.addToSchedule(instruction);
    }

    @Override
    public void addInstruction(Consumer<PonderScene> callback) {
        scene.addToSchedule(new Once(callback));
    }

    @Override
    public OverlayInstructions overlay() {
        return new OverlayInstructions() {
            @Override
            public TextElementBuilder showText(int duration) {
                scene.addToSchedule(new TickingInstruction(false, duration) { });
                // Every call on this builder is ignored, so no text window appears; Ponder's
                // builder sets the window's text, position and key frame, and the text is shown
                // for the duration.
                return new TextElementBuilder() {
                    @Override public TextElementBuilder attachKeyFrame() { return this; }
                    @Override public TextElementBuilder independent(int y) { return this; }
                    @Override public TextElementBuilder text(String defaultText) { return this; }
                    @Override public TextElementBuilder placeNearTarget() { return this; }
                    @Override public TextElementBuilder pointAt(Vec3 vec) { return this; }
                };
            }

            @Override
            public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) {
                scene.addToSchedule(new TickingInstruction(false, duration) { });
                // Every call on this builder is ignored and nothing is drawn; Ponder shows an
                // input hint with the item and the click or sneak marks for the duration.
                return new InputElementBuilder() {
                    @Override public InputElementBuilder withItem(ItemStack stack) { return this; }
                    @Override public InputElementBuilder rightClick() { return this; }
                    @Override public InputElementBuilder whileSneaking() { return this; }
                };
            }
        };
    }

    @Override
    public WorldInstructions world() {
        return new WorldInstructions() {
            @Override
            public ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeInDirection) {
                return show(selection, fadeInDirection, FADE_TICKS);
            }

            @Override
            public ElementLink<WorldSectionElement> showIndependentSectionImmediately(Selection selection) {
                return show(selection, Direction.DOWN, 0);
            }

            @Override
            public void hideIndependentSection(ElementLink<WorldSectionElement> link, Direction fadeOutDirection) {
                scene.addToSchedule(new FadeOutOfSceneInstruction<>(FADE_TICKS, fadeOutDirection, link));
            }

            @Override
            public void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration) {
                animate(link, duration, (e, part) -> e.setAnimatedOffset(e.getOffset().add(offset.scale(part))));
            }

            @Override
            public void rotateSection(ElementLink<WorldSectionElement> link, double xRotation, double yRotation, double zRotation, int duration) {
                Vec3 turn = new Vec3(xRotation, yRotation, zRotation);
                animate(link, duration, (e, part) -> e.setAnimatedRotation(e.getRotation().add(turn.scale(part))));
            }

            @Override
            public void configureCenterOfRotation(ElementLink<WorldSectionElement> link, Vec3 anchor) {
                addInstruction(s -> s.runWith(link, e -> ((WorldSectionElementImpl) e).setCenterOfRotation(anchor)));
            }

            // The spawnParticles flag is ignored here; Ponder shows block-breaking particles when
            // it is true.
            @Override
            public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
                addInstruction(s -> s.getLevel().setBlock(pos, state, Block.UPDATE_ALL));
            }

            /** Every cell of the scene's space (the base plate's columns, as high as it is wide) in the selection. */
            @Override
            public void setBlocks(Selection selection, BlockState state, boolean spawnParticles) {
                // Positions outside that space are never set, unlike in Ponder, which sets every
                // position of the selection; for example, a 5-wide plate at offset 0, 0 covers x
                // and z from 0 to 4 and y from 0 to 5. The spawnParticles flag is ignored here.
                addInstruction(s -> {
                    int x0 = s.getBasePlateOffsetX(), z0 = s.getBasePlateOffsetZ(), size = s.getBasePlateSize();
                    for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(x0, 0, z0), new BlockPos(x0 + size - 1, size, z0 + size - 1))) {
                        if (selection.test(pos)) s.getLevel().setBlock(pos.immutable(), state, Block.UPDATE_ALL);
                    }
                });
            }

            // The spawnParticles flag is ignored here, while Ponder shows particles for the
            // changed block when it is true.
            @Override
            public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> modifier, boolean spawnParticles) {
                addInstruction(s -> s.getLevel().setBlock(pos, modifier.apply(s.getLevel().getBlockState(pos)), Block.UPDATE_ALL));
            }
        };
    }

    @Override
    public EffectInstructions effects() {
        // The success particles are only drawn.
        return pos -> addInstruction(s -> { });
    }

    private ElementLink<WorldSectionElement> show(Selection selection, Direction fadeInDirection, int ticks) {
        ShowSection instruction = new ShowSection(ticks, fadeInDirection, new WorldSectionElementImpl(selection));
        scene.addToSchedule(instruction);
        return instruction.createLink(scene);
    }

    /** Over the ticks (at once for none), the change is made to the linked section in equal parts. */
    private void animate(ElementLink<WorldSectionElement> link, int ticks, BiConsumer<WorldSectionElementImpl, Double> change) {
        scene.addToSchedule(new TickingInstruction(false, ticks) {
            @Override
            public void tick(PonderScene s) {
                super.tick(s);
                s.runWith(link, e -> change.accept((WorldSectionElementImpl) e, 1.0 / Math.max(1, totalTicks)));
            }
        });
    }

    private static final class ShowSection extends FadeIntoSceneInstruction<WorldSectionElement> {
        ShowSection(int fadeInTicks, Direction fadeInFrom, WorldSectionElement element) {
            super(fadeInTicks, fadeInFrom, element);
        }

        @Override
        protected Class<WorldSectionElement> getElementClass() {
            return WorldSectionElement.class;
        }
    }

    /** Runs its callback on its first tick, and is then complete. */
    private static final class Once extends PonderInstruction {
        private final Consumer<PonderScene> callback;
        private boolean done;

        Once(Consumer<PonderScene> callback) {
            this.callback = callback;
        }

        @Override
        public boolean isComplete() {
            return done;
        }

        @Override
        public void tick(PonderScene scene) {
            callback.accept(scene);
            done = true;
        }
    }
}

// Stand-in for Ponder's PonderScene: a scene's id, world, outliner and linked elements, and its instructions, played a
// tick at a time (a blocking instruction holds back the ones after it until it is complete).
package com.zurrtum.create.client.ponder.foundation;

import com.zurrtum.create.catnip.data.Pair;
import com.zurrtum.create.client.catnip.outliner.Outliner;
import com.zurrtum.create.client.ponder.api.element.ElementLink;
import com.zurrtum.create.client.ponder.api.level.PonderLevel;
import com.zurrtum.create.client.ponder.foundation.instruction.PonderInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PonderScene {
    private final PonderLevel level;
    private final String namespace;
    private final Outliner outliner = new Outliner();
    private final Map<UUID, Object> linked = new HashMap<>();
    private final List<PonderInstruction> schedule = new ArrayList<>();
    private final List<PonderInstruction> active = new ArrayList<>();
    private Identifier id;
    private String title = "";
    private int basePlateOffsetX, basePlateOffsetZ, basePlateSize;
    private float scale = 1, yOffset;
    private int instructionsRun;

    public PonderScene(PonderLevel level) {
        this(level, "ponder");
    }

    /** A scene of the mod with that namespace, whose id its storyboard's title gives. */
    public PonderScene(PonderLevel level, String namespace) {
        this.level = level;
        this.namespace = namespace;
    }

    public Identifier getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String sceneId, String title) {
        this.id = Identifier.fromNamespaceAndPath(namespace, sceneId);
        this.title = title;
    }

    public void configureBasePlate(int xOffset, int zOffset, int size) {
        basePlateOffsetX = xOffset;
        basePlateOffsetZ = zOffset;
        basePlateSize = size;
    }

    public int getBasePlateOffsetX() {
        return basePlateOffsetX;
    }

    public int getBasePlateOffsetZ() {
        return basePlateOffsetZ;
    }

    public int getBasePlateSize() {
        return basePlateSize;
    }

    public void scaleSceneView(float factor) {
        scale = factor;
    }

    public void setSceneOffsetY(float yOffset) {
        this.yOffset = yOffset;
    }

    public void addToSchedule(PonderInstruction instruction) {
        schedule.add(instruction);
    }

    /** Starts the scene over: its world restored and all its instructions waiting to run. */
    public void begin() {
        level.restore();
        linked.clear();
        active.clear();
        active.addAll(schedule);
        instructionsRun = 0;
    }

    /** One tick: each active instruction in order, up to the first blocking one; finished ones are done with. */
    public void tick() {
        for (Iterator<PonderInstruction> it = active.iterator(); it.hasNext(); ) {
            PonderInstruction instruction = it.next();
            instruction.tick(this);
            if (instruction.isComplete()) {
                it.remove();
                instructionsRun++;
            }
            if (instruction.isBlocking())
                break;
        }
    }

    public boolean isFinished() {
        return active.isEmpty();
    }

    /** How many of its instructions have run to their end since it began. */
    public int getInstructionsRun() {
        return instructionsRun;
    }

    public PonderLevel getLevel() {
        return level;
    }

    public Outliner getOutliner() {
        return outliner;
    }

    public void linkElement(Object element, ElementLink<?> link) {
        linked.put(link.getId(), element);
    }

    /** Runs {@code action} on the linked element, if it is in the scene. */
    public <T> void runWith(ElementLink<T> link, Consumer<T> action) {
        Object element = linked.get(link.getId());
        if (element != null)
            action.accept(link.cast(element));
    }

    /** The first non-air block along the ray, in steps of 1/16 block, as its item and position; empty and null if none. */
    public Pair<ItemStack, BlockPos> rayTraceScene(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        int steps = Math.max(1, (int) Math.ceil(d.length() * 16));
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.add(d.scale(i / (double) steps)));
            BlockState state = level.getBlockState(pos);
            if (!state.isAir())
                return Pair.of(new ItemStack(state.getBlock().asItem()), pos);
        }
        return Pair.of(ItemStack.EMPTY, null);
    }
}

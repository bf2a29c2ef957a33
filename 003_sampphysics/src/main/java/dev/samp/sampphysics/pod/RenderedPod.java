/*
 * A client-side pod whose pose comes from a PoseReplay fed with server reports (arrive,
 * takeReport, splitFrom), not from physics. Each tick calls rememberPose, advances the replay to
 * the grid clock's replay tick, copies the shown pose into pose(), then rebuilds the swept box,
 * the sky shade and the render data. Rendering asks renderedPose for a partial tick; blend
 * interpolates from lastPose to pose, adds an optional bank roll, and caches the result until the
 * partial tick changes or the next tick clears the cache. The swept box, returned as enclosingBox,
 * is what SkyShade measures.
 */
package dev.samp.sampphysics.pod;

import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.client.PoseReplay;
import dev.samp.sampphysics.client.ServerClock;
import dev.samp.sampphysics.geometry.BlockBounds;
import dev.samp.sampphysics.geometry.Bounds;
import dev.samp.sampphysics.geometry.Pose;
import dev.samp.sampphysics.grid.PodGrid;
import dev.samp.sampphysics.render.PodRenderData;
import dev.samp.sampphysics.zone.ClientZone;
import dev.samp.sampphysics.zone.Zone;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A pod as the client holds it. It does no physics: it replays the poses reported by the server
 * and blends between ticks for rendering.
 */
public class RenderedPod extends Pod implements ClientPod {
    /**
     * Holds the server-reported poses by tick and supplies the pose shown for each client tick.
     */
    private final PoseReplay replay;
    /**
     * Reused output of blend: every renderedPose call returns this same object, so its contents
     * change under holders whenever a new partial tick is blended.
     */
    private final Pose rendered = new Pose();
    /**
     * Covers the previous and the current placement box, so it spans the pod's movement across one
     * tick.
     */
    private final Bounds swept = new Bounds();
    private final SkyShade shade = new SkyShade(this);
    private final PodRenderData renderData = new PodRenderData(this);
    /**
     * -1 marks that no blend has been cached since the last tick; renderedPose blends again
     * whenever the requested partial tick differs from this value.
     */
    private float renderedAt = -1;
    /**
     * Set only by complete() and never cleared here.
     */
    private boolean complete;

    public RenderedPod(final Level level, final UUID id, final int x, final int z, final Pose pose) {
        super(level, id, x, z, pose);
        // The replay starts from the spawn pose, so it has something to show before the first
        // server report.
        this.replay = new PoseReplay(pose);
    }

    /** Applies the initial state sent by the server: poses, block bounds and name. */
    public void arrive(final ServerClock clock, final int tick, final Pose before, final Pose after, final BlockBounds bounds, @Nullable final String name) {
        // Recording before at tick - 1 and after at tick gives the replay two samples that span
        // exactly one tick.
        replay.report(tick - 1, before);
        replay.report(tick, after);
        // catchUp runs before seed, so pose and lastPose are read from those two reports at the
        // clock's shown times, but only if the clock is running.
        catchUp(clock);
        replay.seed(after, before);
        // refreshBounds follows setBounds, so it runs with the server's block bounds already in
        // place.
        this.zone().setBounds(bounds);
        refreshBounds();
        catchUpLastBounds();
        // A newly arrived pod has no earlier box, so the swept box starts as just the current one.
        swept.set(placement().box());
        // A null name keeps whatever name the pod already has.
        if (name != null) rename(name);
    }

    public void complete() { this.complete = true; }

    @Override public Bounds enclosingBox() { return swept; }

    @Override public ClientLevel getLevel() { return (ClientLevel) super.getLevel(); }
    public boolean isComplete() { return complete; }
    public PodRenderData renderData() { return renderData; }

    @Override public Pose renderedPose() {
        return renderedPose(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true));
    }

    @Override public Pose renderedPose(final float diff) {
        // Exact float match: two calls in one frame with, say, 0.25 blend only once and share the
        // cached pose.
        if (renderedAt != diff) {
            renderedAt = diff;
            blend(diff);
        }
        return rendered;
    }

    public void rerender() {
        // The check matters only if this runs during Pod's constructor, before this class's field
        // initializers have assigned renderData.
        if (renderData != null) renderData.changed();
    }

    public SkyShade shade() { return shade; }

    /** Takes over the parent's replay history, offset by this pod's pose within the parent. */
    public void splitFrom(final ServerClock clock, final RenderedPod parent, final Pose atOf) {
        this.replay.adopt(parent.replay, atOf);
        // Re-reading pose and lastPose right away makes the split pod show the adopted history
        // without waiting for the next tick.
        catchUp(clock);
    }

    public void stopFromServer() { replay.stop(); }

    public void takeReport(final int tick, final Pose pose) { replay.report(tick, pose); }

    @Override public void tick() {
        // rememberPose is called before pose() is overwritten from the replay, so the pose blend
        // starts from is last tick's.
        rememberPose();
        super.tick();
        // Clears the cache so the next renderedPose blends between the new pair of poses, even if
        // the partial tick is unchanged.
        renderedAt = -1;
        replay.advance(PodGrid.forLevel(getLevel()).clock().replayTick());
        pose().set(replay.shown());
        refreshBounds();
        final Bounds before = placement().boxBefore();
        // A boxBefore with minX and maxX both zero is treated as having no previous box (as on the
        // first tick), so only the current box is used.
        if (before.minX == 0 && before.maxX == 0) {
            swept.set(placement().box());
        } else {
            // Otherwise the previous box is widened by the current one, covering everything the
            // pod passed through this tick.
            swept.set(before).include(placement().box());
        }
        // The shade is re-read after the swept box is rebuilt, since look() measures from
        // enclosingBox.
        shade.update();
        renderData.tick();
    }

    @Override public String toString() { return "ClientPod" + super.toString(); }

    /**
     * The cast holds because makeZone below always creates a ClientZone.
     */
    @Override public ClientZone zone() { return (ClientZone) super.zone(); }

    @Override protected Zone makeZone(final PodGrid grid, final int x, final int z) {
        return new ClientZone(grid, x, z, grid.getZoneBits(), this);
    }

    /**
     * Moves from lastPose toward pose by diff: at diff 0.5 position and pivot sit halfway and
     * rotation is slerped halfway.
     */
    private void blend(final float diff) {
        final Pose result = rendered.set(lastPose());
        final Pose to = this.pose();
        result.position().lerp(to.position(), diff);
        result.rotation().slerp(to.rotation(), diff);
        result.pivot().lerp(to.pivot(), diff);

        // Roll about the local Z axis, shifting the pose so the point on top of the middle block
        // stays where it was.
        final float bank = EngineHooks.renderBank.apply(this.id());
        // A zero bank or a missing zone leaves the plain blend as it is.
        if (bank == 0 || this.zone() == null) return;
        final BlockPos middle = this.zone().middleBlock();
        // The top centre of the middle block, in the pod's own coordinates.
        final Vector3d top = new Vector3d(middle.getX() + 0.5, middle.getY() + 1, middle.getZ() + 0.5);
        // toWorld writes into its argument, so a copy of top is passed each time and top stays
        // unchanged for the second mapping.
        final Vector3d before = result.toWorld(new Vector3d(top));
        result.rotation().rotateZ(bank);
        final Vector3d after = result.toWorld(new Vector3d(top));
        // Adding before minus after moves the pose so the banked rotation maps that top point back
        // to the same world position.
        result.position().add(before.sub(after));
    }

    /** Sets the current and last pose from the replay at the clock's shown times, if the clock runs. */
    private void catchUp(final ServerClock clock) {
        // With the clock stopped, pose and lastPose keep their current values.
        if (!clock.running()) return;
        replay.poseAt(clock.shownNow(), this.pose());
        replay.poseAt(clock.shownBefore(), this.lastPose());
    }

}

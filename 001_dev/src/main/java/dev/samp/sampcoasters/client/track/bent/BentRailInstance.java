/*
 * Holds the per-instance data for one bent rail segment, which a caller fills through chained
 * setters that each return this. setSegment copies six double-precision vectors into float fields
 * that are reused in place. setModelAnchorY sets the vertical anchor on its own. setZeroTransform
 * clears all seven values back to zero.
 */
package dev.samp.sampcoasters.client.track.bent;

import com.zurrtum.create.client.flywheel.api.instance.InstanceHandle;
import com.zurrtum.create.client.flywheel.api.instance.InstanceType;
import com.zurrtum.create.client.flywheel.lib.instance.ColoredLitOverlayInstance;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Instance data for one bent rail segment: the spine point, tangent and lateral axis at both ends
 * of the segment, plus the vertical anchor of the model.
 */
public class BentRailInstance extends ColoredLitOverlayInstance {

    /**
     * The vectors are final and allocated once, so the setters overwrite their components and
     * never replace the objects; each prev field pairs with the curr field of the same kind at the
     * segment's other end.
     */
    public final Vector3f prevSpine = new Vector3f();
    public final Vector3f currSpine = new Vector3f();
    public final Vector3f prevTangent = new Vector3f();
    public final Vector3f currTangent = new Vector3f();
    public final Vector3f prevLateral = new Vector3f();
    public final Vector3f currLateral = new Vector3f();
    public float modelAnchorY = 0f;

    public BentRailInstance(InstanceType<? extends BentRailInstance> type, InstanceHandle handle) {
        // The cast to the raw InstanceType lets the wildcard-typed argument go to the superclass
        // constructor unchecked.
        super((InstanceType) type, handle);
    }

    public BentRailInstance setSegment(
        Vec3 prevSpine, Vec3 currSpine,
        Vec3 prevTangent, Vec3 currTangent,
        Vec3 prevLateral, Vec3 currLateral
    ) {
        // Each double component is narrowed to float. Near x = 30000 a float can only step by
        // about 0.002, so fine offsets at large world coordinates are rounded.
        this.prevSpine.set((float) prevSpine.x, (float) prevSpine.y, (float) prevSpine.z);
        this.currSpine.set((float) currSpine.x, (float) currSpine.y, (float) currSpine.z);
        this.prevTangent.set((float) prevTangent.x, (float) prevTangent.y, (float) prevTangent.z);
        this.currTangent.set((float) currTangent.x, (float) currTangent.y, (float) currTangent.z);
        this.prevLateral.set((float) prevLateral.x, (float) prevLateral.y, (float) prevLateral.z);
        this.currLateral.set((float) currLateral.x, (float) currLateral.y, (float) currLateral.z);

        return this;
    }

    public BentRailInstance setModelAnchorY(float anchorY) {
        modelAnchorY = anchorY;
        return this;
    }

    /**
     * All six vectors and the anchor go back to zero, which leaves no data from an earlier
     * segment.
     */
    public BentRailInstance setZeroTransform() {
        prevSpine.zero();
        currSpine.zero();
        prevTangent.zero();
        currTangent.zero();
        prevLateral.zero();
        currLateral.zero();
        modelAnchorY = 0f;

        return this;
    }
}

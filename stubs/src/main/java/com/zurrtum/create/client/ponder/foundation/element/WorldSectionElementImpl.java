// Stand-in for Ponder's WorldSectionElementImpl: a shown part of the scene's world, with its offset and rotation.
package com.zurrtum.create.client.ponder.foundation.element;

import com.zurrtum.create.client.ponder.api.element.WorldSectionElement;
import com.zurrtum.create.client.ponder.api.scene.Selection;

import net.minecraft.world.phys.Vec3;

public class WorldSectionElementImpl extends AnimatedSceneElementBase implements WorldSectionElement {
    private final Selection section;
    private Vec3 offset = Vec3.ZERO;
    private Vec3 rotation = Vec3.ZERO;
    private Vec3 centerOfRotation;

    public WorldSectionElementImpl(Selection section) {
        this.section = section;
    }

    public Selection getSection() { return section; }
    public Vec3 getOffset() { return offset; }
    public void setAnimatedOffset(Vec3 offset) { this.offset = offset; }
    public Vec3 getRotation() { return rotation; }
    public void setAnimatedRotation(Vec3 rotation) { this.rotation = rotation; }
    public Vec3 getCenterOfRotation() { return centerOfRotation; }
    public void setCenterOfRotation(Vec3 center) { centerOfRotation = center; }
}

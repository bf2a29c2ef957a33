// Stand-in for Ponder's WorldSectionElement: a shown part of the scene's world.
package com.zurrtum.create.client.ponder.api.element;

public interface WorldSectionElement extends AnimatedSceneElement {
}

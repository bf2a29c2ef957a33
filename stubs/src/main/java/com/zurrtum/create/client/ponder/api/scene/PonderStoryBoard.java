// Stand-in for Ponder's PonderStoryBoard: the code that builds one scene.
package com.zurrtum.create.client.ponder.api.scene;

@FunctionalInterface
public interface PonderStoryBoard {
    void program(SceneBuilder builder, SceneBuildingUtil util);
}

package dev.samp.sampphysics.render;

import java.util.ArrayList;
import java.util.List;

/**
 * One pod's mesh state: the watcher, the kept side lists with their replays, and the blocks
 * left to the game.
 */
final class PodMesh {

    final MeshWatch watch = new MeshWatch();
    final List<RenderedBlock> leftToGame = new ArrayList<>();
    final KeptSides solid;
    final KeptSides cutout;
    final MeshReplay solidReplay;
    final MeshReplay cutoutReplay;
    /** Set when the last build failed. */
    boolean failed;

    PodMesh() {
        solid = new KeptSides();
        cutout = new KeptSides();
        // The replays hold these lists for life, so clear() empties them and never replaces them.
        solidReplay = new MeshReplay(solid);
        cutoutReplay = new MeshReplay(cutout);
    }

    /**
     * Leaves the watcher and the failed flag alone. The replays keep drawing whatever the lists
     * hold next.
     */
    void clear() {
        leftToGame.clear();
        solid.clear();
        cutout.clear();
    }

    int sides() {
        return solid.sides() + cutout.sides();
    }
}

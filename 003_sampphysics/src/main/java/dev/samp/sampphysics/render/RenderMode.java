package dev.samp.sampphysics.render;

import java.util.Locale;

/**
 * How SampPhysics renders the pods in game.
 *
 * <ul>
 *   <li>{@link #GAME} hands every block of the pod to the game every frame.</li>
 *   <li>{@link #MESH} keeps the pod's visible sides and reuses them every
 *       frame.</li>
 * </ul>
 */
public enum RenderMode {
    GAME,
    MESH;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}

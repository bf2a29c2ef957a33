// Stand-in for Minecraft's TickRateManager: a level's tick rate and whether it ticks normally.
package net.minecraft.world;

public class TickRateManager {
    /** The stand-in has no /tick command, so the rate stays at the default 20 per second. */
    public float tickrate() { return 20f; }

    /** Never frozen or stepping, for the same reason. */
    public boolean runsNormally() { return true; }
}

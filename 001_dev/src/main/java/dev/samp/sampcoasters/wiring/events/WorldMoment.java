/*
 * Level events holding a level accessor. Load, Unload and Save add no state; their type alone
 * tells them apart.
 */
package dev.samp.sampcoasters.wiring.events;

import net.minecraft.world.level.LevelAccessor;

/** Fires when a level is loaded, unloaded or saved. */
public class WorldMoment extends GameMoment {
    private final LevelAccessor level;

    public WorldMoment(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() { return level; }

    public static class Load extends WorldMoment { public Load(LevelAccessor l) { super(l); } }
    public static class Unload extends WorldMoment { public Unload(LevelAccessor l) { super(l); } }
    public static class Save extends WorldMoment { public Save(LevelAccessor l) { super(l); } }
}

package dev.samp.sampphysics.physics.links;

import dev.samp.sampphysics.api.Link;
import dev.samp.sampphysics.physics.Joint;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A link that was handed out, with what all shapes share: liveness, contacts,
 * reading impulses, removal, keeping and the add-on data.
 */
public abstract class EngineLink implements Link {

    /** The recipe the joint is made from, so it can be made again. */
    final LinkRecipe recipe;
    /** The level, for the keep lists and the save file. */
    final LevelLinks level;
    /** Scratch for reading the joint. */
    final double[] numbers = new double[6];

    /** The joint, or null while there is none. */
    @Nullable
    Joint joint;
    /** Whether the link is kept in the world. */
    boolean kept;
    /** Whether the owner removed it; a removed link is never made again. */
    boolean removed;
    /** Failed remakes in a row, a number of ticks. */
    int failedRemakes;

    EngineLink(final LinkRecipe recipe, final LevelLinks level) {
        this.recipe = recipe;
        this.level = level;
    }

    @Override
    public void allowContacts(final boolean collide) {
        recipe.contacts = collide;
        final Joint now = live();
        if (now != null) now.contacts(collide);
    }

    @Override
    public CompoundTag data() {
        // Made on first use and stored in the recipe, so the same tag comes back each time and
        // changes to it outlive the joint.
        if (recipe.data == null) {
            recipe.data = new CompoundTag();
        }
        return recipe.data;
    }

    @Nullable
    @Override
    public UUID firstPod() {
        return recipe.pods[0];
    }

    @Override
    public boolean isAlive() {
        return joint != null && !joint.isGone();
    }

    @Override
    public boolean isKept() {
        return kept;
    }

    @Override
    public boolean isWaiting() {
        // Only a kept link can wait; an unkept link without a joint is simply dead.
        return kept && !isAlive();
    }

    @Override
    public void keep(final boolean on) {
        // This also throws for keep(false), so a removed link cannot be touched through keep at
        // all.
        if (removed) {
            throw new IllegalStateException("this link was removed, it cannot be kept");
        }
        // The level list changes only on a real change, so repeated calls do nothing.
        if (on != kept) {
            kept = on;
            if (on) {
                level.keep(this);
            } else {
                level.drop(this);
            }
        }
    }

    @Override
    public void readImpulses(final Vector3d pushInto, final Vector3d twistInto) {
        final Joint now = live();
        // With no live joint both vectors are zeroed rather than left stale. An unkept, gone link
        // throws in live() instead.
        if (now == null) {
            pushInto.zero();
            twistInto.zero();
            return;
        }
        // The six numbers are three of push, then three of twist.
        now.readImpulses(numbers);
        pushInto.set(numbers[0], numbers[1], numbers[2]);
        twistInto.set(numbers[3], numbers[4], numbers[5]);
    }

    @Override
    public void remove() {
        // The flag is set first, so keep() refuses the link from here on.
        removed = true;
        if (joint != null) joint.remove();
        if (kept) {
            kept = false;
            level.drop(this);
        }
    }

    @Nullable
    @Override
    public UUID secondPod() {
        return recipe.pods[1];
    }

    /**
     * Adopts a freshly made joint and restores the settings that outlive the
     * joint.
     */
    void again(final Joint made) {
        joint = made;
        // Contacts are only written when they differ from the shape's default, which a fresh joint
        // already has.
        if (recipe.contacts != recipe.shape.touching) {
            made.contacts(recipe.contacts);
        }
        // Shape settings go on after contacts, once the joint field already points at the new
        // joint.
        settle(made);
    }

    /** Removes the joint, if there is one. */
    void letGo() {
        if (joint != null) {
            joint.remove();
            joint = null;
        }
    }

    /**
     * The live joint, or null while a kept link waits. An unkept link whose
     * joint is gone cannot be changed.
     */
    @Nullable
    Joint live() {
        if (joint != null && !joint.isGone()) {
            return joint;
        }
        // A kept link without a joint returns null, so a change lands in the recipe only and is
        // put back when the joint is made again.
        if (kept) {
            return null;
        }
        throw new IllegalStateException("this joint is gone, it cannot be changed any more");
    }

    /** A measured slot, or NaN while there is no joint. */
    double measured(final int which) {
        final Joint now = live();
        if (now == null) {
            return Double.NaN;
        }
        // numbers is shared with readImpulses, so each reads its slots straight after filling it.
        now.measure(numbers);
        return numbers[which];
    }

    /** Puts the shape's own settings back on a fresh joint. */
    abstract void settle(Joint made);

    static EngineLink of(final LinkRecipe recipe, final LevelLinks level) {
        // A switch expression over the enum must cover every shape, so a new shape without a case
        // here does not compile.
        return switch (recipe.shape) {
            case WELD -> new EngineWeld(recipe, level);
            case SLIDE -> new EngineSlide(recipe, level);
            case ROPE -> new EngineRope(recipe, level);
            case HINGE -> new EngineHinge(recipe, level);
        };
    }
}

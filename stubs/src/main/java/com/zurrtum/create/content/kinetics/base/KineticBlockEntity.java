// Stand-in for Create's KineticBlockEntity (with the smart block entity beneath it): a block entity that turns with its
// shaft neighbours and has Create's read/write and lifecycle hooks.
package com.zurrtum.create.content.kinetics.base;

import com.zurrtum.create.api.behaviour.BlockEntityBehaviour;
import com.zurrtum.create.content.kinetics.RotationPropagator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class KineticBlockEntity extends BlockEntity {
    /** Rotation speed in RPM, signed by direction. */
    protected float speed;
    /** The neighbour this block takes its speed from, or null. */
    protected BlockPos source;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour<?>> behaviours);

    public float getSpeed() {
        return speed;
    }

    /** The speed the network drives; the stand-in has no stress, so it is the actual speed. */
    public float getTheoreticalSpeed() {
        return speed;
    }

    public BlockPos getSource() {
        return source;
    }

    public void setSpeedFrom(KineticBlockEntity neighbour) {
        speed = neighbour.speed;
        source = neighbour.getBlockPos();
        setChanged();
    }

    public void attachKinetics() {
        if (level != null)
            RotationPropagator.handleAdded(level, this);
    }

    public void detachKinetics() {
        if (level != null)
            RotationPropagator.handleRemoved(level, this);
    }

    public void clearKineticInformation() {
        speed = 0;
        source = null;
    }

    /** Server tick: a block whose source is no longer a kinetic block entity there stops. */
    public void tick() {
        if (level != null && source != null && !(level.getBlockEntity(source) instanceof KineticBlockEntity))
            clearKineticInformation();
    }

    /** Called before the block moves; the stand-in keeps no stress network to tell. */
    public void warnOfMovement() {
    }

    /** Saves and sends this block entity's data to clients. */
    public void notifyUpdate() {
        setChanged();
        if (level != null)
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 3);
    }

    /** Create's save hook; kinetic state is not saved, as it is rebuilt from the network on attach. */
    protected void write(ValueOutput output, boolean clientPacket) {
    }

    protected void read(ValueInput input, boolean clientPacket) {
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        write(output, false);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        read(input, false);
    }

    /** The block was broken or replaced (not just unloaded). */
    public void destroy() {
        detachKinetics();
    }

    /** The block entity left the level, by unloading or breaking. */
    public void invalidate() {
    }

    /** The block entity is gone; after {@link #invalidate()}. */
    public void remove() {
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        destroy();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        invalidate();
        remove();
    }
}

// Stand-in for Create's DisplayLinkBlockEntity: reads the display source picked on its screen (else its source block's
// first) on the source's refresh and keeps the lines it read (no target board is written here).
package com.zurrtum.create.content.redstone.displayLink;

import com.mojang.serialization.Codec;
import com.zurrtum.create.AllBlockEntityTypes;
import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.api.registry.CreateRegistries;
import com.zurrtum.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class DisplayLinkBlockEntity extends BlockEntity {
    /** The target is not written to, so the lines are read for a sign-sized display. */
    private static final DisplayTargetStats STATS = new DisplayTargetStats(4, 15);
    @Nullable
    private BlockPos source;
    @Nullable
    private Identifier chosen;
    private List<String> lines = List.of();
    private int refreshTicks;

    public DisplayLinkBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlockEntityTypes.DISPLAY_LINK, pos, state);
    }

    public void setSource(BlockPos source) {
        this.source = source.immutable();
        refreshTicks = 0;
        setChanged();
    }

    /** The display sources its source block offers. */
    public List<DisplaySource> sources() {
        BlockEntity at = source == null ? null : level.getBlockEntity(source);
        return at == null ? List.of() : DisplaySource.BY_BLOCK_ENTITY.get(at.getType());
    }

    /** The source picked on the link's screen, else the source block's first; null if it offers none. */
    @Nullable
    public DisplaySource reading() {
        List<DisplaySource> sources = sources();
        return sources.stream().filter(s -> CreateRegistries.DISPLAY_SOURCE.getKey(s).equals(chosen)).findFirst()
            .orElse(sources.isEmpty() ? null : sources.getFirst());
    }

    /** The source picked on the link's screen: it is read at once, and the clients are told. */
    public void choose(Identifier id) {
        chosen = id;
        if (reading() != null)
            read(reading());
        level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Every refresh period of the source read, its lines are read and kept. */
    public void tick() {
        DisplaySource reading = reading();
        if (reading != null && ++refreshTicks >= reading.getPassiveRefreshTicks())
            read(reading);
    }

    private void read(DisplaySource reading) {
        refreshTicks = 0;
        lines = reading.provideText(new DisplayLinkContext(level, source, new CompoundTag()), STATS).stream()
            .map(Component::getString).toList();
        setChanged();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        if (source != null)
            output.store("Source", BlockPos.CODEC, source);
        if (chosen != null)
            output.store("Chosen", Identifier.CODEC, chosen);
        output.store("Lines", Codec.STRING.listOf(), lines);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        source = input.read("Source", BlockPos.CODEC).orElse(null);
        chosen = input.read("Chosen", Identifier.CODEC).orElse(null);
        lines = input.read("Lines", Codec.STRING.listOf()).orElse(List.of());
    }
}

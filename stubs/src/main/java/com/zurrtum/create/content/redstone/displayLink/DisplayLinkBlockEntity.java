// Stand-in for Create's DisplayLinkBlockEntity: reads its source block's display source on the source's refresh and
// keeps the lines it read (no target board is written here).
package com.zurrtum.create.content.redstone.displayLink;

import com.mojang.serialization.Codec;
import com.zurrtum.create.AllBlockEntityTypes;
import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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

    /** Every refresh period of the source block entity's first display source, its lines are read and kept. */
    public void tick() {
        BlockEntity at = source == null ? null : level.getBlockEntity(source);
        List<DisplaySource> sources = at == null ? List.of() : DisplaySource.BY_BLOCK_ENTITY.get(at.getType());
        if (sources.isEmpty() || ++refreshTicks < sources.getFirst().getPassiveRefreshTicks())
            return;
        refreshTicks = 0;
        lines = sources.getFirst().provideText(new DisplayLinkContext(level, source, new CompoundTag()), STATS).stream()
            .map(Component::getString).toList();
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        if (source != null)
            output.store("Source", BlockPos.CODEC, source);
        output.store("Lines", Codec.STRING.listOf(), lines);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        source = input.read("Source", BlockPos.CODEC).orElse(null);
        lines = input.read("Lines", Codec.STRING.listOf()).orElse(List.of());
    }
}

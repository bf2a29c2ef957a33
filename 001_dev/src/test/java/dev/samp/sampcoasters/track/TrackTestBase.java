package dev.samp.sampcoasters.track;

import dev.samp.sampcoasters.track.anchor.CoasterAnchorpointBlockEntity;
import dev.samp.sampcoasters.track.cart.CartTestBase;
import dev.samp.sampcoasters.wiring.net.PacketSend;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

/** The hand moves the track jobs are made of. */
public abstract class TrackTestBase extends CartTestBase {
    /** A powered item laid from one anchor to the next, as the client's section placement does. */
    protected static void section(Item item, BlockPos from, BlockPos to) {
        hold(item, 1);
        use(from);
        game.tick(7);
        use(to);
        game.tick(7);
    }

    /** A payload sent the way the client sends it; returns what the player was told while it was handled. */
    protected static String send(CustomPacketPayload payload) {
        PacketSend.sendToServer(payload);
        game.tick(3);
        return game.run("");
    }

    /** How many of the item the player carries. */
    static int carried(Item item) {
        int n = 0;
        for (int i = 0; i < game.player.getInventory().getContainerSize(); i++) {
            if (game.player.getInventory().getItem(i).is(item)) n += game.player.getInventory().getItem(i).getCount();
        }
        return n;
    }

    protected static CoasterAnchorpointBlockEntity anchor(BlockPos p) {
        return (CoasterAnchorpointBlockEntity) level().getBlockEntity(p);
    }

    /** Dropped items of this kind lying within 32 blocks of the point. */
    static int dropped(Item item, BlockPos near) {
        int n = 0;
        for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, new AABB(near).inflate(32))) {
            if (e.getItem().is(item)) n += e.getItem().getCount();
        }
        return n;
    }

    static void clearDrops() {
        level().getEntitiesOfClass(ItemEntity.class, new AABB(BlockPos.ZERO).inflate(200)).forEach(ItemEntity::discard);
    }
}

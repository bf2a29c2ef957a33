/*
 * Answers link queries from client-side link state, but only when running in the client
 * environment; otherwise it reports no link and no partners. The client-state class is referenced
 * only inside the nested holder, which is reached only after the environment check passes.
 */
package dev.samp.sampcoasters.track.cart;

import dev.samp.sampcoasters.client.cart.CoasterCartTrainLinkClientState;

import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Slack-link queries answered from client state on the physical client only; elsewhere no links are reported.
 */
final class CoasterCartTrainLinkQueries {
    private CoasterCartTrainLinkQueries() {}

    static boolean clientHasLinkBetween(ResourceKey<Level> dimension, UUID cartA, UUID cartB) {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return false;
        return ClientHolder.hasLinkBetween(dimension, cartA, cartB);
    }

    static List<UUID> clientPartnerIds(ResourceKey<Level> dimension, UUID cartId) {
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) return List.of();
        return ClientHolder.partnerIds(dimension, cartId);
    }

    /**
     * Holder that keeps every reference to the client-state class out of the outer methods, which
     * also run in the server environment.
     */
    private static final class ClientHolder {
        static boolean hasLinkBetween(ResourceKey<Level> dimension, UUID cartA, UUID cartB) {
            return CoasterCartTrainLinkClientState
                .hasLinkBetween(dimension, cartA, cartB);
        }

        static List<UUID> partnerIds(ResourceKey<Level> dimension, UUID cartId) {
            return CoasterCartTrainLinkClientState
                .partnerIds(dimension, cartId);
        }
    }
}

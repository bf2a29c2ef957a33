/*
 * Tests, run in a fixed order, that the config reaches the client when it joins and that config
 * edits sent over the network are applied only for an operator or the world's owner. The first
 * test clears the client's flags and limits and relies on one tick to bring the server's values
 * in. The second demotes the player and sends edits as the owner and as an added guest, checking
 * the stored value after each. It gives the player back op level 4 in a finally block.
 */
package dev.samp.sampcoasters.network;

import static org.junit.jupiter.api.Assertions.*;

import dev.samp.sampcoasters.Config;
import dev.samp.sampcoasters.PodTestBase;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The config sent on join, and edits sent by clients. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigSyncTest extends PodTestBase {
    @Test @Order(1) void joinSendsTheConfigAndTheClientAppliesIt() {
        // Both flags start false, so the asserts below can only pass if the join handling set them
        // during the tick.
        ConfigEditPayloads.connected = ConfigEditPayloads.serverCanEdit = false;
        // Both limits start at 7, unlike the 128 and 45 expected below, so the asserts show that
        // the server's values replaced them.
        Config.applyServerLimits(7, 7); // the client's own copy, until the server's values arrive
        game.tick(1);
        assertTrue(ConfigEditPayloads.connected);
        assertTrue(ConfigEditPayloads.serverCanEdit);
        assertEquals(128.0, Config.maxChainLiftSpanBlocks());
        assertEquals(45, Config.maxTrackConnectionSpanBlocks());
    }

    @Test @Order(2) void editsOnlyFromAGamemasterOrTheOwner() {
        PlayerList players = game.server.getPlayerList();
        players.deop(game.player.nameAndId()); // the owner of a world without cheats
        try {
            ClientPlayNetworking.send(new ConfigEditPayloads.Edit("effectorMaxSpeed", "50"));
            game.tick(3); // received, handed to the server thread, then its queued work
            assertEquals(50.0, Config.effectorMaxSpeed());
            // The guest is a second server player with a random id and no op level, so its edit to
            // 60 must be ignored and the value stays 50.
            ServerPlayer guest = new ServerPlayer(game.server, game.player.level(), UUID.randomUUID(), "Guest");
            players.placeNewPlayer(guest);
            // The guest has no client of its own, so the payload is handed to the server under the
            // guest's id.
            ServerPlayNetworking.receive(game.server, guest.getUUID(), new ConfigEditPayloads.Edit("effectorMaxSpeed", "60"));
            game.tick(3);
            assertEquals(50.0, Config.effectorMaxSpeed());
            // Op level 2 is enough: after this the same edit, with 40, is applied.
            players.op(guest.nameAndId(), 2);
            ServerPlayNetworking.receive(game.server, guest.getUUID(), new ConfigEditPayloads.Edit("effectorMaxSpeed", "40"));
            game.tick(3);
            assertEquals(40.0, Config.effectorMaxSpeed());
        } finally {
            // Runs even when an assert fails, so later tests keep the player's full rights.
            players.op(game.player.nameAndId(), 4);
        }
    }
}

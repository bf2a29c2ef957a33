/*
 * Checks, in the world PodTestBase opens for this class, that the mod's main and client
 * entrypoints left their registrations behind. The first test probes server registries, the
 * payload registry, the engine hook and the config file. The second probes client render, ponder
 * and tooltip registries, then makes one pod and presses a key to see the client listeners react.
 */
package dev.samp.sampcoasters;

import static org.junit.jupiter.api.Assertions.*;

import com.zurrtum.create.client.AllDisplaySourceRenders;
import com.zurrtum.create.client.foundation.item.TooltipModifier;
import com.zurrtum.create.client.ponder.foundation.PonderIndex;

import dev.samp.sampcoasters.display.CoasterDisplaySources;
import dev.samp.sampcoasters.network.ConfigEditPayloads;
import dev.samp.sampcoasters.ponder.CoastersPonderPlugin;
import dev.samp.sampphysics.api.EngineHooks;
import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The mod's main and client entrypoints, as the launcher starts them. */
class StartTest extends PodTestBase {
    /**
     * Every lookup in this class is in the sampcoasters namespace.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("sampcoasters", path); }

    @Test void mainEntrypointsRegisterTheModAndLoadItsConfig() {
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("coaster_anchorpoint")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("lap_bar_seat")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("main")).getDisplayItems().stream()
            .anyMatch(s -> s.is(SampCoasters.RAINBOW_EMITTER.get())));
        assertTrue(BuiltInRegistries.PARTICLE_TYPE.containsKey(id("water_spray")));
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id("seat.restraint_lock")), "seat sounds");
        assertTrue(PayloadTypeRegistry.serverboundPlay().has(ConfigEditPayloads.Edit.TYPE.id()));
        // Equal lists show that the engine's issue source was set to the mod's BugReportInfo,
        // which the message credits to PhysicsHooks having run.
        assertEquals(BugReportInfo.issues(), EngineHooks.issues.get(), "PhysicsHooks ran");
        // The config directory may be the temporary one LocalUpdateServer set through
        // fabric.configDir before the mods started.
        assertTrue(Files.isRegularFile(FabricLoader.getInstance().getConfigDir().resolve("sampcoasters.properties")));
    }

    @Test void clientEntrypointsRegisterTheirParts() {
        // The count reaches 7 only if each of the seven sources has a client render registered; a
        // missed one looks up as null and drops out.
        assertEquals(7, Stream.of(CoasterDisplaySources.STATION_STATUS, CoasterDisplaySources.BOARDING_PROGRESS,
            CoasterDisplaySources.RIDES, CoasterDisplaySources.RIDERS, CoasterDisplaySources.TOP_SPEED,
            CoasterDisplaySources.SENSOR_COUNT, CoasterDisplaySources.SENSOR_SPEED).map(AllDisplaySourceRenders::get)
            .filter(r -> r != null).count());
        assertTrue(PonderIndex.getPlugins().stream().anyMatch(CoastersPonderPlugin.class::isInstance));
        assertNotNull(TooltipModifier.REGISTRY.get(SampCoasters.RIVET.get()));
        ServerPod pod = pod(new BlockPos(-6, 64, -6));
        // pod() already waited 3 ticks for the client; the list must hold exactly this pod, which
        // holds while this class's world has no other pod.
        assertEquals(List.of(pod.id()), Pods.in(Minecraft.getInstance().level).all().stream().map(Pod::id).toList(),
            "the library's ClientEntry listens for its pods");
        assertTrue(CoasterDiag.recent().stream().noneMatch(line -> line.contains("registration")), "no registration failed");
        // The key is down for one client tick, then released; the flag is checked after the
        // release with no tick between, so it still holds what that tick read.
        Minecraft.getInstance().options.keyAttack.setDown(true);
        game.tick(1);
        Minecraft.getInstance().options.keyAttack.setDown(false);
        assertTrue(PickInteractionGates.destroyKeyDown, "the client tick reads the attack key");
    }
}

/*
 * Registers the mod's Ponder storyboards and maps scene ids to schematic resources. register pairs
 * each item id with a schematic path and a scene builder: track and anchor point get a placement
 * scene and a chain lift scene, the cart gets a linking scene, each powered track item gets its
 * own scene, and each seat item gets a riding scene and a ceiling scene. schematicPathFor reads
 * the fixed SCHEMATIC_PATHS table and, failing that, sends powered section scene ids to the chain
 * lift schematic. No state changes after class load.
 */
package dev.samp.sampcoasters.ponder;

import com.zurrtum.create.client.ponder.api.registration.PonderSceneRegistrationHelper;

import dev.samp.sampcoasters.SampCoasters;
import dev.samp.sampcoasters.item.PoweredTrackItem;
import dev.samp.sampcoasters.ponder.scenes.CoasterCartScenes;
import dev.samp.sampcoasters.ponder.scenes.CoasterTrackScenes;
import dev.samp.sampcoasters.ponder.scenes.PoweredTrackScenes;
import dev.samp.sampcoasters.ponder.scenes.SeatScenes;
import dev.samp.sampcoasters.seat.SampSeats;
import dev.samp.sampcoasters.wiring.registry.RegisteredItem;

import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** Ponder storyboards and schematic lookups for the mod's items. */
public final class CoastersPonderScenes {
    /**
     * Built with Map.of, so it cannot be modified, and a duplicate key would fail class
     * initialisation. The lap bar seat scene and the harness seat scene both resolve to the cart
     * schematic, like the cart scene itself.
     */
    private static final Map<Identifier, Identifier> SCHEMATIC_PATHS = Map.of(
        Identifier.fromNamespaceAndPath("sampcoasters", "ponder_track_placement"),
        Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track/ponder_track_placement"),
        Identifier.fromNamespaceAndPath("sampcoasters", "ponder_chainlift"),
        Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track/ponder_chainlift"),
        Identifier.fromNamespaceAndPath("sampcoasters", "ponder_cart"),
        Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track/ponder_cart"),
        Identifier.fromNamespaceAndPath("sampcoasters", "ponder_lap_bar_seat"),
        Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track/ponder_cart"),
        Identifier.fromNamespaceAndPath("sampcoasters", "ponder_harness_seat"),
        Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track/ponder_cart")
    );

    /**
     * Has only static members, so it is never instantiated.
     */
    private CoastersPonderScenes() {
    }

    /** Maps a scene id to its schematic resource; powered section scenes fall back to the chain lift schematic. */
    @Nullable
    public static Identifier schematicPathFor(Identifier sceneId) {
        // The table is checked first, so an exact entry always wins over the prefix rule below.
        Identifier mapped = SCHEMATIC_PATHS.get(sceneId);
        // Only the path is tested, not the namespace. For example, an id whose path is
        // powered_section_lift has no table entry, so it takes this branch and gets the chain lift
        // schematic.
        if (mapped == null && sceneId != null && sceneId.getPath().startsWith("powered_section_")) {
            return Identifier.fromNamespaceAndPath("sampcoasters", "coaster_track/ponder_chainlift");
        }
        // Null when the id is neither in the table nor a powered section id.
        return mapped;
    }

    /**
     * Track and anchor point each get two storyboards in the same order, placement then chain
     * lifts, and both pairs share their schematics.
     */
    public static void register(PonderSceneRegistrationHelper<Identifier> registry) {
        // The concatenation yields the same path as the ponder_track_placement entry in
        // SCHEMATIC_PATHS.
        String trackSchematic = "coaster_track/" + "ponder_track_placement";
        registry.addStoryBoard(SampCoasters.COASTER_TRACK.getId(), trackSchematic, CoasterTrackScenes::placement);
        registry.addStoryBoard(SampCoasters.COASTER_ANCHORPOINT.getId(), trackSchematic, CoasterTrackScenes::placement);
        String chainLiftSchematic = "coaster_track/ponder_chainlift";
        registry.addStoryBoard(SampCoasters.COASTER_TRACK.getId(), chainLiftSchematic, CoasterTrackScenes::chainLifts);
        registry.addStoryBoard(SampCoasters.COASTER_ANCHORPOINT.getId(), chainLiftSchematic, CoasterTrackScenes::chainLifts);
        registry.addStoryBoard(
            SampCoasters.COASTER_CART.getId(),
            "coaster_track/ponder_cart",
            CoasterCartScenes::linking
        );
        // One storyboard per registered powered track item, all on the chain lift schematic; the
        // item's id path and the item itself are handed to the scene factory.
        for (RegisteredItem<PoweredTrackItem> p : SampCoasters.poweredTrackItems()) {
            registry.addStoryBoard(
                p.getId(),
                chainLiftSchematic,
                PoweredTrackScenes.storyboard(p.getId().getPath(), p.get())
            );
        }
        // Runs twice: false selects the lap bar seat and true the harness seat. Each seat gets its
        // riding scene and then its ceiling scene, and the lambdas capture that pass's flag.
        for (boolean harness : new boolean[] {false, true}) {
            Identifier seat = (harness ? SampSeats.HARNESS_SEAT_ITEM : SampSeats.LAP_BAR_SEAT_ITEM).getId();
            registry.addStoryBoard(
                seat,
                "coaster_track/ponder_cart",
                (b, u) -> SeatScenes.riding(b, u, harness)
            );
            registry.addStoryBoard(
                seat,
                "coaster_track/ponder_cart",
                (b, u) -> SeatScenes.ceiling(b, u, harness)
            );
        }
    }
}

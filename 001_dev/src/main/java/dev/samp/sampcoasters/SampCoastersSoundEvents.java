/*
 * Registers the mod's sound events under the "sampcoasters" namespace, each as a variable-range
 * event whose sound identifier equals its registration name. Fixed track and ride sounds are
 * static fields. One voice per active AnchorMode is registered in a static block and looked up
 * through modeVoice. Everything registers during class initialisation, so calling register() only
 * forces the class to load, and SOUND_EVENTS must come first because every later initializer
 * registers through it.
 */
package dev.samp.sampcoasters;

import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.wiring.registry.Registered;
import dev.samp.sampcoasters.wiring.registry.Registrations;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class SampCoastersSoundEvents {
    /**
     * Static initializers run in textual order, so this holder must stay above every field and
     * block that calls register on it.
     */
    public static final Registrations<SoundEvent> SOUND_EVENTS = Registrations.create(Registries.SOUND_EVENT, "sampcoasters");

    /**
     * Written out inline rather than through event(), but to the same effect: one string serves as
     * both the registry name and the sound identifier.
     */
    public static final Registered<SoundEvent, SoundEvent> RIVET_ROTATE = SOUND_EVENTS.register("rivet.rotate", () ->
        SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("sampcoasters", "rivet.rotate"))
    );

    public static final Registered<SoundEvent, SoundEvent> RIVET_PLACE = SOUND_EVENTS.register("rivet.place", () ->
        SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("sampcoasters", "rivet.place"))
    );

    public static final Registered<SoundEvent, SoundEvent> BALLOON_POP = SOUND_EVENTS.register("balloon.pop", () ->
        SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("sampcoasters", "balloon.pop"))
    );

    // Coaster track and ride sounds
    public static final Registered<SoundEvent, SoundEvent> SECTION_PLACE = event("section.place");
    public static final Registered<SoundEvent, SoundEvent> SECTION_START = event("section.start");
    public static final Registered<SoundEvent, SoundEvent> SECTION_REMOVE = event("section.remove");
    public static final Registered<SoundEvent, SoundEvent> SECTION_ADJUST = event("section.adjust");
    public static final Registered<SoundEvent, SoundEvent> ROLL_SLOW = event("ride.roll_slow");
    public static final Registered<SoundEvent, SoundEvent> ROLL_MID = event("ride.roll_mid");
    public static final Registered<SoundEvent, SoundEvent> ROLL_FAST = event("ride.roll_fast");
    public static final Registered<SoundEvent, SoundEvent> RIDE_WIND = event("ride.wind");
    public static final Registered<SoundEvent, SoundEvent> LIFT_CHAIN = event("lift.chain");
    public static final Registered<SoundEvent, SoundEvent> BRAKE_CLACKS = event("brake.clacks");
    public static final Registered<SoundEvent, SoundEvent> BRAKE_HISS = event("brake.hiss");
    public static final Registered<SoundEvent, SoundEvent> SPLASH = event("splash");
    public static final Registered<SoundEvent, SoundEvent> SPLASH_BIG = event("splash.big");

    // One voice per active mode; inactive modes have none.
    private static final Map<AnchorMode, Registered<SoundEvent, SoundEvent>> MODE_VOICES = new EnumMap<>(AnchorMode.class);
    static {
        for (AnchorMode m : AnchorMode.values()) {
            // For example, an active mode named LAUNCH gets the id "section.voice.launch".
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            if (m.isActive()) MODE_VOICES.put(m, event("section.voice." + m.name().toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * The lambda reuses the same id, so the registry name and the sound identifier cannot drift
     * apart.
     */
    private static Registered<SoundEvent, SoundEvent> event(String id) {
        return SOUND_EVENTS.register(id, () ->
            SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("sampcoasters", id))
        );
    }

    /**
     * Returns null for any mode without a voice, including every inactive mode and a null mode,
     * since EnumMap.get yields null there; callers must check for null before playing.
     */
    public static SoundEvent modeVoice(AnchorMode mode) {
        Registered<SoundEvent, SoundEvent> voice = MODE_VOICES.get(mode);
        return voice == null ? null : voice.get();
    }

    // Trigger class loading
    public static void register() {}

    private SampCoastersSoundEvents() {}
}

package dev.samp.sampphysics.render;

import dev.samp.sampphysics.Engine;
import dev.samp.sampphysics.api.ClientPod;
import dev.samp.sampphysics.api.PodLayer;
import dev.samp.sampphysics.pod.RenderedPod;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * Decides whether SampPhysics renders a pod.
 *
 * <p>A {@link #claim} excuses the pods it matches, and while an older
 * SampCoasters ({@link #rendersEveryPodItself}) renders every pod itself,
 * SampPhysics renders none: the {@link #isLeftToOlderMod() left to the older mod} case.
 */
public final class RenderRules {
    /** Pods matching a claim are not rendered here. */
    private static final List<Predicate<ClientPod>> CLAIMS = new CopyOnWriteArrayList<>();

    /** The installed pod layers, see {@link PodLayer}. */
    private static final List<PodLayer> LAYERS = new CopyOnWriteArrayList<>();

    private static final String COASTERS = "sampcoasters";
    /** The first SampCoasters version that leaves the rendering to SampPhysics. */
    private static final String COASTERS_LEAVING_IT = "1.4.0";

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads. It is never set
     * back to false.
     */
    private static volatile boolean leftToOlderMod;

    private RenderRules() {}

    /** Installs a pod layer. */
    public static void addLayer(PodLayer layer) {
        LAYERS.add(layer);
    }

    /**
     * If an installed SampCoasters is older than 1.4.0, it renders every pod
     * itself: SampPhysics then renders no pod and leaves a notice for the player.
     */
    public static void checkOlderRenderers() {
        // Without SampCoasters installed nothing changes and the flag stays false.
        FabricLoader.getInstance().getModContainer(COASTERS).ifPresent(mod -> {
            String version = mod.getMetadata().getVersion().getFriendlyString();
            // An unparseable version counts as new, so SampPhysics keeps rendering.
            if (rendersEveryPodItself(version)) {
                leftToOlderMod = true;
                OlderCoastersNotice.waitFor(version);
                Engine.LOGGER.info("SampCoasters {} renders every pod itself, so SampPhysics"
                        + " renders no pod (SampCoasters 1.4.0 and later leave the rendering"
                        + " to SampPhysics)", version);
            }
        });
    }

    /** Tells the engine: the given pods are not rendered here. */
    public static void claim(Predicate<ClientPod> test) {
        CLAIMS.add(test);
    }

    /** Does an older SampCoasters render every pod, so SampPhysics renders none? */
    public static boolean isLeftToOlderMod() {
        return leftToOlderMod;
    }

    /** Whether the engine renders the pod: it is rendered at all and no claim matches it. */
    public static boolean renderedByEngine(RenderedPod pod) {
        if (!pod.renderData().isRendered()) return false;
        // The first matching claim ends the loop. Iterating a CopyOnWriteArrayList walks a
        // snapshot, so claimed() may remove a claim during the loop.
        for (var claim : CLAIMS) if (claimed(claim, pod)) return false;
        return true;
    }

    /** Does the given SampCoasters version render pods itself? {@code false} for an unparseable version. */
    public static boolean rendersEveryPodItself(String coastersVersion) {
        try {
            // "1.3.2" gives true; "1.4.0" and "1.10.0" give false, because the parts compare as
            // numbers.
            return SemanticVersion.parse(coastersVersion)
                    .compareTo(SemanticVersion.parse(COASTERS_LEAVING_IT)) < 0;
        } catch (VersionParsingException notPlain) {
            return false;
        }
    }

    /** The installed pod layers. */
    static List<PodLayer> layers() {
        // This is the live list, not a copy. Later additions show up in it, and iterating it while
        // layers are added is allowed.
        return LAYERS;
    }

    /** A claim that throws is dropped and the pod counts as not claimed. */
    private static boolean claimed(Predicate<ClientPod> claim, RenderedPod pod) {
        try {
            return claim.test(pod);
        } catch (Throwable t) {
            Engine.LOGGER.warn("A pod rendering claim failed for {}, the engine renders it",
                    pod.id(), t);
            CLAIMS.remove(claim);
            return false;
        }
    }
}

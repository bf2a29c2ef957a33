package dev.samp.sampcoasters.compat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.Level;

import org.joml.Vector3dc;

/**
 * Client-only reflective twin of {@link PhysicsStaffDragProbe}: reads the drag
 * state from {@code SimulatedClient}'s Physics Staff client handler. Reports
 * "no drag" when Simulated is absent or its members cannot be resolved.
 */
@Environment(EnvType.CLIENT)
public final class PhysicsStaffClientDragProbe {
    /**
     * Loaded by name so this class links without Simulated on the classpath.
     */
    private static final String SIMULATED_CLIENT =
            "dev.simulated_team.simulated.SimulatedClient";

    /** Guards the lazy init below. */
    private static final Object INIT_LOCK = new Object();
    /**
     * Set last-but-first in init; a non-null value means init finished, so the other members are
     * resolved when callers see it.
     */
    private static Object cachedHandler; // PhysicsStaffClientHandler
    private static Method getDragSession; // ClientDragSession getDragSession()
    private static Method dragSubLevelGetter; // SubLevel dragSubLevel()
    private static Method isLockedMethod; // boolean isLocked(SubLevel)
    private static Field serverDragSessionsField; // dimension -> (session -> anchor Vector3dc)
    /**
     * Sticky: once a lookup fails, every later call returns false without retrying reflection.
     */
    private static boolean unavailable;

    private PhysicsStaffClientDragProbe() {}

    /** A Physics Staff drag session is active for the given client-level sub-level:
     *  either the client's own drag session targets it, or a server drag session in
     *  this dimension has its anchor inside it. */
    public static boolean isAnyPhysicsStaffGrabbing(final Level level, final SubLevel sub) {
        // Unlocked fast path; the locked check below still rejects if another thread just set
        // this.
        if (unavailable) {
            return false;
        }
        synchronized (INIT_LOCK) {
            if (!ensureInitialized()) {
                return false;
            }
        }
        // Sub-levels are matched by unique id, since the drag session may hold a different
        // instance.
        final UUID id = sub.getUniqueId();
        try {
            final Object session = getDragSession.invoke(cachedHandler);
            // First check the client's own drag; a null session or non-SubLevel result falls
            // through to server sessions.
            if (session != null && dragSubLevelGetter.invoke(session) instanceof final SubLevel sl && sl.getUniqueId().equals(id)) {
                return true;
            }
            final Map<?, ?> byDimension = (Map<?, ?>) serverDragSessionsField.get(cachedHandler);
            if (byDimension == null) {
                return false;
            }
            // Only sessions for this level's dimension are considered; a missing or non-map entry
            // means none.
            if (!(byDimension.get(level.dimension()) instanceof final Map<?, ?> sessions)) {
                return false;
            }
            for (final Map.Entry<?, ?> e : sessions.entrySet()) {
                // Non-vector values are skipped; an anchor counts only when it lies inside this
                // sub-level.
                if (e.getValue() instanceof final Vector3dc anchor) {
                    final SubLevel containing = Sable.HELPER.getContaining(level, anchor);
                    if (containing != null && containing.getUniqueId().equals(id)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (final ReflectiveOperationException ex) {
            return false;
        }
    }

    /** The client handler reports the sub-level as locked by the Physics Staff. */
    public static boolean isPhysicsStaffLocked(final Level level, final SubLevel sub) {
        if (unavailable) {
            return false;
        }
        synchronized (INIT_LOCK) {
            if (!ensureInitialized()) {
                return false;
            }
        }
        try {
            // Unboxes the reflective result; a null return would throw here.
            return (boolean) isLockedMethod.invoke(cachedHandler, sub);
        } catch (final ReflectiveOperationException ex) {
            return false;
        }
    }

    private static boolean ensureInitialized() {
        if (cachedHandler != null) {
            return true;
        }
        if (unavailable) {
            return false;
        }
        try {
            final Class<?> simClient = Class.forName(SIMULATED_CLIENT);
            // Read from a static field, so the handler instance is fixed for the session and
            // cached.
            final Object handler = simClient.getField("PHYSICS_STAFF_CLIENT_HANDLER").get(null);
            final Class<?> handlerCl = handler.getClass();
            getDragSession = handlerCl.getMethod("getDragSession");
            // Declared rather than public lookup, then opened, so a non-public method still
            // resolves.
            isLockedMethod = handlerCl.getDeclaredMethod("isLocked", SubLevel.class);
            isLockedMethod.setAccessible(true);
            final Class<?> sessionCl = Class.forName(
                    "dev.simulated_team.simulated.content.physics_staff."
                            + "PhysicsStaffClientHandler$ClientDragSession");
            dragSubLevelGetter = sessionCl.getMethod("dragSubLevel");
            serverDragSessionsField = handlerCl.getDeclaredField("serverDragSessions");
            serverDragSessionsField.setAccessible(true);
            cachedHandler = handler;
            return true;
        } catch (final ClassNotFoundException ex) {
            unavailable = true;
            return false;
        } catch (final ReflectiveOperationException ex) {
            unavailable = true;
            return false;
        }
    }
}

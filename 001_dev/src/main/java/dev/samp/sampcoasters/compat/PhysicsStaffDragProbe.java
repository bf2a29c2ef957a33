/*
 * Answers, on the server, whether a Physics Staff drag session or lock applies to a pod by calling
 * into the staff's server handler through reflection. Both queries first check the unavailable
 * flag, then, under INIT_LOCK, resolve the handler's static get method, its isLocked method and
 * the private session map and session subLevel fields once, and reuse them on later calls. A
 * failure while resolving sets unavailable for good, so later calls return false without retrying;
 * a failure during a query only makes that one call return false.
 */
package dev.samp.sampcoasters.compat;

import dev.samp.sampphysics.api.Pod;
import dev.samp.sampphysics.api.ServerPod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Isolated soft-dependency seam for Simulated's Physics Staff drag state,
 * resolved reflectively. Without Simulated the probe simply reports "no drag".
 */
public final class PhysicsStaffDragProbe {
    private static final String HANDLER_CLASS =
            "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler";
    private static final String SESSION_CLASS =
            "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler$DragSession";

    /** Guards the lazy init below. */
    private static final Object INIT_LOCK = new Object();
    /**
     * Resolved once and shared by both queries; it stays null until ensureInitialized first gets
     * past the class lookup.
     */
    private static Method getHandler;
    private static Method isLockedMethod;
    /**
     * The handler's private draggingSessions map; only its values are read, and each value is a
     * session whose private subLevel field is read through sessionSubLevelField.
     */
    private static Field draggingSessionsField;
    private static Field sessionSubLevelField;
    /**
     * Set on any resolution failure and never cleared, so the probe stays off for the rest of the
     * run.
     */
    private static boolean unavailable;

    private PhysicsStaffDragProbe() {}

    /** A Physics Staff drag session is live for this sub-level. */
    public static boolean isPhysicsStaffGrabbing(final ServerLevel level, final ServerPod sub) {
        if (unavailable) {
            return false;
        }
        synchronized (INIT_LOCK) {
            if (!ensureInitialized()) {
                return false;
            }
        }
        try {
            // get is static, hence the null receiver; the handler is looked up again for the given
            // level on each call rather than cached.
            final Object handler = getHandler.invoke(null, level);
            @SuppressWarnings("unchecked")
            final Map<Object, Object> sessions =
                    (Map<Object, Object>) draggingSessionsField.get(handler);
            final UUID id = sub.id();
            // Sessions are matched by pod id rather than by instance, so a different ServerPod
            // object with the same id still counts; an empty map gives false.
            for (final Object session : sessions.values()) {
                // The instanceof check also skips sessions whose subLevel is null or not a
                // ServerPod.
                if (sessionSubLevelField.get(session) instanceof final ServerPod other
                        && other.id().equals(id)) {
                    return true;
                }
            }
            return false;
        } catch (final ReflectiveOperationException ex) {
            return false;
        }
    }

    /** The server handler reports the sub-level as locked by the Physics Staff. */
    public static boolean isPhysicsStaffLocked(final ServerLevel level, final ServerPod sub) {
        if (unavailable) {
            return false;
        }
        synchronized (INIT_LOCK) {
            if (!ensureInitialized()) {
                return false;
            }
        }
        try {
            final Object handler = getHandler.invoke(null, level);
            // isLocked was resolved with a Pod parameter, so the ServerPod is passed as that type;
            // the cast unboxes the reflected result.
            return (boolean) isLockedMethod.invoke(handler, sub);
        } catch (final ReflectiveOperationException ex) {
            return false;
        }
    }

    private static boolean ensureInitialized() {
        // getHandler is the first member assigned, so a partial failure later still leaves it set;
        // unavailable is therefore checked first.
        if (unavailable) {
            return false;
        }
        if (getHandler != null) {
            return true;
        }
        // If a later lookup here throws, the members assigned before it stay set, so only the
        // unavailable flag marks the probe as unusable.
        try {
            final Class<?> handlerCl = Class.forName(HANDLER_CLASS);
            getHandler = handlerCl.getMethod("get", ServerLevel.class);
            isLockedMethod = handlerCl.getMethod("isLocked", Pod.class);
            draggingSessionsField = handlerCl.getDeclaredField("draggingSessions");
            draggingSessionsField.setAccessible(true);
            final Class<?> sessionCl = Class.forName(SESSION_CLASS);
            sessionSubLevelField = sessionCl.getDeclaredField("subLevel");
            sessionSubLevelField.setAccessible(true);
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

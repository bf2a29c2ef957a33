// Stand-in for Fabric API's AttachmentTarget: game objects (entities) that carry attached values by type.
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.jetbrains.annotations.Nullable;

public interface AttachmentTarget {
    @SuppressWarnings("unchecked")
    default <A> @Nullable A getAttached(AttachmentType<A> type) {
        Map<AttachmentType<?>, Object> mine = Values.ALL.get(this);
        return mine == null ? null : (A) mine.get(type);
    }

    /** Sets (null removes) the value and returns the one before. */
    @SuppressWarnings("unchecked")
    default <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value) {
        synchronized (Values.ALL) {
            Map<AttachmentType<?>, Object> mine = Values.ALL.computeIfAbsent(this, t -> new HashMap<>());
            return (A) (value == null ? mine.remove(type) : mine.put(type, value));
        }
    }
}

// The values of every target, dropped with the target.
final class Values {
    static final Map<AttachmentTarget, Map<AttachmentType<?>, Object>> ALL = Collections.synchronizedMap(new WeakHashMap<>());

    private Values() {}
}

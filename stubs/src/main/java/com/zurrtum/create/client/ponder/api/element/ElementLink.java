// Stand-in for Ponder's ElementLink: a handle to a scene element added by an instruction.
package com.zurrtum.create.client.ponder.api.element;

import java.util.UUID;

public class ElementLink<T> {
    private final Class<T> elementClass;
    private final UUID id = UUID.randomUUID();

    public ElementLink(Class<T> elementClass) {
        this.elementClass = elementClass;
    }

    public UUID getId() {
        return id;
    }

    public T cast(Object element) {
        return elementClass.cast(element);
    }
}

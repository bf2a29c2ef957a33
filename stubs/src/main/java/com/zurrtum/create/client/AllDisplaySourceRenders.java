// Stand-in for Create's AllDisplaySourceRenders: the options view registered for each display source.
package com.zurrtum.create.client;

import com.zurrtum.create.api.behaviour.display.DisplaySource;
import com.zurrtum.create.client.content.redstone.displayLink.source.DisplaySourceRender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class AllDisplaySourceRenders {
    private static final Map<DisplaySource, DisplaySourceRender> RENDERS = new ConcurrentHashMap<>();

    public static void register(DisplaySource source, Supplier<? extends DisplaySourceRender> factory) {
        RENDERS.put(source, factory.get());
    }

    public static DisplaySourceRender get(DisplaySource source) {
        return RENDERS.get(source);
    }
}

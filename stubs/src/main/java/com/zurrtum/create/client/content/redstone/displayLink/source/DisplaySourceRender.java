// Stand-in for Create's display source render: how a Display Link screen shows a source's options (drawing does nothing here).
package com.zurrtum.create.client.content.redstone.displayLink.source;

public interface DisplaySourceRender {
}

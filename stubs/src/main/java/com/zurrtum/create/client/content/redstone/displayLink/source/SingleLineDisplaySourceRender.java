// Stand-in for Create's SingleLineDisplaySourceRender: the options view of a one-line source.
package com.zurrtum.create.client.content.redstone.displayLink.source;

public class SingleLineDisplaySourceRender implements DisplaySourceRender {
}

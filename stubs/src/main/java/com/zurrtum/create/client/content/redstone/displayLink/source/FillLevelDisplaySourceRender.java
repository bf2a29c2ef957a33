// Stand-in for Create's FillLevelDisplaySourceRender: the options view of a percentage or progress-bar source.
package com.zurrtum.create.client.content.redstone.displayLink.source;

public class FillLevelDisplaySourceRender implements DisplaySourceRender {
}

// Stand-in for Create's NumericSingleLineDisplaySource: a one-line source whose line is a number.
package com.zurrtum.create.content.redstone.displayLink.source;

public abstract class NumericSingleLineDisplaySource extends SingleLineDisplaySource {
}

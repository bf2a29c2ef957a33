// Stand-in for Brigadier's ParseResults: the outcome of parsing a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public record ParseResults<S>(CommandContextBuilder<S> getContext, StringReader getReader,
                              Map<CommandNode<S>, CommandSyntaxException> getExceptions) {
}

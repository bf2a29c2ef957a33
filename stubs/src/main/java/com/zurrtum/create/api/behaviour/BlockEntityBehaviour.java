// Stand-in for Create's BlockEntityBehaviour: a piece of logic a smart block entity carries.
package com.zurrtum.create.api.behaviour;

public abstract class BlockEntityBehaviour<T> {
}

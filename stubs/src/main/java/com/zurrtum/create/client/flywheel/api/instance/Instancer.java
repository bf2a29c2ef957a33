// Stand-in for Flywheel's Instancer: hands out instances of one type and model.
package com.zurrtum.create.client.flywheel.api.instance;

public interface Instancer<I extends Instance> {
    I createInstance();

    /** Takes over an instance made by another instancer. */
    void stealInstance(I instance);

    default void createInstances(I[] out) {
        for (int i = 0; i < out.length; i++)
            out[i] = createInstance();
    }
}

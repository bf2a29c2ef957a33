// Stand-in for Flywheel's InstancerProvider: gives the instancer for a type and model.
package com.zurrtum.create.client.flywheel.api.instance;

import com.zurrtum.create.client.flywheel.api.model.Model;

public interface InstancerProvider {
    <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model, int bias);

    default <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model) {
        return instancer(type, model, 0);
    }
}

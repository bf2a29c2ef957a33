package dev.samp.sampcoasters.zz;

import dev.samp.sampcoasters.PodTestBase;
import dev.samp.sampphysics.api.Pods;
import dev.samp.sampphysics.api.ServerPod;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ReloadExploreTest extends PodTestBase {
    @Test
    void explore() {
        ServerPod a = pod(new BlockPos(0, 64, 5), new BlockPos(1, 64, 5));
        ServerPod b = pod(new BlockPos(0, 64, 9), new BlockPos(2, 64, 9));
        ServerPod c = pod(new BlockPos(0, 64, 12), new BlockPos(0, 65, 12), new BlockPos(0, 66, 12));
        System.out.println("BEFORE a " + shown(a) + " " + a.pose() + "\n b " + shown(b) + " " + b.pose() + "\n c " + shown(c));
        restart();
        System.out.println("AFTER a " + shown(Pods.in(level()).byId(a.id())) + " " + Pods.in(level()).byId(a.id()).pose() + "\n b " + shown(Pods.in(level()).byId(b.id())) + " " + Pods.in(level()).byId(b.id()).pose() + "\n c " + shown(Pods.in(level()).byId(c.id())));
    }
}

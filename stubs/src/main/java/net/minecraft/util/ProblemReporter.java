// Stand-in for Minecraft's ProblemReporter: collects problems met while reading data.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}

package dev.samp.sampphysics.riders.render;

/**
 * One corner of an entity's shadow cast on a pod: where it is, its texture spot and how dark it is.
 */
public record ShadowVertex(float x, float y, float z, float u, float v, float alpha) {
}

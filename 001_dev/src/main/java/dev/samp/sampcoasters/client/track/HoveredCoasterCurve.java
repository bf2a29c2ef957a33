package dev.samp.sampcoasters.client.track;

import com.zurrtum.create.content.trains.track.BezierConnection;

import net.minecraft.world.phys.Vec3;

/** Client: the hovered coaster curve and the hovered world position on it. */
record HoveredCoasterCurve(BezierConnection bc, Vec3 hoverWorld) {
}

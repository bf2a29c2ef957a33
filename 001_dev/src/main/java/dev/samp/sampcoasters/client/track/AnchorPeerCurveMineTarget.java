package dev.samp.sampcoasters.client.track;

import net.minecraft.core.BlockPos;

/**
 * Anchor peer-curve mining target: the mined anchor, its opposite endpoint
 * position, and the wrench flag.
 */
public record AnchorPeerCurveMineTarget(BlockPos mined, BlockPos peer, boolean wrench) {
}

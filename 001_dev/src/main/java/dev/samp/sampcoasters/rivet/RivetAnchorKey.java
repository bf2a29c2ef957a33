package dev.samp.sampcoasters.rivet;

import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Cross-sub-level rivet pair identity. Embodies a rivet's host world-cell
 * ({@link #host}), face normal, and her plot-local attachment point.
 *
 * <p>Anchor coords are stored as raw doubles (no rounding) so we remain
 * tolerant of sub-pixel attachment readings: two placements within ±0.0001
 * plot blocks of one another compare equal.</p>
 */
public record RivetAnchorKey(
    RivetHostKey host, Direction face, double lx, double ly, double lz
) {
    /**
     * host and face must be non-null; the coordinates may take any double value.
     */
    public RivetAnchorKey {
        Objects.requireNonNull(host);
        Objects.requireNonNull(face);
    }

    /**
     * The host cell is keyed against the given level, so the same placement read in another level
     * gives a different key.
     */
    public static RivetAnchorKey from(Level level, RivetPlacement.Resolved placement) {
        return new RivetAnchorKey(
            RivetHostKey.of(level, placement.host()),
            placement.face(),
            placement.lx(), placement.ly(), placement.lz());
    }

    /** Same anchor but with a translated host key (e.g. post-assembly rebind). */
    public RivetAnchorKey withHost(RivetHostKey newHost) {
        return new RivetAnchorKey(newHost, face, lx, ly, lz);
    }

    /**
     * Same anchor with face + attachment point updated; used during assembly
     * cascade after the host block rotates inside the new plot.
     */
    public RivetAnchorKey withFaceAndAttachment(Direction newFace, RivetPlacement.Attachment attachment) {
        return new RivetAnchorKey(host, newFace, attachment.lx(), attachment.ly(), attachment.lz());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // face is an enum, so identity comparison is exact. Coordinates use the tolerance test
        // below instead of exact equality.
        if (!(obj instanceof RivetAnchorKey other)) return false;
        return host.equals(other.host)
            && face == other.face
            && doubleEquals(lx, other.lx)
            && doubleEquals(ly, other.ly)
            && doubleEquals(lz, other.lz);
    }

    @Override
    public int hashCode() {
        // Coordinates compare by tolerance, so only host and face contribute to the hash.
        return Objects.hash(host, face);
    }

    /**
     * Two coordinates count as equal when they differ by less than 0.0001 blocks. For example,
     * 0.50004 matches 0.5, but 0.5002 does not.
     */
    private static boolean doubleEquals(double a, double b) {
        return Math.abs(a - b) < 1.0e-4;
    }
}

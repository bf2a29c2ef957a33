/*
 * Pairs a server chunk ticket with the last tick at which its chunk counted as inhabited. Two
 * instances are equal whenever their UUIDs match, whatever their tick or ticket.
 */
package dev.ryanhcode.sable.sublevel.system.ticket;

import java.util.UUID;

import net.minecraft.server.level.Ticket;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class InhabitedChunkTicket {
    private final UUID uuid;
    private final Ticket ticket;
    /**
     * This is the only mutable field, and equality and hash code ignore it, so it can be updated
     * while the object sits in a hash set or map.
     */
    private long lastInhabitedTick;

    public InhabitedChunkTicket(final UUID uuid, final long lastInhabitedTick, final Ticket ticket) {
        this.uuid = uuid;
        this.lastInhabitedTick = lastInhabitedTick;
        this.ticket = ticket;
    }

    public long lastInhabitedTick() {
        return this.lastInhabitedTick;
    }

    public void setLastInhabitedTick(final long lastInhabitedTick) {
        this.lastInhabitedTick = lastInhabitedTick;
    }

    public Ticket getTicket() {
        return this.ticket;
    }

    //Assume unique
    public int hashCode() {
        return this.uuid.hashCode();
    }

    public boolean equals(final Object obj) {
        if (obj instanceof InhabitedChunkTicket other) {
            // Only the UUID is compared; the ticket and the tick play no part in equality.
            return this.uuid.equals((other.uuid));
        }
        return false;
    }
}

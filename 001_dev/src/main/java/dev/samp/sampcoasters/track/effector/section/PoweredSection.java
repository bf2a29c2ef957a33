/*
 * An immutable record for a powered stretch of coaster track: an id, a mode, a percent, start and
 * end references, the committed segments it covers along path edges, a length and settings. The
 * copy methods return new records with a clamped percent or non-null settings. contains() tests
 * whether a graph hit lies on any of its segments. write() and read() round-trip one section
 * through NBT, and readList() keeps only sections that parse, have an active mode and have at
 * least one segment.
 */
package dev.samp.sampcoasters.track.effector.section;

import dev.samp.sampcoasters.track.chainlift.ChainLiftCommittedSegment;
import dev.samp.sampcoasters.track.chainlift.ChainLiftEndRef;
import dev.samp.sampcoasters.track.effector.AnchorMode;
import dev.samp.sampcoasters.track.graph.CoasterPathEdge;
import dev.samp.sampcoasters.track.graph.CoasterPathTrackFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record PoweredSection(
  long id,
  AnchorMode mode,
  int percent,
  ChainLiftEndRef startRef,
  ChainLiftEndRef endRef,
  List<ChainLiftCommittedSegment> segments,
  double length,
  SectionSettings settings
) {
  /**
   * Tolerance on the edge parameter in contains(): for a segment spanning 0.5 to 0.8, a hit at t =
   * 0.499995 still counts, since 0.5 - 1e-5 = 0.49999.
   */
  public static final double T_EPS = 1.0e-5D;
  public static final double MAX_LENGTH = 256.0D;

  /**
   * Draws again on 0 or Long.MIN_VALUE, the two ids that read() treats as absent and replaces.
   */
  public static long newId() {
    long id;
    do {
      id = ThreadLocalRandom.current().nextLong();
    } while (id == 0L || id == Long.MIN_VALUE);
    return id;
  }

  public PoweredSection withPercent(int newPercent) {
    // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
    return new PoweredSection(id, mode, Math.max(0, Math.min(100, newPercent)), startRef, endRef, segments, length, settings);
  }

  public PoweredSection withSettings(SectionSettings newSettings) {
    // Null falls back to DEFAULT so that write() can always call settings.write().
    return new PoweredSection(id, mode, percent, startRef, endRef, segments, length, newSettings == null ? SectionSettings.DEFAULT : newSettings);
  }

  public boolean contains(CoasterPathTrackFrame.GraphHit hit) {
    if (hit == null || hit.edge() == null) {
      return false;
    }
    CoasterPathEdge e = hit.edge();
    for (var s : this.segments) {
      // Edges match in either direction, so a segment stored from A to B also matches a hit on
      // edge B to A.
      boolean same = (s.edgeFrom().equals(e.from()) && s.edgeTo().equals(e.to()))
        || (s.edgeFrom().equals(e.to()) && s.edgeTo().equals(e.from()));
      if (!same) {
        continue;
      }
      // tStart may be larger than tEnd, so the range is ordered before the bounds check.
      double lo = Math.min(s.tStart(), s.tEnd());
      double hi = Math.max(s.tStart(), s.tEnd());
      if (hit.t() >= lo - T_EPS && hit.t() <= hi + T_EPS) {
        return true;
      }
    }
    return false;
  }

  public CompoundTag write() {
    CompoundTag tag = new CompoundTag();
    tag.putLong("Id", this.id);
    tag.putString("Mode", this.mode.name());
    tag.putInt("Percent", this.percent);
    CompoundTag start = new CompoundTag();
    this.startRef.write(start);
    tag.put("Start", start);
    CompoundTag end = new CompoundTag();
    this.endRef.write(end);
    tag.put("End", end);
    tag.put("Segments", ChainLiftCommittedSegment.writeList(this.segments));
    tag.putDouble("Length", this.length);
    tag.put("Settings", this.settings.write());
    return tag;
  }

  public static PoweredSection read(CompoundTag tag, BlockPos owner) {
    // A missing or reserved id gets a fresh random one, so reading the same tag twice yields
    // different ids.
    long id = tag.getLongOr("Id", 0L);
    if (id == 0L || id == Long.MIN_VALUE) {
      id = newId();
    }
    // A missing Start falls back to the owning anchor.
    ChainLiftEndRef start = tag.contains("Start") ? ChainLiftEndRef.read(tag.getCompoundOrEmpty("Start")) : ChainLiftEndRef.anchor(owner);
    return new PoweredSection(
      id,
      AnchorMode.parse(tag.getStringOr("Mode", "NONE")),
      tag.getIntOr("Percent", 100),
      start,
      ChainLiftEndRef.read(tag.getCompoundOrEmpty("End")),
      ChainLiftCommittedSegment.readList(tag.getListOrEmpty("Segments")),
      tag.getDoubleOr("Length", 0.0D),
      SectionSettings.read(tag.getCompoundOrEmpty("Settings"))
    );
  }

  public static ListTag writeList(List<PoweredSection> sections) {
    ListTag list = new ListTag();
    for (var s : sections) {
      list.add(s.write());
    }
    return list;
  }

  public static List<PoweredSection> readList(ListTag list, BlockPos owner) {
    List<PoweredSection> out = new ArrayList<>(list.size());
    for (Tag t : list) {
      if (!(t instanceof CompoundTag tag)) {
        continue;
      }
      // An exception on one entry skips only that entry, and the others still load.
      try {
        var s = PoweredSection.read(tag, owner);
        if (s.mode().isActive() && !s.segments().isEmpty()) {
          out.add(s);
        }
      } catch (RuntimeException ignored) {
      }
    }
    return out;
  }
}

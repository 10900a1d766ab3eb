/*
 * Answers whether a block lies in the clearance around visible track. blocked finds the per-level
 * Entry, first through a one-slot shortcut and then the weak-keyed map, fetches the level's
 * TrackState once, and rebuilds the packed block set with compute whenever the state's revision
 * differs from the stored one. compute marks, for every segment not hidden, vertical columns
 * within a horizontal radius of points sampled every 0.5 along its curve.
 */
package de.bradatix.park;

import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Blockpositionen rund um die sichtbaren Strecken eines Levels, die frei
 * bleiben sollen. Das Set wird je Level gecacht und bei einer neuen
 * Revision des Strecken-Graphen neu berechnet.
 */
public final class TrackKeepOut
{
    private TrackKeepOut()
    {
    }

    private static final class Entry
    {
        TrackState state;
        /**
         * MIN_VALUE makes the first query compute the set unless the state reports that exact
         * revision.
         */
        int revision = Integer.MIN_VALUE;
        LongOpenHashSet blocked = new LongOpenHashSet();
    }

    private static final Map<ServerLevel, Entry> CACHE = new WeakHashMap<>();

    // Ein-Eintrag-Abkuerzung vor der Map-Suche fuer wiederholte Abfragen im selben Level.
    private static ServerLevel lastLevel;
    private static Entry lastEntry;

    public static boolean blocked(ServerLevel level, int x, int y, int z)
    {
        Entry e = level == lastLevel ? lastEntry : null;
        if (e == null)
        {
            e = CACHE.computeIfAbsent(level, l -> new Entry());
            if (e.state == null)
            {
                e.state = TrackState.get(level);
            }
            lastLevel = level;
            lastEntry = e;
        }
        // Any revision change rebuilds the whole set, not only the edited segments.
        if (e.state.revision() != e.revision)
        {
            e.revision = e.state.revision();
            e.blocked = compute(e.state.graph());
        }
        // An empty set answers false without hashing the position.
        return !e.blocked.isEmpty() && e.blocked.contains(BlockPos.asLong(x, y, z));
    }

    static LongOpenHashSet compute(TrackGraph g)
    {
        LongOpenHashSet out = new LongOpenHashSet();
        for (TrackSegment seg : g.segments())
        {
            if (g.hidden(seg.id()))
            {
                continue;
            }
            // Haengende Bahnen brauchen mehr Raum unter der Schiene als darueber.
            boolean hanging = seg.look().hanging();
            double r = seg.look().flume() ? 1.5 : seg.type() == SegmentType.STATION ? 0.8 : 1.1;
            double below = hanging ? 3.1 : 0.9;
            double above = hanging ? 0.5 : 2.3;
            SegmentCurve curve = g.curve(seg.id());
            // Samples at 0, 0.5, 1.0 and so on; the curve's exact end is sampled only when its
            // length is a multiple of 0.5.
            for (double s = 0; s <= curve.length(); s += 0.5)
            {
                Frame f = curve.frameAt(s);
                double px = f.pos().x();
                double py = f.pos().y();
                double pz = f.pos().z();
                // For non-hanging track at y 64.0 this spans y 63 to 66; hanging track at the same
                // height spans 60 to 64.
                int y0 = (int) Math.floor(py - below);
                int y1 = (int) Math.floor(py + above);
                for (int x = (int) Math.floor(px - r); x <= (int) Math.floor(px + r); x++)
                {
                    for (int z = (int) Math.floor(pz - r); z <= (int) Math.floor(pz + r); z++)
                    {
                        // Block centers are tested: px 10.2 with r 0.8 scans x 9 to 11 and, with
                        // dz zero, keeps 9 and 10 (offsets -0.7 and 0.3) but drops 11 (1.3).
                        double dx = x + 0.5 - px;
                        double dz = z + 0.5 - pz;
                        if (dx * dx + dz * dz > r * r)
                        {
                            continue;
                        }
                        for (int y = y0; y <= y1; y++)
                        {
                            out.add(BlockPos.asLong(x, y, z));
                        }
                    }
                }
            }
        }
        return out;
    }
}

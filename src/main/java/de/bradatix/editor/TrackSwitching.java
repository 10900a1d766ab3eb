package de.bradatix.editor;

import de.bradatix.CoasterEntities;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackState;
import de.bradatix.train.BlockSystem;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.TrainSim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Weichen- und Gruppen-Umschaltung: sucht ein Ziel nah an der Spur und schaltet es um – gesperrt, solange ein Zug
 * im Weg ist.
 */
public final class TrackSwitching {
    private TrackSwitching() {}

    /** Was umzuschalten ist: entweder eine Weiche (Knoten) oder eine Segment-Gruppe. */
    public record Target(int node, SegmentGroup group, Vec pos) {}

    /** Ergebnis, für Meldungen. */
    public enum Result { SWITCHED, UNCHANGED, BLOCKED, NONE }

    /** Nächstliegendes Schaltziel innerhalb von {@code radius} um {@code pos}. */
    public static Target nearest(TrackGraph g, Vec pos, double radius) {
        Target best = null;
        // Only targets strictly inside the radius count. Switch nodes are checked first, so on a
        // tie the node wins over a group.
        double bestD = radius;
        for (TrackNode n : g.nodes()) {
            if (!g.isSwitch(n.id())) continue;
            double d = n.pose().pos().sub(pos).length();
            if (d < bestD) { bestD = d; best = new Target(n.id(), null, n.pose().pos()); }
        }
        for (SegmentGroup gr : g.groups()) {
            SegmentCurve c = g.curve(gr.active());
            Vec center = c.frameAt(c.length() / 2).pos();
            double d = center.sub(pos).length();
            if (d < bestD) { bestD = d; best = new Target(-1, gr, center); }
        }
        return best;
    }

    /**
     * Schaltet das Ziel <em>auf die gegebene Position</em>; {@code position < 0} = eins weiter zyklisch. Bei
     * gleicher Position bleibt alles unverändert.
     */
    public static Result set(ServerLevel level, Target target, int position) {
        TrackState state = TrackState.get(level);
        TrackGraph g = state.graph();
        List<TrainSim> trains = trains(level);

        if (target.group() != null) {
            // Re-read from the graph because the target may hold an outdated copy. A group that no
            // longer exists gives NONE.
            SegmentGroup gr = g.groupOf(target.group().segments().getFirst());
            if (gr == null) return Result.NONE;
            int next = position < 0 ? gr.state() + 1 : position;
            // Compares with wraparound: with 3 segments and state 2, cycling gives 3, which wraps
            // to 0.
            if (Math.floorMod(next, gr.segments().size()) == gr.state()) return Result.UNCHANGED;
            int oldSeg = gr.active();
            List<CoasterTrainEntity> riders = new ArrayList<>();
            // Every train is checked before anything changes, so a BLOCKED result leaves the graph
            // untouched.
            for (CoasterTrainEntity t : level.getEntities(CoasterEntities.TRAIN, e -> e.sim() != null)) {
                TrainSim sim = t.sim();
                // Nur Züge, die ganz und (fast) stehend auf dem alten Segment sind, wechseln mit.
                if (!touchesSegment(g, sim, oldSeg)) continue;
                TrackPos tail = g.move(sim.head, -BlockSystem.trainLength(sim) + 1).pos();
                // Above 0.5 the train counts as moving. A train that only partly lies on the old
                // segment blocks the switch.
                if (tail.segment() != oldSeg || sim.head.segment() != oldSeg || Math.abs(sim.speed) > 0.5) {
                    return Result.BLOCKED; // Zug ragt über das Segment hinaus oder fährt noch
                }
                riders.add(t);
            }
            SegmentGroup updated = gr.withState(next);
            g.putGroup(updated);
            // Mitfahrende Züge auf das neue aktive Segment umsetzen, an gleicher Stelle und angehalten.
            for (CoasterTrainEntity t : riders) {
                // The train keeps its s value and is now placed on the newly active segment.
                t.sim().head = new TrackPos(updated.active(), t.sim().head.s());
                t.sim().speed = 0;
            }
            state.changed(level);
            return Result.SWITCHED;
        }

        int node = target.node();
        if (!g.isSwitch(node)) return Result.NONE;
        int count = Math.max(g.outgoingAll(node).size(), g.incomingAll(node).size());
        int current = g.switchPosition(node);
        // Cycling wraps past the last branch. An explicit position is reduced with floorMod, so
        // position 5 with count 3 selects 2.
        int next = position < 0 ? (current + 1) % count : Math.floorMod(position, count);
        if (next == current) return Result.UNCHANGED;
        // Keine Umstellung, solange ein Zug nahe an der Weiche ist.
        if (trainNear(g, trains, node)) return Result.BLOCKED;
        g.setSwitch(node, next);
        state.changed(level);
        return Result.SWITCHED;
    }

    private static boolean touchesSegment(TrackGraph g, TrainSim sim, int seg) {
        double len = BlockSystem.trainLength(sim);
        // Den ganzen Zug in 0,5er-Schritten abtasten, nicht nur den Kopf.
        for (double d = 0; d <= len; d += 0.5) {
            if (g.move(sim.head, -d).pos().segment() == seg) return true;
        }
        return false;
    }

    private static boolean trainNear(TrackGraph g, List<TrainSim> trains, int node) {
        Vec p = g.node(node).pose().pos();
        for (TrainSim t : trains) {
            // Die ganze Zuglänge in 1er-Schritten prüfen, damit auch das Hinterteil über der Weiche zählt.
            double len = BlockSystem.trainLength(t);
            for (double d = 0; d <= len; d += 1) {
                // A train counts as near when any sample along its length is within 5 blocks, in
                // straight-line distance, of the switch node.
                if (g.frameAt(g.move(t.head, -d).pos()).pos().sub(p).length() < 5.0) return true;
            }
        }
        return false;
    }

    private static List<TrainSim> trains(ServerLevel level) {
        List<TrainSim> out = new ArrayList<>();
        for (CoasterTrainEntity t : level.getEntities(CoasterEntities.TRAIN, e -> e.sim() != null)) out.add(t.sim());
        return out;
    }

    /** Position für die Anzeige, ab 1 gezählt; eine nicht mehr vorhandene Gruppe zeigt 1. */
    public static int displayPosition(TrackGraph g, Target t) {
        if (t.group() != null) {
            SegmentGroup gr = g.groupOf(t.group().segments().getFirst());
            // State is 0-based and the display is 1-based.
            return gr == null ? 1 : gr.state() + 1;
        }
        return g.switchPosition(t.node()) + 1;
    }
}

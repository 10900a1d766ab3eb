package de.bradatix.train;

import de.bradatix.track.PlatformMove;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackTools;

/**
 * Automatic moves of segment groups under a holding train. Once a train has held on a group's active segment for
 * {@link #MOVE_DELAY} ticks and is fully on it:
 * <ul>
 *   <li>a turntable reached backwards turns to its {@link TrackTools#reversedState reversed state};</li>
 *   <li>a group that carries forward and is in state 0, reached forwards, moves to state 1.</li>
 * </ul>
 * After a move that carried the train, it departs about {@link #DEPART_AFTER_MOVE} ticks before its dispatch
 * time is up, and the group returns to state 0 once the running train has left it.
 */
public final class PlatformAutomation {

    /** Ticks of holding before the move starts. */
    public static final int MOVE_DELAY = 30;
    /** Ticks after the move before the train departs. */
    public static final int DEPART_AFTER_MOVE = 50;

    /**
     * Only one group moves at a time; while it does, tick neither starts another move nor returns
     * a group.
     */
    private int moving = -1;  // id of the group currently moving
    private int target;       // state to set
    private int ticks;

    /** The state the group under the train should move to now, or -1 = none. */
    public static int targetFor(TrackGraph g, TrainSim sim) {
        if (sim.mode != TrainSim.Mode.HOLDING || sim.holdTicks < MOVE_DELAY) return -1;
        SegmentGroup gr = g.groupOf(sim.head.segment());
        if (gr == null || gr.active() != sim.head.segment()) return -1;
        // only when the whole train is on the active segment
        if (!fullyOn(g, sim, gr)) return -1;
        // The turntable check comes first, so a turntable reached backwards turns even if its kind
        // carries forward.
        if (gr.kind() == SegmentGroup.Kind.TURNTABLE && sim.arrivedBackward) {
            return TrackTools.reversedState(g, gr);
        }
        if (gr.kind().carriesForward() && !sim.arrivedBackward && gr.state() == 0) {
            return 1;
        }
        return -1;
    }

    /** Whether any part of the train is on a segment of this group (sampled every 0.5 m). */
    public static boolean onGroup(TrackGraph g, TrainSim sim, SegmentGroup gr) {
        double len = BlockSystem.trainLength(sim);
        for (double d = 0; d <= len; d += 0.5) {
            TrackPos p = g.move(sim.head, -d).pos();
            if (gr.segments().contains(p.segment())) return true;
        }
        return false;
    }

    /** Whether the whole train is on the group's active segment (sampled every 0.5 m). */
    public static boolean fullyOn(TrackGraph g, TrainSim sim, SegmentGroup gr) {
        double len = BlockSystem.trainLength(sim);
        // The last half metre is not sampled. Example: 9.5 m samples 0 to 9.0.
        for (double d = 0; d <= len - 0.5; d += 0.5) {
            if (g.move(sim.head, -d).pos().segment() != gr.active()) return false;
        }
        return true;
    }

    public void tick(TrackGraph g, TrainSim sim) {
        if (moving >= 0) {
            SegmentGroup gr = group(g, moving);
            // If the group disappears mid-move, the move is dropped.
            if (gr == null) { moving = -1; return; }
            boolean carrying = onGroup(g, sim, gr);
            // This is reset on every tick of the move, so dispatch cannot fire before the move
            // ends.
            if (carrying) sim.holdTicks = 0; // the dispatch timer does not run during the move
            // The group state changes only once the full move duration has passed.
            if (++ticks < PlatformMove.of(g, gr, target).ticks()) return;
            SegmentGroup upd = gr.withState(target);
            g.putGroup(upd);
            // This compares against the active segment from before the move.
            if (sim.head.segment() == gr.active()) {
                // the train moved with the group: re-pin it to the new active segment
                sim.head = new TrackPos(upd.active(), sim.head.s());
                sim.speed = 0;
            }
            moving = -1;
            if (carrying) {
                // Example: with autoDispatchTicks 200 this sets holdTicks to 150, leaving 50
                // ticks. Below 50 it sets 0.
                sim.holdTicks = Math.max(0, sim.autoDispatchTicks - DEPART_AFTER_MOVE); // depart DEPART_AFTER_MOVE ticks from now
                // Cleared so a turntable is not triggered to turn again under the same train.
                sim.arrivedBackward = false;
                returnGroup = gr.id();
            }
            return;
        }
        int t = targetFor(g, sim);
        if (t >= 0) {
            // This cannot be null, because targetFor only returns a state when the head is on a
            // group.
            moving = g.groupOf(sim.head.segment()).id();
            target = t;
            ticks = 0;
            return;
        }
        // once the train runs again and has left the group, move the group back to state 0
        if (returnGroup >= 0 && sim.mode == TrainSim.Mode.RUNNING) {
            SegmentGroup gr = group(g, returnGroup);
            if (gr == null) { returnGroup = -1; return; }
            if (!onGroup(g, sim, gr)) {
                // A group already in state 0 just clears returnGroup without moving.
                if (gr.state() != 0) { moving = gr.id(); target = 0; ticks = 0; }
                returnGroup = -1;
            }
        }
    }

    /** Group that carried the train and has to return to state 0 after departure, or -1. */
    private int returnGroup = -1;

    private static SegmentGroup group(TrackGraph g, int id) {
        for (SegmentGroup gr : g.groups()) if (gr.id() == id) return gr;
        return null;
    }
}

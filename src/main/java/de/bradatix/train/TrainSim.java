package de.bradatix.train;

import de.bradatix.track.SegmentGroup;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;

/**
 * One train, simulated continuously along the track.
 *
 * <p>All cars are rigid and share one speed; the train is followed by spacing
 * positions along its path (cars roll through joints and curves like real
 * rolling stock). The simulation is split into several sub-steps per tick for
 * stability.
 */
public class TrainSim {

    public enum Mode { RUNNING, HOLDING }

    /** Front of the train; the other cars trail behind along the path. */
    public TrackPos head;
    /** Longitudinal speed in m/s; negative while rolling backwards. */
    public double speed;
    public Mode mode = Mode.RUNNING;
    /** Ticks spent in the current hold. */
    public int holdTicks;
    /** Hold time after which the train leaves on its own; negative = never. */
    public int autoDispatchTicks = 200;
    public boolean dispatchRequested;

    public final int cars;
    /** Distance between car positions along the path, metres. */
    public final double spacing;

    /**
     * Segment the train is departing from. While the head is on it, that
     * station does not stop the train again. Reset once the head has left it.
     */
    public int departingSegment = -1;
    /** Rolling resistance coefficient. */
    public double rollingFriction = 0.012;
    /** Air drag factor (v^2 term). */
    public double airDrag = 0.0006;

    /** Longitudinal acceleration of the last completed step in m/s^2. */
    public double lastAccel;

    /** Free running distance ahead for this block, set by the controller. */
    public double stopDistance = Double.POSITIVE_INFINITY;
    /**
     * Set by the controller each tick: whether the train may leave the station
     * it is standing in.
     */
    public boolean exitPermitted = true;

    /** Distance in metres covered since the current station departure. */
    public double sinceDeparture = Double.POSITIVE_INFINITY;

    public TrainSim(TrackPos head, int cars, double spacing) {
        this.head = head;
        this.cars = cars;
        this.spacing = spacing;
    }

    /** Position of the given car along the path. */
    public TrackPos carPos(TrackGraph graph, int car) {
        return graph.move(head, -car * spacing).pos();
    }

    /** Requests departure at the next occupied station. */
    public void dispatch() {
        dispatchRequested = true;
    }

    public void step(TrackGraph graph, double dt) {
        TrackSegment here0 = graph.segment(head.segment());
        if (here0 == null) {
            // The speed is kept as it is, and nothing else changes while the segment is missing.
            return; // the segment under the head is gone
        }
        // Reverser hold: wait REVERSE_WAIT_TICKS, then run backwards.
        if (mode == Mode.HOLDING && reverseAfterHold) {
            // A reverser hold ignores dispatch and exitPermitted; it always ends after 40 ticks.
            speed = 0.0;
            lastAccel = 0.0;
            if (++holdTicks >= REVERSE_WAIT_TICKS) {
                mode = Mode.RUNNING;
                reverseAfterHold = false;
                reversing = true;
            }
            return;
        }
        if (mode == Mode.HOLDING) {
            speed = 0.0;
            lastAccel = 0.0;
            holdTicks++;
            // && binds tighter than ||. A negative autoDispatchTicks leaves only a dispatch
            // request, and exitPermitted gates both.
            if (exitPermitted &&
                    (dispatchRequested || autoDispatchTicks >= 0 && holdTicks >= autoDispatchTicks)) {
                mode = Mode.RUNNING;
                // Leaving a plain (ungrouped) station restarts the distance count.
                TrackSegment here = graph.segment(head.segment());
                if (here.type() == SegmentType.STATION && graph.groupOf(here.id()) == null) {
                    sinceDeparture = 0;
                }
                dispatchRequested = false;
                // This keeps the station the train is leaving from stopping it again before the
                // head has left that segment.
                departingSegment = head.segment();
                arrivedBackward = false;
            }
            return;
        }
        double before = speed;
        // This is reset every tick because subStep subtracts it from stopDistance, so stopDistance
        // holds for this tick only. It is signed, so backing up gives room back.
        traveled = 0;
        double h = dt / SUB_STEPS;
        // This stops sub-stepping as soon as a sub-step puts the train into a hold, so the head
        // stays exactly at the stop point.
        for (int i = 0; i < SUB_STEPS && mode == Mode.RUNNING; i++) {
            subStep(graph, h);
        }
        // The divisor is the whole tick even if a hold cut the sub-steps short, so a mid-tick stop
        // reads as a smaller deceleration than it was.
        lastAccel = (speed - before) / dt;
        // This uses the average speed over the tick, e.g. 4 and 6 m/s over 0.05 s add 0.25 m;
        // because it takes the absolute value of the sum, a tick that changes direction counts
        // less than the ground covered.
        sinceDeparture += Math.abs(before + speed) / 2 * dt;
        watchProgress(graph);
    }

    /** Covered distance of the last step, metres. */
    private double traveled;

    // --- Stuck detection ------------------------------------------------------

    /**
     * Progress window: if a freely running train covers less than
     * {@link #RESCUE_PROGRESS} metres within {@link #RESCUE_WINDOW} ticks, it
     * enters {@link #rescue} mode and is pushed on.
     */
    private double windowProgress;
    private double windowTopSpeed;
    private boolean windowBackwardRide;
    private int windowTicks;

    /** Rescue mode: the train is being pushed off a spot where it got stuck. */
    public boolean rescue;
    /** The train is riding backward. */
    public boolean backwardRide;

    private void watchProgress(TrackGraph graph) {
        TrackSegment seg = graph.segment(head.segment());
        if (rescue) {
            // Rolling off - leave once it has genuinely started moving again.
            if (mode != Mode.RUNNING || seg == null || speed > 6.5) {
                rescue = false;
            }
            return;
        }
        // The negated comparison also counts a NaN stopDistance as expected to stand still.
        boolean expectedStill = mode != Mode.RUNNING || reversing || !(stopDistance > 12);
        if (expectedStill) {
            windowTicks = 0;
            windowProgress = 0;
            windowTopSpeed = 0;
            windowBackwardRide = false;
            return;
        }
        windowProgress += traveled;
        windowTopSpeed = Math.max(windowTopSpeed, Math.abs(speed));
        // Remember whether the window contained a backward ride.
        windowBackwardRide |= backwardRide;
        if (++windowTicks < RESCUE_WINDOW) {
            return;
        }
        // Stuck: too little ground covered, unless it moved fast while riding backward.
        boolean moved = windowTopSpeed >= 2.0;
        // Trigger: less than 4 m of net (signed) progress in 200 ticks. A window that reached 2
        // m/s while riding backward is not counted as stuck.
        if (rescueEnabled && windowProgress < RESCUE_PROGRESS && (!moved || !windowBackwardRide)) {
            rescue = true;
        }
        windowTicks = 0;
        windowProgress = 0;
        windowTopSpeed = 0;
        windowBackwardRide = false;
    }

    /** When false, rescue mode is never entered. */
    public boolean rescueEnabled = true;

    private void subStep(TrackGraph graph, double dt) {
        // This is checked every sub-step, so the station's re-stop guard clears as soon as the
        // head crosses onto another segment.
        if (head.segment() != departingSegment) {
            departingSegment = -1;
        }
        // Mean forward slope along the whole train.
        double slope = 0;
        // Every car contributes, so one car on a segment switches its effect on for the whole
        // rigid train.
        boolean flume = false, chain = false, lsm = false, brake = false, station = false, reverser = false;
        // brakeSpeed starts at MAX_VALUE so that min() picks the slowest brake. It is read only
        // when a brake was found.
        double chainSpeed = 0, lsmSpeed = 0, brakeSpeed = Double.MAX_VALUE, stationSpeed = 0, reverserSpeed = 0;
        for (int car = 0; car < cars; car++) {
            TrackPos pos = carPos(graph, car);
            slope += graph.frameAt(pos).tangent().y();
            TrackSegment seg = graph.segment(pos.segment());
            if (seg.look().flume()) {
                flume = true;
            }
            switch (seg.type()) {
                case CHAIN_LIFT -> {
                    chain = true;
                    chainSpeed = Math.max(chainSpeed, seg.speed());
                }
                case LSM_LAUNCH -> {
                    lsm = true;
                    if (Math.abs(seg.speed()) > Math.abs(lsmSpeed)) {
                        lsmSpeed = seg.speed();
                    }
                }
                case BRAKE -> {
                    brake = true;
                    brakeSpeed = Math.min(brakeSpeed, seg.speed());
                }
                case STATION -> {
                    station = true;
                    stationSpeed = Math.max(stationSpeed, seg.speed());
                }
                case REVERSER -> {
                    reverser = true;
                    reverserSpeed = Math.max(reverserSpeed, seg.speed());
                }
                default -> {
                }
            }
        }
        // The slope is averaged per car, so cars must be at least 1; with 0 the slope becomes NaN.
        slope /= cars;

        double v = speed;
        // Gravity favours or hinders progress.
        v -= G * slope * dt;
        // Resistance only while actually moving, never tips a train into reverse.
        double resistance = (rollingFriction * G + airDrag * v * v) * dt;
        if (Math.abs(v) <= resistance) {
            v = 0;
        } else {
            v -= Math.signum(v) * resistance;
        }

        // Launch and chain lift drive. A negative launch speed pushes the train backward.
        if (lsm && lsmSpeed >= 0 && v < lsmSpeed) {
            v = Math.min(lsmSpeed, v + LSM_ACCEL * dt);
        }
        if (lsm && lsmSpeed < 0 && v > lsmSpeed) {
            v = Math.max(lsmSpeed, v - LSM_ACCEL * dt);
        }
        if (chain && v < chainSpeed) {
            // A chain takes the train straight to its speed, with no ramp.
            v = chainSpeed;
        }
        if (station && !reversing && slope > 0.15 && v < stationSpeed && v > -1.0) {
            // On an uphill platform the station tyres carry the train at station speed.
            v = stationSpeed;
        }
        if (station && !reversing && v < 0 && v > -0.5) {
            // A slow backward roll in a station is pulled back toward station speed.
            v = Math.min(stationSpeed, v + TIRE_ACCEL * dt);
        }

        // Station and brake tyres: moving forward (or reversing) they pull the
        // train toward the segment speed and cap it there; rolling backward they
        // brake the roll.
        if (v >= 0 || reversing) {
            if (station && v < stationSpeed) {
                v = Math.min(stationSpeed, v + TIRE_ACCEL * dt);
            }
            if (brake && v > brakeSpeed) {
                // A brake in a flume acts harder.
                double decel = BRAKE_DECEL * (flume ? FLUME_CURRENT : 1.0);
                v = Math.max(brakeSpeed, v - decel * dt);
            }
            // Brake tyres keep the train moving at no less than 2 m/s.
            double creep = Math.max(2.0, brakeSpeed);
            if (brake && v < creep) {
                v = Math.min(creep, v + TIRE_ACCEL * dt);
            }
            if (station && v > stationSpeed) {
                v = Math.max(stationSpeed, v - BRAKE_DECEL * dt);
            }
        } else if (backwardRide) {
            // Riding backward: brakes and stations cap the backward speed.
            if (brake && v < -brakeSpeed) {
                v = Math.min(-brakeSpeed, v + BRAKE_DECEL * dt);
            }
            if (station && v < -stationSpeed) {
                v = Math.min(-stationSpeed, v + BRAKE_DECEL * dt);
            }
            if (station && v > -stationSpeed && v < 0) {
                v = Math.max(-stationSpeed, v - TIRE_ACCEL * dt);
            }
        } else if (station || brake) {
            // Rolling back unintentionally: stop the roll, then creep forward again.
            v = Math.min(0, v + BRAKE_DECEL * dt);
            if (v == 0) {
                // After a roll-back stops, the train gets only BRAKE_CREEP*dt of forward speed
                // this sub-step, and the tyres above take over from there.
                v = Math.min(station ? stationSpeed : Math.max(2.0, brakeSpeed), BRAKE_CREEP * dt);
            }
        }
        // Reverser: while reversing the train runs backward at its speed;
        // otherwise it caps the arrival speed and keeps the train moving at 2 m/s.
        if (reversing) {
            if (reverser) {
                // min lets the train back off faster than the reverser speed but never slower.
                v = Math.min(v, -reverserSpeed);
            } else {
                reversing = false; // left the reverser - reversal ends
            }
        } else if (reverser && v > reverserSpeed) {
            v = Math.max(reverserSpeed, v - BRAKE_DECEL * dt);
        } else if (reverser && v < 2.0) {
            // This also turns a backward roll on a reverser into 2 m/s forward, so the train
            // always reaches the hold point.
            v = 2.0;
        }

        // Flumes: the current pushes a slow train up to the current speed.
        if (flume && !reversing && !station && !brake && v < FLUME_CURRENT) {
            v = Math.min(FLUME_CURRENT, v + TIRE_ACCEL * dt);
        }
        // On level flume track a faster train is dragged down toward the current speed.
        if (flume && !chain && Math.abs(slope) < 0.12 && v > FLUME_CURRENT) {
            // Example: at 5 m/s the train slows by 0.4*2.5+0.5 = 1.5 m/s^2 until it reaches 2.5
            // m/s.
            v = Math.max(FLUME_CURRENT, v - (FLUME_DRAG * (v - FLUME_CURRENT) + 0.5) * dt);
        }

        // On drive segments the block hold flag clears; elsewhere a train held
        // back by the block cap creeps on at up to 2 m/s.
        if (brake || station || chain || lsm || reverser) {
            blockHeld = false;
        } else if (blockHeld && !reversing && v < 2.0) {
            v = Math.min(2.0, Math.max(0.0, v) + TIRE_ACCEL * dt);
        }
        // Rescue: stop a backward roll, then push forward at rescue speed.
        if (rescue && !reversing && v < -1.0) {
            v = Math.min(0, v + 16.0 * dt);
        } else if (rescue && !reversing && v < RESCUE_SPEED) {
            v = RESCUE_SPEED;
        }
        // Cap the speed so the train can stop within the free distance ahead.
        double advance = stopDistance - traveled;
        if (v > 0 && advance < Double.POSITIVE_INFINITY) {
            // This is the speed from which braking at 4 m/s^2 stops within the distance ahead (v^2
            // = 2*4*d), e.g. 8 m ahead allows 8 m/s.
            double cap = Math.sqrt(BRAKE_DECEL * Math.max(0, advance));
            // Under 2 cm the train is stopped outright instead of crawling toward the limit.
            if (advance <= 0.02) {
                cap = 0;
            }
            if (cap < v && !brake && !station && !chain && !lsm && !reverser) {
                // The cap held the train back outside drive segments.
                blockHeld = true;
            }
            v = Math.min(v, cap);
        }

        // Reversing or a negative launch is a backward ride; real forward speed
        // ends one; starting to roll back counts only where the track ahead ends.
        if (reversing || lsm && lsmSpeed < 0) {
            backwardRide = true;
        } else if (v > 0.5) {
            backwardRide = false;
        } else if (v < 0 && speed >= 0) {
            TrackSegment head0 = graph.segment(head.segment());
            // A backward ride starts by itself only when no segment continues from the head
            // segment's end node.
            if (head0 != null && graph.outgoing(head0.to()) == null) {
                backwardRide = true;
            }
        }

        TrackGraph.Move move = graph.move(head, v * dt);
        traveled += v * dt;
        int prevSegment = head.segment();
        head = move.pos();
        if (head.segment() != prevSegment) {
            // This runs only when the head changes segment, with the segment it left and the one
            // it landed on.
            trail(graph, prevSegment, head.segment(), v);
        }
        if (move.blocked()) {
            v = 0;
            // Running into a track end is not a stuck train.
            rescue = false;
        }
        // Stop backing if the rear car is at a track end.
        if (v < 0 && graph.move(head, -(cars - 1) * spacing).blocked()) {
            v = 0;
        }
        TrackSegment now = graph.segment(head.segment());
        // Forward onto a reverser: stop 1 m before its end and wait to reverse.
        if (now.type() == SegmentType.REVERSER && !reversing && v >= 0) {
            // This uses max(0, ...) so a reverser shorter than 1 m still gives a valid position.
            double buffer = graph.curve(now.id()).length() - 1;
            if (head.s() >= buffer) {
                head = new TrackPos(now.id(), Math.max(0, buffer));
                v = 0;
                mode = Mode.HOLDING;
                reverseAfterHold = true;
                holdTicks = 0;
            }
        }
        // Backing into a station: stop where the whole train fits behind the head.
        if (now.type() == SegmentType.STATION && now.id() != departingSegment
                && v < 0 && !reversing && backwardRide) {
            double len = graph.curve(now.id()).length();
            // Example: 4 cars at 3 m spacing give 9 + 2 = 11, so the rear car stops at 2 m, unless
            // the segment is shorter than 12 m.
            double backStop = Math.min(len - 1, (cars - 1) * spacing + 1 + 1);
            if (head.s() <= backStop) {
                head = new TrackPos(now.id(), Math.max(0, backStop));
                v = 0;
                mode = Mode.HOLDING;
                holdTicks = 0;
                arrivedBackward = true;
            }
        }
        // Forward into a station: hold once the head passes the stop point.
        if (now.type() == SegmentType.STATION && now.id() != departingSegment && v >= 0) {
            double stop = stationStop(graph, now.id(), cars, spacing);
            if (head.s() >= stop) {
                // Back off by this sub-step's travel, but not before the stop point.
                head = new TrackPos(now.id(), Math.max(0, Math.max(stop,
                        Math.min(head.s() - Math.max(0, v) * dt, graph.curve(now.id()).length() - 1))));
                v = 0;
                mode = Mode.HOLDING;
                holdTicks = 0;
            }
        }
        speed = v;

    }

    /** Set when the train trailed through a switch and threw it. */
    public boolean switchesChanged;

    private void trail(TrackGraph graph, int fromSeg, int toSeg, double v) {
        if (v > 0) {
            // Merging: the branch was trailed onto.
            int node = graph.segment(toSeg).from();
            if (graph.incomingAll(node).size() > 1 && graph.trailThrough(node, fromSeg)) {
                switchesChanged = true;
            }
        } else if (v < 0) {
            // Backing through a diverging node.
            int node = graph.segment(toSeg).to();
            if (graph.outgoingAll(node).size() > 1 && graph.trailBackThrough(node, fromSeg)) {
                switchesChanged = true;
            }
        }
    }

    // --- Constants ------------------------------------------------------------

    /** Sub-steps per tick. */
    private static final int SUB_STEPS = 4;

    /** Tyre acceleration in m/s^2. */
    public static final double TIRE_ACCEL = 2.0;

    public static final double LSM_ACCEL = 12.0;
    public static final double BRAKE_DECEL = 8.0;
    /** Forward creep rate after a stopped backward roll on a brake or station. */
    public static final double BRAKE_CREEP = 2.0;

    public static final double G = 9.81;
    public static final double STOP_DECEL = 4.0;

    /** Flume current speed, m/s. */
    public static final double FLUME_CURRENT = 2.5;
    /** Drag factor pulling a fast flume train down toward the current speed. */
    public static final double FLUME_DRAG = 0.4;

    /** Gap ahead of the train head in a plain station. */
    public static final double STATION_FRONT_GAP = 3.6;
    /** Gap kept to the end of a station segment. */
    public static final double STATION_STOP_MARGIN = 1.0;

    /** Stop point of the train head in a station segment. */
    public static double stationStop(TrackGraph g, int segment, int cars, double spacing) {
        // Plain example with 4 cars at 3 m: on a 30 m segment, max(min(29, 12.6), 26.4) = 26.4; on
        // a 10 m segment it is 9.
        double len = g.curve(segment).length();
        double trainLen = (cars - 1) * spacing;
        SegmentGroup group = g.groupOf(segment);
        if (group != null) {
            // Transfer tables and turntables stop the train near the segment end;
            // other groups centre it.
            boolean aligned = group.kind() == SegmentGroup.Kind.TRANSFER
                    || group.kind() == SegmentGroup.Kind.TURNTABLE;
            // Centred example: len 30 and trainLen 9 give 19.5, leaving the train from 10.5 to
            // 19.5.
            double stop = aligned ? len - STATION_STOP_MARGIN
                    : Math.min(len - STATION_STOP_MARGIN, (len + trainLen) / 2);
            return Math.max(0, stop);
        }
        // Plain station: the train fits behind the head, but the head stays
        // within the front gap of the segment end.
        return Math.max(0, Math.max(
                Math.min(len - STATION_STOP_MARGIN, trainLen + STATION_FRONT_GAP),
                len - STATION_FRONT_GAP));
    }

    /** Forward speed pushed in rescue mode. */
    public static final double RESCUE_SPEED = 5.0;
    /** Length of the progress window, ticks. */
    public static final int RESCUE_WINDOW = 200;
    /** Minimum distance in metres to cover within a progress window. */
    public static final double RESCUE_PROGRESS = 4.0;

    /** Ticks to wait at a reverser before reversing. */
    public static final int REVERSE_WAIT_TICKS = 40;
    /** The current hold is at a reverser and ends in reversing. */
    public boolean reverseAfterHold;
    /** Running backward off a reverser. */
    public boolean reversing;
    /** The block speed cap held the train back. */
    public boolean blockHeld;
    /** The train stopped in a station while riding backward. */
    public boolean arrivedBackward;

}

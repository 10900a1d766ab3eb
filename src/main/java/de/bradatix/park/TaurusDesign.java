/*
 * Builds the Taurus circuit into a track graph in two passes. plan gives the waypoints as forward,
 * right and up offsets from the start. buildWith makes one node per waypoint, links each node to
 * the next and the last back to the first, sets launch, tire and trim speeds, then resmooths the
 * nodes. build first runs buildWith on a throwaway graph without speeds and lets speedsAtNodes
 * drive a simulated train round it; a second buildWith on the real graph then gives unbanked
 * curves a roll matched to the measured speed.
 */
package de.bradatix.park;

import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackNode;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackTools;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.TrainSim;

import java.util.ArrayList;
import java.util.List;

/**
 * Der Taurus: Bahn mit zwei LSM-Beschleunigungen, Reifenantrieb nach der
 * Station und mehreren Trimmbremsen.
 *
 * <p>Ein Simulations-Probelauf ueber einen Wegwerf-Graphen misst, wie schnell
 * der Zug an jedem Knoten faehrt; diese Geschwindigkeit bestimmt die noetige
 * Querneigung (tan(bank) = v^2 k / g, gekappt bei 85 Grad).</p>
 */
public final class TaurusDesign
{
    /**
     * Speeds are in m/s, since trim values are divided by 3.6 before use; LAUNCH2 is therefore 117
     * km/h.
     */
    public static final double LAUNCH1 = 22.22222222222222;
    public static final double LAUNCH2 = 32.5;
    /**
     * Target speed set on every segment whose element is "tires".
     */
    public static final double TIRE_SPEED = 4.0;
    /**
     * Cap in degrees on a roll derived from probe speed; explicit banks in the plan are not
     * capped.
     */
    private static final double MAX_BANK = 85.0;

    private TaurusDesign()
    {
    }

    /** Segment-IDs der Station und der beiden Launch-Sektionen. */
    public record Built(int stationSegment, int launch1, int launch2)
    {
    }

    /**
     * One waypoint: offsets along the start heading, to its right and upward. A NaN bank asks
     * buildWith to derive the roll from probe speeds, fixed marks a straight whose node points at
     * the next waypoint, and element names the element of the segment starting here.
     */
    record P(double fwd, double right, double up, SegmentType type, double bank, boolean fixed, String element)
    {
        static P p(double f, double r, double u)
        {
            return new P(f, r, u, SegmentType.NORMAL, Double.NaN, false, "");
        }

        static P p(double f, double r, double u, double bank)
        {
            return new P(f, r, u, SegmentType.NORMAL, bank, false, "");
        }

        /** Trimmbremse auf die angegebene Geschwindigkeit in km/h. */
        static P trim(double f, double r, double u, double kmh)
        {
            // The km/h value travels inside the element string, so 50 becomes "trim:50.0";
            // buildWith parses it back after the five-character prefix.
            return new P(f, r, u, SegmentType.BRAKE, Double.NaN, false, "trim:" + kmh);
        }

        static P tires(double f, double r, double u, double bank)
        {
            return new P(f, r, u, SegmentType.BRAKE, bank, false, "tires");
        }

        /**
         * Bank 0 with fixed set keeps this node unsmoothed, and for station, launch and brake
         * types the following node is aimed along this straight too.
         */
        static P straight(double f, double r, double u, SegmentType type, String element)
        {
            return new P(f, r, u, type, 0.0, true, element);
        }
    }

    /** Der Grundriss relativ zum Startpunkt: vorwaerts, rechts, oben. */
    static List<P> plan()
    {
        // Order matters: waypoint i starts segment i, which runs to waypoint i+1, and the last
        // waypoint connects back to the station at the origin.
        List<P> w = new ArrayList<>();
        w.add(P.straight(0, 0, 0, SegmentType.STATION, "station"));
        w.add(P.tires(32, 0, 0, 0));
        w.add(P.tires(39, -5, 0, 20));
        w.add(P.tires(38, -13, 0, 20));
        w.add(P.tires(30, -18, 0, 10));
        w.add(P.straight(8, -17, 0, SegmentType.LSM_LAUNCH, "launch"));
        w.add(P.p(-32, -17, 0, 0));
        w.add(P.p(-50, -20, 3));
        w.add(P.p(-64, -30, 10));
        w.add(P.p(-62, -46, 17));
        w.add(P.p(-46, -55, 20));
        w.add(P.p(-18, -57, 4));
        w.add(P.p(8, -55, 12));
        w.add(P.p(30, -48, 4));
        w.add(P.trim(40, -38, 5, 50));
        w.add(P.p(46, -24, 7));
        w.add(P.p(44, -6, 9));
        w.add(P.p(32, 8, 8));
        w.add(P.p(12, 14, 5));
        w.add(P.p(-10, 15, 5));
        w.add(P.p(-32, 13, 8));
        w.add(P.trim(-50, 14, 8, 45));
        w.add(P.p(-66, 10, 5));
        w.add(P.p(-76, 0, 2));
        w.add(P.p(-70, -8, 0));
        w.add(P.straight(-62, -8, 0, SegmentType.LSM_LAUNCH, "launch"));
        w.add(P.straight(-4, -8, 0, SegmentType.NORMAL, ""));
        w.add(P.p(16, -8, 3));
        w.add(P.p(34, -8, 12));
        w.add(P.p(50, -6, 23));
        w.add(P.p(62, 6, 30));
        w.add(P.p(56, 22, 26));
        w.add(P.p(36, 31, 14));
        w.add(P.p(12, 33, 9));
        w.add(P.trim(-14, 32, 13, 50));
        w.add(P.p(-38, 28, 9));
        w.add(P.p(-48, 16, 14));
        w.add(P.p(-50, -4, 11));
        w.add(P.p(-44, -24, 8));
        w.add(P.p(-28, -38, 7));
        w.add(P.p(-6, -42, 6));
        w.add(P.p(16, -36, 5));
        w.add(P.p(30, -22, 4));
        w.add(P.p(36, -4, 4));
        w.add(P.p(30, 14, 4));
        w.add(P.p(14, 44, 3));
        w.add(P.p(-12, 48, 3));
        w.add(P.trim(-38, 42, 2, 40));
        w.add(P.p(-50, 26, 2));
        w.add(P.p(-52, 10, 1));
        w.add(P.p(-48, 2, 0));
        w.add(P.straight(-42, 1, 0, SegmentType.BRAKE, "brake"));
        w.add(P.p(-8, 0, 0, 0));
        return w;
    }

    /**
     * Both passes derive positions identically from start and facing, so probe nodes match the
     * real nodes one to one.
     */
    public static Built build(TrackGraph g, Vec start, Vec facing)
    {
        // Probe: erst ohne gemessene Geschwindigkeiten bauen, durchfahren, dann die
        // Querneigung aus der gemessenen Geschwindigkeit entwerfen.
        TrackGraph probe = new TrackGraph();
        Built pb = buildWith(probe, start, facing, null);
        // speeds is indexed like the plan list; buildWith relies on that.
        double[] speeds = speedsAtNodes(probe, pb);
        return buildWith(g, start, facing, speeds);
    }

    /** Hoechste Geschwindigkeit je Knoten aus einem Probelauf. */
    private static double[] speedsAtNodes(TrackGraph g, Built b)
    {
        List<Integer> order = new ArrayList<>();
        // Walk outgoing segments from the station's start node to list nodes in track order; the
        // station is the first waypoint and nodes are added in plan order, so index k here is
        // waypoint k. The 1000 cap ends the walk if it never returns to the start.
        int n = g.segment(b.stationSegment()).from();
        do
        {
            order.add(n);
            n = g.outgoing(n).to();
        }
        while (n != order.getFirst() && order.size() < 1000);
        double[] out = new double[order.size()];
        // The train starts 1 unit before the end of the station segment, is put on hold and then
        // dispatched.
        TrainSim t = new TrainSim(new TrackPos(b.stationSegment(),
            g.curve(b.stationSegment()).length() - 1), 4, CoasterTrainEntity.CAR_SPACING);
        t.mode = TrainSim.Mode.HOLDING;
        t.dispatch();
        boolean left = false;
        // At most 8000 steps of 0.05, 400 in total; the loop stops earlier once the train has been
        // RUNNING and its mode changes again, which ends the lap.
        for (int i = 0; i < 8000; i++)
        {
            t.step(g, 0.05);
            if (t.mode == TrainSim.Mode.RUNNING)
            {
                left = true;
            }
            else if (left)
            {
                break;
            }
            // A speed counts for a node only while car 1 is within 1.5 of the start of that node's
            // outgoing segment; the highest value is kept, and unreached nodes stay 0, which
            // buildWith treats as no measurement.
            TrackPos mid = t.carPos(g, 1);
            TrackSegment seg = g.segment(mid.segment());
            int k = order.indexOf(seg.from());
            if (k >= 0 && mid.s() < 1.5)
            {
                out[k] = Math.max(out[k], Math.abs(t.speed));
            }
        }
        return out;
    }

    private static Built buildWith(TrackGraph g, Vec start, Vec facing, double[] speeds)
    {
        // Facing is flattened to the horizontal, so only its heading matters; right is the
        // horizontal perpendicular the plan's right offsets run along.
        Vec fwd = new Vec(facing.x(), 0, facing.z()).normalize();
        Vec right = fwd.cross(Vec.UP).normalize();
        List<P> plan = plan();
        List<Vec> pos = new ArrayList<>();
        for (P p : plan)
        {
            pos.add(start.add(fwd.mul(p.fwd()))
                .add(right.mul(p.right()))
                .add(Vec.UP.mul(p.up())));
        }
        List<Integer> nodes = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++)
        {
            P p = plan.get(i);
            Vec next = pos.get((i + 1) % pos.size());
            // Fixed waypoints point at the next waypoint; the others get fwd as a placeholder
            // heading and are marked smooth.
            Vec dir = p.fixed() ? next.sub(pos.get(i)) : fwd;
            P before = plan.get((i - 1 + plan.size()) % plan.size());
            // After a station, launch or brake straight, the node is aimed along the chord from
            // the previous waypoint and left unsmoothed so the straight ends straight; a fixed
            // NORMAL straight does not count.
            boolean endOfStraight = before.fixed() && before.type() != SegmentType.NORMAL;
            if (endOfStraight)
            {
                dir = pos.get(i).sub(pos.get((i - 1 + plan.size()) % plan.size()));
            }
            boolean smooth = !p.fixed() && !endOfStraight;
            double roll = Double.NaN;
            // Derived roll needs probe speeds, no explicit bank, a non-straight waypoint and a
            // positive measured speed; the probe pass passes null and skips this.
            if (speeds != null && Double.isNaN(p.bank()) && !p.fixed() && i < speeds.length
                && speeds[i] > 0)
            {
                // k aus den Nachbarsegmenten; Vorzeichen nach der Kurvenrichtung.
                Vec prev = pos.get((i - 1 + pos.size()) % pos.size());
                Vec a = new Vec(pos.get(i).x() - prev.x(), 0, pos.get(i).z() - prev.z());
                Vec b = new Vec(next.x() - pos.get(i).x(), 0, next.z() - pos.get(i).z());
                double turn = Vec.signedAngle(a.normalize(), b.normalize(), Vec.UP);
                double len = (a.length() + b.length()) / 2;
                // Curvature is the horizontal turn angle between incoming and outgoing chords over
                // their mean length: 0.5 rad with chords of 20 and 20 gives 0.025.
                double curvature = len > 0 ? Math.abs(turn) / len : 0;
                // From tan(bank) = v²k/G, so v²k equal to G gives 45 degrees; a positive signed
                // turn gives a negative roll.
                double bank = Math.toDegrees(Math.atan(speeds[i] * speeds[i] * curvature / TrainSim.G));
                roll = turn > 0 ? -Math.min(MAX_BANK, bank) : Math.min(MAX_BANK, bank);
            }
            else if (!Double.isNaN(p.bank()))
            {
                // Explicit bank: magnitude as given, sign from the turn direction as above. Fixed
                // waypoints carry bank 0 and end up here as well; a waypoint with neither keeps a
                // NaN roll.
                Vec prev = pos.get((i - 1 + pos.size()) % pos.size());
                Vec a = new Vec(pos.get(i).x() - prev.x(), 0, pos.get(i).z() - prev.z()).normalize();
                Vec b = new Vec(next.x() - pos.get(i).x(), 0, next.z() - pos.get(i).z()).normalize();
                roll = Vec.signedAngle(a, b, Vec.UP) > 0 ? -p.bank() : p.bank();
            }
            // The node is created with zero roll and at once replaced under the same id by a copy
            // carrying the computed roll and smooth flag.
            TrackNode n = g.addNode(Pose.level(pos.get(i),
                new Vec(dir.x(), 0, dir.z()).normalize(), 0), smooth);
            g.putNode(new TrackNode(n.id(), n.pose(), smooth, roll));
            nodes.add(n.id());
        }
        int station = -1;
        int launch1 = -1;
        int launch2 = -1;
        for (int i = 0; i < plan.size(); i++)
        {
            P p = plan.get(i);
            // Segment i joins node i to node i+1; the modulo closes the loop from the last
            // waypoint to the station.
            TrackSegment seg = g.connectAny(nodes.get(i), nodes.get((i + 1) % nodes.size()),
                p.type(), 1);
            // launch1 is still -1 while the first launch segment is handled, as it is assigned
            // only further down, so that section gets LAUNCH1 and the later one LAUNCH2.
            if (p.type() == SegmentType.LSM_LAUNCH)
            {
                // Erster Start auf 80 km/h, die zweite Sektion auf LAUNCH2.
                seg = seg.withSpeed(launch1 < 0 ? LAUNCH1 : LAUNCH2);
            }
            if (p.element().equals("tires"))
            {
                seg = seg.withSpeed(TIRE_SPEED);
            }
            if (p.element().startsWith("trim:"))
            {
                // "trim:50.0" yields 50.0 / 3.6 ≈ 13.89 m/s, and the element becomes "brake".
                seg = seg.withSpeed(Double.parseDouble(p.element().substring(5)) / 3.6)
                    .withElement("brake");
            }
            // All other waypoints keep their own element name, which may be empty.
            if (!p.element().startsWith("trim:"))
            {
                seg = seg.withElement(p.element());
            }
            // withSpeed and withElement return new segment values, so the result must be stored
            // back.
            g.replaceSegment(seg);
            if (p.type() == SegmentType.STATION)
            {
                station = seg.id();
            }
            if (p.type() == SegmentType.LSM_LAUNCH)
            {
                if (launch1 < 0)
                {
                    launch1 = seg.id();
                }
                else
                {
                    launch2 = seg.id();
                }
            }
        }
        // Resmoothing runs only after every segment has been stored, so no node is resmoothed
        // while one of its segments is missing.
        for (int id : nodes)
        {
            TrackTools.resmooth(g, id);
        }
        // Ids stay -1 if the plan has no station or fewer than two launches.
        return new Built(station, launch1, launch2);
    }
}

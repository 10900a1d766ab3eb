package de.bradatix.element;

import de.bradatix.math.Pose;
import de.bradatix.math.Vec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

/**
 * Element library.
 * <p>
 * Each builder follows a start pose. It takes the start direction projected onto the horizontal
 * plane and returns the poses of the element after the start, together with the tension for the
 * curve through them.
 */
public final class Elements {

    /** Poses of an element (start pose excluded) and the curve tension between them. */
    public record Result(List<Pose> poses, double tension) {}

    /** Height of the heart line above the rail. */
    public static final double HEARTLINE = 1.1;

    private Elements() {}

    /**
     * Smoothstep ease: zero slope at both ends.
     */
    private static double smoothstep(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Parameter warp with zero slope at both ends: quadratic over the first and last {@code ease}
     * of the range, linear in between.
     */
    private static double easeShare(double t, double ease) {
        // Zero ease would divide by zero below, so it means no warp.
        if (ease < 1e-9) return t;
        // The pieces meet at t = ease with value ease / (2(1 - ease)) and slope 1 / (1 - ease), so
        // the warp has no kinks. For example, ease 0.25 maps 0.25 to about 0.167 and 0.5 to 0.5.
        // If ease exceeds 0.5 the end ranges overlap and this first branch wins.
        if (t < ease) return t * t / (2 * ease * (1 - ease));
        if (t > 1 - ease) return 1 - (1 - t) * (1 - t) / (2 * ease * (1 - ease));
        return (t - ease / 2) / (1 - ease);
    }

    /**
     * Unit-radius arc turning through {@code total} radians with eased heading. Returns
     * {@code out[k] = {x, y, heading}} for k = 0..steps and the arc length in
     * {@code out[steps + 1][0]}.
     */
    static double[][] easedArc(double total, int steps, double softness) {
        // Turns beyond 1.5 pi get no easing. Otherwise ease = softness * min(0.25, 0.35 /
        // |total|); for example, total pi with softness 1 gives about 0.111.
        double ease = Math.abs(total) > 1.5 * Math.PI ? 0 : softness * Math.min(0.25, 0.35 / Math.max(1e-6, Math.abs(total)));
        int sub = 64;
        int n = steps * sub;
        double[][] out = new double[steps + 2][3];
        double x = 0, y = 0;
        // Midpoint-rule integration of a unit-speed path over the parameter 0..1, with 64 substeps
        // per output step. Until scaled, x and y are in units of the whole path length.
        for (int i = 1; i <= n; i++) {
            double th = total * easeShare((i - 0.5) / n, ease);
            x += Math.cos(th) / n;
            y += Math.sin(th) / n;
            if (i % sub == 0) {
                int k = i / sub;
                out[k][0] = x;
                out[k][1] = y;
                // The heading at each output step comes straight from the warp rather than from
                // the integration.
                out[k][2] = total * easeShare((double) k / steps, ease);
            }
        }
        double chord = Math.hypot(x, y);
        double arcChord = 2 * Math.abs(Math.sin(total / 2));
        // Eased arcs are scaled so their end chord matches the circular arc's chord;
        // otherwise (or for degenerate chords) the length is the plain arc length.
        double length = (ease == 0 || chord < 1e-6 || arcChord < 1e-6) ? Math.abs(total) : arcChord / chord;
        // Row 0 stays at the origin. Row steps + 1 is not scaled and holds only the length.
        for (int k = 0; k <= steps; k++) {
            out[k][0] *= length;
            out[k][1] *= length;
        }
        out[steps + 1][0] = length;
        return out;
    }

    /**
     * Curve tension for poses spaced {@code arc} radians apart on a circle.
     */
    static double arcTension(double arc) {
        // The ratio tends to 1 for small arcs and grows with the arc: pi/4 gives about 1.040 and
        // pi/2 about 1.172. The arc must be non-zero, since 0 gives 0/0.
        return 4 * Math.tan(arc / 4) / (2 * Math.sin(arc / 2));
    }

    /**
     * Vertical loop of radius {@code radius}, shifting sideways by {@code lateral} over the loop.
     */
    public static Result loop(Pose start, double radius, double lateral) {
        var f = horizontal(start.dir());
        var u = Vec.UP;
        var rt = f.cross(u);
        int steps = 8;
        var poses = new ArrayList<Pose>();
        for (int k = 1; k <= steps; k++) {
            double th = 2 * Math.PI * k / steps;
            double side = lateral * th / (2 * Math.PI);
            var pos = start.pos()
                .add(f.mul(radius * Math.sin(th)))
                .add(u.mul(radius * (1 - Math.cos(th))))
                .add(rt.mul(side));
            // dir is the derivative of pos in th, so the lateral drift shows in the tangent.
            var dir = f.mul(radius * Math.cos(th))
                .add(u.mul(radius * Math.sin(th)))
                .add(rt.mul(lateral / (2 * Math.PI)));
            var up = f.mul(-Math.sin(th)).add(u.mul(Math.cos(th)));
            // The last pose is level and upright but keeps the full lateral offset.
            poses.add(k == steps ? new Pose(pos, f, u) : new Pose(pos, dir, up));
        }
        return new Result(poses, arcTension(2 * Math.PI / steps));
    }

    /**
     * Helix: {@code turns} circles of radius {@code radius}, dropping {@code drop} with eased start
     * and end, banked by {@code bankDeg} with smoothstep ramps in and out.
     */
    public static Result helix(Pose start, double radius, double turns, double drop, boolean right, double bankDeg) {
        var f = horizontal(start.dir());
        var lat = f.cross(Vec.UP).mul(right ? 1 : -1);
        double total = turns * 2 * Math.PI;
        // At least 8 steps per turn and at most 6 units of arc per step. For example, radius 10
        // and 1 turn give max(8, 11) = 11.
        int steps = Math.max(2, Math.max((int) Math.round(turns * 8), (int) Math.ceil(radius * total / 6)));
        var arc = easedArc(total, steps, 0.5);
        double length = radius * arc[steps + 1][0];
        double bk = Math.toRadians(bankDeg) * (right ? 1 : -1);
        // A bank ramp of at least 8, but never more than half the length; length 62.8 gives 25.1.
        double ramp = Math.min(length / 2, Math.max(8.0, 0.4 * length));
        // At least one step and at most half. Length 62.8 with 11 steps gives about 0.0955.
        double ease = Math.max(1 / (double) steps, Math.min(0.5, 6.0 / length));
        var poses = new ArrayList<Pose>();
        for (int k = 1; k <= steps; k++) {
            double t = (double) k / steps;
            double s = length * t;
            double fall, slope;
            // Same warp as easeShare; slope is its derivative in t.
            if (t < ease) { fall = t * t / (2 * ease * (1 - ease)); slope = t / (ease * (1 - ease)); }
            else if (t > 1 - ease) {
                fall = 1 - (1 - t) * (1 - t) / (2 * ease * (1 - ease));
                slope = (1 - t) / (ease * (1 - ease));
            } else { fall = (t - ease / 2) / (1 - ease); slope = 1 / (1 - ease); }
            double heading = arc[k][2];
            var pos = start.pos().add(f.mul(radius * arc[k][0])).add(lat.mul(radius * arc[k][1])).add(Vec.UP.mul(-drop * fall));
            // Horizontal and vertical parts are both scaled per unit t, so the pitch matches the
            // drop rate.
            var dir = f.mul(length * Math.cos(heading))
                    .add(lat.mul(length * Math.sin(heading)))
                    .add(Vec.UP.mul(-drop * slope));
            // Product of ramps in and out, zero at both ends of the helix.
            double w = smoothstep(Math.min(1, s / ramp)) * smoothstep(Math.min(1, (length - s) / ramp));
            poses.add(Pose.level(pos, dir, k == steps ? 0 : bk * w));
        }
        return new Result(poses, arcTension(total / steps));
    }

    /** Airtime hill: crest of {@code height} halfway along {@code length}, level at the end. */
    public static Result airtimeHill(Pose start, double length, double height) {
        var f = horizontal(start.dir());
        return new Result(List.of(
            Pose.level(start.pos().add(f.mul(length / 2)).add(Vec.UP.mul(height)), f, 0),
            Pose.level(start.pos().add(f.mul(length)), f, 0)), 1.0);
    }

    /** Straight run of length {@code length} along the entering horizontal direction. */
    public static Result straight(Pose start, double length) {
        var f = horizontal(start.dir());
        return new Result(List.of(Pose.level(start.pos().add(f.mul(length)), f, 0)), 1.0);
    }

    /** Climb of {@code height} over horizontal run {@code length}. */
    public static Result slope(Pose start, double length, double height) {
        var f = horizontal(start.dir());
        return new Result(List.of(Pose.level(start.pos().add(f.mul(length)).add(Vec.UP.mul(height)), f, 0)), 1.0);
    }

    /**
     * Corkscrew: one full roll of radius {@code radius} around an axis along the track over
     * {@code length}, leaving level and upright.
     */
    public static Result corkscrew(Pose start, double length, double radius) {
        var f = horizontal(start.dir());
        var u = Vec.UP;
        var rt = f.cross(u);
        int steps = 8;
        var poses = new ArrayList<Pose>();
        for (int k = 1; k <= steps; k++) {
            double th = 2 * Math.PI * k / steps;
            var pos = start.pos()
                .add(f.mul(length * th / (2 * Math.PI)))
                .add(u.mul(radius * (1 - Math.cos(th))))
                .add(rt.mul(radius * Math.sin(th)));
            var dir = f.mul(length / (2 * Math.PI))
                .add(u.mul(radius * Math.sin(th)))
                .add(rt.mul(radius * Math.cos(th)));
            // up turns with th, so the track is inverted at th = pi.
            var up = u.mul(Math.cos(th)).sub(rt.mul(Math.sin(th)));
            poses.add(k == steps ? new Pose(pos, f, u) : new Pose(pos, dir, up));
        }
        return new Result(poses, 1.0);
    }

    /**
     * Teardrop loop: the radius grows from {@code rBottom} at the bottom to {@code rTop} at the top;
     * the loop shifts sideways by {@code lateral} and ends at the entry height.
     */
    public static Result teardropLoop(Pose start, double rBottom, double rTop, double lateral) {
        var f = horizontal(start.dir());
        var u = Vec.UP;
        var rt = f.cross(u);
        int n = 720;
        double dth = 2 * Math.PI / n;
        double px = 0, py = 0;
        double[] xs = new double[n + 1], ys = new double[n + 1];
        // The heading is th and the radius of curvature is rad, with ds = rad * dth. Since rad is
        // symmetric about th = pi, the height ideally returns to 0 and the loop ends pi * (rBottom
        // - rTop) / 2 forward of the entry. For example, rBottom 12 and rTop 8 give about 6.28.
        for (int i = 0; i < n; i++) {
            double th = (i + 0.5) * dth;
            double rad = rBottom + (rTop - rBottom) * (1 - Math.cos(th)) / 2;
            px += rad * Math.cos(th) * dth;
            py += rad * Math.sin(th) * dth;
            xs[i + 1] = px;
            ys[i + 1] = py;
        }
        int steps = 10;
        var poses = new ArrayList<Pose>();
        for (int k = 1; k <= steps; k++) {
            // Index 72k lies exactly at heading 2 pi k / 10, matching th below.
            int i = n * k / steps;
            double th = 2 * Math.PI * k / steps;
            double side = lateral * k / steps;
            var pos = start.pos()
                .add(f.mul(xs[i]))
                .add(u.mul(Math.max(0, ys[i])))
                .add(rt.mul(side));
            var dir = f.mul(Math.cos(th))
                .add(u.mul(Math.sin(th)))
                .add(rt.mul(lateral / (2 * Math.PI * (rBottom + rTop) / 2)));
            var up = f.mul(-Math.sin(th)).add(u.mul(Math.cos(th)));
            if (k == steps) {
                pos = new Vec(pos.x(), start.pos().y(), pos.z()); // absorb height discretization
                poses.add(new Pose(pos, f, u));
            } else poses.add(new Pose(pos, dir, up));
        }
        return new Result(poses, arcTension(2 * Math.PI / steps) * 0.98);
    }

    /**
     * Heartline corkscrew: the heart line circles an axis {@code radius} above it once over
     * {@code length} while the track rolls with it.
     */
    public static Result heartlineCorkscrew(Pose start, double length, double radius) {
        var f = horizontal(start.dir());
        var rt = f.cross(Vec.UP);
        // one full roll, slower near the ends and faster in the middle
        var axis0 = start.pos().add(Vec.UP.mul(HEARTLINE + radius));
        DoubleUnaryOperator roll = s -> {
            double x = Math.max(0.0, Math.min(1.0, s / length));
            // The rate 2 pi - 1.2 pi cos(2 pi x) stays positive: about 0.8 pi at the ends and 3.2
            // pi in the middle. The clamp keeps samples taken just outside [0, length] at the end
            // roll.
            return 2 * Math.PI * x - 0.6 * Math.sin(2 * Math.PI * x);
        };
        DoubleFunction<Vec> heart = s -> {
            double th = roll.applyAsDouble(s);
            var up = Vec.UP.mul(Math.cos(th)).add(rt.mul(Math.sin(th)));
            // At roll 0 this is the start position plus HEARTLINE up, so the heart line starts
            // where the track does.
            return axis0.add(f.mul(s)).sub(up.mul(radius));
        };
        return fromHeartPath(heart, roll, length, 16, f);
    }

    /**
     * Heartline roll: one full roll about a straight heart line over {@code length}.
     */
    public static Result heartlineRoll(Pose start, double length, boolean right) {
        var f = horizontal(start.dir());
        var heart0 = start.pos().add(Vec.UP.mul(HEARTLINE));
        double sign = right ? 1 : -1;
        return fromHeartPath(s -> heart0.add(f.mul(s)),
            s -> sign * 2 * Math.PI * s / length, length, 8, f);
    }

    /**
     * Zero-G roll: a heartline roll whose heart line rises by {@code height} in a sine-squared hump.
     */
    public static Result zeroGRoll(Pose start, double length, double height, boolean right) {
        var f = horizontal(start.dir());
        var heart0 = start.pos().add(Vec.UP.mul(HEARTLINE));
        double sign = right ? 1 : -1;
        return fromHeartPath(
            s -> heart0.add(f.mul(s)).add(Vec.UP.mul(height * Math.pow(Math.sin(Math.PI * s / length), 2.0))),
            s -> sign * 2 * Math.PI * s / length, length, 10, f);
    }

    /** Immelmann: half loop of radius {@code radius}, then a half heartline roll back upright. */
    public static Result immelmann(Pose start, double radius, boolean right) {
        var f = horizontal(start.dir());
        var u = Vec.UP;
        var poses = new ArrayList<Pose>();
        int steps = 4;
        for (int k = 1; k <= steps; k++) {
            double th = Math.PI * k / steps;
            var pos = start.pos().add(f.mul(radius * Math.sin(th))).add(u.mul(radius * (1 - Math.cos(th))));
            var dir = f.mul(Math.cos(th)).add(u.mul(Math.sin(th)));
            var up = f.mul(-Math.sin(th)).add(u.mul(Math.cos(th)));
            if (k == steps) {
                // apex: heading flips, the ribbon inverts
                dir = f.mul(-1);
                up = u.mul(-1);
            }
            poses.add(new Pose(pos, dir, up));
        }
        // half heartline roll from the inverted apex back to upright, heading backward
        var top = poses.get(poses.size() - 1);
        var back = f.mul(-1);
        // top.up() is -UP at the apex, so the heart line starts HEARTLINE below the inverted rail.
        var heart0 = top.pos().add(top.up().mul(HEARTLINE));
        double rollLen = 14;
        double sign = right ? 1 : -1;
        var roll = fromHeartPath(s -> heart0.add(back.mul(s)),
            s -> Math.PI + sign * Math.PI * s / rollLen, rollLen, 4, back);
        poses.addAll(roll.poses());
        // This tension also covers the roll poses appended above.
        return new Result(poses, arcTension(Math.PI / steps));
    }

    /**
     * Top hat: a pull-up arc to 70 degrees, a short straight, a ballistic crest for the speed left
     * from {@code entrySpeed}, a mirrored straight and a pull-out arc back to the start height.
     */
    public static Result topHat(Pose start, double entrySpeed) {
        var f = horizontal(start.dir());
        var u = Vec.UP;
        double r = 20, climb = Math.toRadians(70), straight = 2, g = 9.81;
        int arcSteps = 5, crestSteps = 10;
        var poses = new ArrayList<Pose>();
        // pose at position pos, pitched by ph in the vertical plane of f
        BiFunction<Vec, Double, Pose> pitch = (pos, ph) -> new Pose(
            pos, f.mul(Math.cos(ph)).add(u.mul(Math.sin(ph))),
            f.mul(-Math.sin(ph)).add(u.mul(Math.cos(ph))));

        var p = start.pos();
        // pull-up arc
        for (int k = 1; k <= arcSteps; k++) {
            double ph = climb * k / arcSteps;
            poses.add(pitch.apply(
                p.add(f.mul(r * Math.sin(ph))).add(u.mul(r * (1 - Math.cos(ph)))), ph));
        }
        // short straight at the climb angle
        var c0 = poses.getLast().pos()
            .add(f.mul(straight * Math.cos(climb)))
            .add(u.mul(straight * Math.sin(climb)));
        poses.add(pitch.apply(c0, climb));
        double h0 = c0.sub(p).y();
        double path = r * climb + straight;
        // speed squared left after the climb and friction losses
        double v2 = entrySpeed * entrySpeed - 2 * g * h0
            - 2 * (0.012 * g + 0.0006 * entrySpeed * entrySpeed) * path;
        // The floor keeps the crest finite and non-degenerate when entry speed is too low. For
        // example, entry speed 40 gives h0 about 15.0, path about 26.4 and vc about 35.3.
        double vc = Math.sqrt(Math.max(v2, 60.0));
        double vx = vc * Math.cos(climb), vy = vc * Math.sin(climb);
        double tApex = vy / g;
        for (int k = 1; k <= crestSteps; k++) {     // ballistic crest
            double ph = climb - 2 * climb * k / crestSteps;
            // Pitch ph is reached when (vy - g t) / vx = tan ph. ph = -climb gives t = 2 vy / g,
            // so the crest ends at the height of c0.
            double t = (vy - vx * Math.tan(ph)) / g;
            var pos = c0.add(f.mul(vx * t)).add(u.mul(vy * t - g * t * t / 2));
            poses.add(pitch.apply(pos, ph));
        }
        var c1 = poses.getLast().pos();             // mirrors c0
        var d0 = c1.add(f.mul(straight * Math.cos(climb)))
            .sub(u.mul(straight * Math.sin(climb)));
        poses.add(pitch.apply(d0, -climb));
        // pull-out arc ending at the start height
        var exit = new Vec(d0.x(), p.y(), d0.z()).add(f.mul(r * Math.sin(climb)));
        // Starts at arcSteps - 1 because the pose at -climb is already d0.
        for (int k = arcSteps - 1; k >= 0; k--) {   // tangent pull-out, ends exactly level
            double ph = -climb * k / arcSteps;
            poses.add(pitch.apply(
                exit.add(f.mul(r * Math.sin(ph))).add(u.mul(r * (1 - Math.cos(ph)))), ph));
        }
        // last pose exactly level
        poses.set(poses.size() - 1, Pose.level(exit, f, 0));
        return new Result(poses, arcTension(climb / arcSteps));
    }

    /**
     * Zero-G stall: the heart line rises by {@code height} in a sine-squared hump; a half roll over
     * the first 28% of {@code length}, held inverted, and a half roll out over the last 28%.
     */
    public static Result zeroGStall(Pose start, double length, double height, boolean right) {
        var f = horizontal(start.dir());
        var heart0 = start.pos().add(Vec.UP.mul(HEARTLINE));
        double sign = right ? 1 : -1;
        double in = 0.28 * length, out = 0.72 * length;
        DoubleUnaryOperator ease = x -> 0.5 - 0.5 * Math.cos(Math.PI * Math.max(0.0, Math.min(1.0, x)));
        return fromHeartPath(
            s -> heart0.add(f.mul(s)).add(Vec.UP.mul(height * Math.pow(Math.sin(Math.PI * s / length), 2.0))),
            s -> sign * Math.PI * (ease.applyAsDouble(s / in) + ease.applyAsDouble((s - out) / (length - out))),
            length, 12, f);
    }

    /**
     * Spike: bends up through 45&deg; into an 80&deg; straight climb that ends {@code height}
     * above the start.
     */
    public static Result spike(Pose start, double height, double radius) {
        var f = horizontal(start.dir());
        var u = Vec.UP;
        var p = start.pos();
        double c = Math.sqrt(0.5);
        var steep = f.mul(Math.cos(Math.toRadians(80))).add(u.mul(Math.sin(Math.toRadians(80))));
        var steepUp = f.mul(-Math.sin(Math.toRadians(80))).add(u.mul(Math.cos(Math.toRadians(80))));
        var poses = new ArrayList<Pose>();
        poses.add(new Pose(p.add(f.mul(radius * c)).add(u.mul(radius * (1 - c))), f.mul(c).add(u.mul(c)), f.mul(-c).add(u.mul(c))));
        var bend = p.add(f.mul(radius * 0.92)).add(u.mul(radius * 0.90));
        poses.add(new Pose(bend, steep, steepUp));
        // Extends the climb until its height reaches height above the start. Needs height above
        // 0.90 * radius for a forward extension.
        poses.add(new Pose(bend.add(steep.mul((height - (bend.y() - p.y())) / steep.y())), steep, steepUp));
        return new Result(poses, arcTension(Math.PI / 4));
    }

    /**
     * Overbank: a 180&deg; turn of radius {@code radius} with a sine-squared rise of {@code rise},
     * banked up to {@code bankDeg} with a {@code sin^1.3} profile and level at the exit.
     */
    public static Result overbank(Pose start, double radius, double bankDeg, double rise, boolean right) {
        var f = horizontal(start.dir());
        var lat = f.cross(Vec.UP).mul(right ? 1 : -1);
        double total = Math.PI;
        int steps = Math.max(8, (int) Math.ceil(radius * total / 6));
        var arc = easedArc(total, steps, 1.0);
        double length = radius * arc[steps + 1][0];
        double sign = right ? 1 : -1;
        var poses = new ArrayList<Pose>();
        for (int k = 1; k <= steps; k++) {
            double th = arc[k][2];
            double t = (double) k / steps;
            var pos = start.pos().add(f.mul(radius * arc[k][0])).add(lat.mul(radius * arc[k][1]))
                .add(Vec.UP.mul(rise * Math.pow(Math.sin(Math.PI * t), 2.0)));
            var dir = f.mul(length * Math.cos(th)).add(lat.mul(length * Math.sin(th)))
                .add(Vec.UP.mul(rise * Math.PI * Math.sin(2 * Math.PI * t)));
            double bank = k == steps ? 0 : sign * Math.toRadians(bankDeg)
                * Math.pow(Math.sin(Math.PI * t), 1.3);
            // The rise slope is ~0 at t = 1; flattening removes the remainder so the exit is
            // level.
            if (k == steps) dir = new Vec(dir.x(), 0, dir.z()); // level exit direction
            poses.add(Pose.level(pos, dir, bank));
        }
        return new Result(poses, arcTension(total / steps));
    }

    /**
     * Turn hill: a horizontal partial arc of radius {@code radius} and {@code deg} degrees with a
     * rise of {@code rise} and a level exit. The train banks into the turn and straightens on exit.
     */
    public static Result turnHill(Pose start, double radius, double deg, double rise, boolean right, double bankDeg) {
        var f = horizontal(start.dir());
        var lat = f.cross(Vec.UP).mul(right ? 1 : -1);
        double total = Math.toRadians(deg);
        double sign = right ? 1 : -1;
        int steps = Math.max(2, (int) Math.ceil(radius * total / 6));
        var poses = new ArrayList<Pose>();
        var arc = easedArc(total, steps, 0.5);
        double length = radius * arc[steps + 1][0];
        for (int k = 1; k <= steps; k++) {
            double t = (double) k / steps;
            double th = arc[k][2];
            var pos = start.pos().add(f.mul(radius * arc[k][0])).add(lat.mul(radius * arc[k][1]))
                .add(Vec.UP.mul(rise * Math.pow(Math.sin(Math.PI * t), 2)));
            var dir = f.mul(length * Math.cos(th)).add(lat.mul(length * Math.sin(th)))
                .add(Vec.UP.mul(rise * Math.PI * Math.sin(2 * Math.PI * t)));
            if (k == steps) dir = new Vec(dir.x(), 0, dir.z());
            poses.add(Pose.level(pos, dir,
                k == steps ? 0 : sign * Math.toRadians(bankDeg) * Math.sin(Math.PI * t)));
        }
        return new Result(poses, arcTension(total / steps));
    }

    /**
     * Rail poses for a heart line and the roll angle along it; the last pose leaves along
     * {@code exitDir}, upright or inverted.
     */
    private static Result fromHeartPath(DoubleFunction<Vec> heart,
                                        DoubleUnaryOperator roll,
                                        double len, int steps, Vec exitDir) {
        var poses = new ArrayList<Pose>();
        double eps = 0.05;
        for (int k = 1; k <= steps; k++) {
            double s = len * k / steps;
            var rail = railAt(heart, roll, s);
            // Samples are clamped at the ends, giving one-sided differences there.
            var dir = railAt(heart, roll, Math.min(len, s + eps))
                .sub(railAt(heart, roll, Math.max(0, s - eps))).normalize();
            var t = heart.apply(Math.min(len, s + eps)).sub(heart.apply(Math.max(0, s - eps))).normalize();
            var up = Vec.UP.orthogonalTo(t).rotate(t, roll.applyAsDouble(s));
            // The last pose is snapped to exitDir and to UP or -UP by the sign of cos(roll), so
            // the next element starts exactly level.
            if (k == steps) { dir = exitDir; up = Math.cos(roll.applyAsDouble(s)) > 0 ? Vec.UP : Vec.UP.mul(-1); }
            poses.add(new Pose(rail, dir, up));
        }
        return new Result(poses, 1.0);
    }

    private static Vec railAt(DoubleFunction<Vec> heart,
                              DoubleUnaryOperator roll, double s) {
        var h = heart.apply(s);
        double eps = 0.05;
        // Samples s +/- eps without clamping, so heart and roll must be defined slightly outside
        // [0, len].
        var t = heart.apply(s + eps).sub(heart.apply(s - eps)).normalize();
        var up = Vec.UP.orthogonalTo(t).rotate(t, roll.applyAsDouble(s));
        // The rail lies HEARTLINE from the heart line, opposite the rolled up vector.
        return h.sub(up.mul(HEARTLINE));
    }

    private static Vec horizontal(Vec dir) {
        var h = new Vec(dir.x(), 0, dir.z()).normalize();
        // A result identical to Vec.ZERO is replaced by +z, so builders never get a zero forward
        // vector.
        return h == Vec.ZERO ? new Vec(0, 0, 1) : h;
    }
}

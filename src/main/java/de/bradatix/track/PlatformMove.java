package de.bradatix.track;

import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.train.TrainSim;

/** Rigid motion of a platform group from the active segment's midpoint frame to the target
 *  segment's. Turntable → yaw about the pivot. Transfer → pure translation. Other kinds →
 *  translation plus the rotation between the two frames.
 *  {@link #apply} maps any point/frame through the move at progress 0..1. */
public record PlatformMove(SegmentGroup.Kind kind, Vec pivot, double angle, Vec offset, Vec axis) {

    /** Turntable ticks for a half turn. */
    public static final int TURN_TICKS = 80;
    /** Transfer ticks. */
    public static final int SHIFT_TICKS = 60;
    /** Elevator speed (blocks/tick). */
    public static final double ELEVATOR_SPEED = 0.15;
    public static final int ELEVATOR_TILT_TICKS = 30;
    /** Tilt ticks. */
    public static final int TILT_TICKS = 24;
    /** Drop track return ticks. */
    public static final int DROP_RETURN_TICKS = 40;

    /** Move from the group's active state to {@code target}. */
    public static PlatformMove of(TrackGraph g, SegmentGroup group, int target) {
        SegmentCurve from = g.curve(group.active());
        SegmentCurve to = g.curve(group.segments().get(
                Math.floorMod(target, group.segments().size())));
        // Midpoint frames define the move, and a's midpoint is the pivot.
        Frame a = from.frameAt(from.length() / 2);
        Frame b = to.frameAt(to.length() / 2);
        if (group.kind() == SegmentGroup.Kind.TURNTABLE) {
            Vec ta = new Vec(a.tangent().x(), 0, a.tangent().z()).normalize();
            Vec tb = new Vec(b.tangent().x(), 0, b.tangent().z()).normalize();
            // signed yaw between the horizontal tangents
            double angle = Math.atan2(ta.x() * tb.z() - ta.z() * tb.x(),
                    ta.x() * tb.x() + ta.z() * tb.z());
            // opposite directions always turn the same way
            if (Math.abs(Math.abs(angle) - Math.PI) < 1e-3) angle = Math.PI;
            // rotateY(v, a) turns the opposite way to this atan2 angle, so it is negated to carry
            // ta onto tb.
            return new PlatformMove(group.kind(), a.pos(), -angle, Vec.ZERO, Vec.UP);
        }
        if (group.kind() == SegmentGroup.Kind.TRANSFER) {
            // Zero angle, so apply only shifts.
            return new PlatformMove(group.kind(), a.pos(), 0, b.pos().sub(a.pos()), Vec.UP);
        }
        // other kinds: the rotation taking a's frame onto b's
        double[] rot = rotation(a, b);
        return new PlatformMove(group.kind(), a.pos(), rot[3],
                b.pos().sub(a.pos()), new Vec(rot[0], rot[1], rot[2]));
    }

    /** Axis-angle of the rotation that rotates frame a's (right, up, tangent) onto b's. */
    private static double[] rotation(Frame a, Frame b) {
        // M = Σ b_k ⊗ a_k over the basis columns (right, up, tangent)
        double[][] m = new double[3][3];
        Vec[] ca = {a.right(), a.up(), a.tangent()};
        Vec[] cb = {b.right(), b.up(), b.tangent()};
        for (int k = 0; k < 3; k++) {
            double[] u = {cb[k].x(), cb[k].y(), cb[k].z()};
            double[] v = {ca[k].x(), ca[k].y(), ca[k].z()};
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) m[i][j] += u[i] * v[j];
        }
        // Rounding can push (trace − 1)/2 past ±1, and acos would then give NaN.
        double cos = Math.max(-1, Math.min(1, (m[0][0] + m[1][1] + m[2][2] - 1) / 2));
        double angle = Math.acos(cos);
        Vec axis = new Vec(m[2][1] - m[1][2], m[0][2] - m[2][0], m[1][0] - m[0][1]);
        // Reports no rotation, about UP.
        if (angle < 1e-6) return new double[]{0, 1, 0, 0};
        if (axis.length() < 1e-9) {
            // A half turn has no antisymmetric part: M + I = 2·axis·axisᵀ, so the axis is the
            // column of M + I with the largest diagonal entry.
            int k = m[0][0] >= m[1][1] && m[0][0] >= m[2][2] ? 0 : m[1][1] >= m[2][2] ? 1 : 2;
            m[k][k] += 1;
            axis = new Vec(m[0][k], m[1][k], m[2][k]);
        }
        axis = axis.normalize();
        return new double[]{axis.x(), axis.y(), axis.z(), angle};
    }

    /** Duration of this move in ticks. A downward drop takes its free-fall time, padded. */
    public int ticks() { return switch (kind) {
        // Scales linearly: a quarter turn gives 40 ticks.
        case TURNTABLE -> (int) Math.round(TURN_TICKS * Math.abs(angle) / Math.PI);
        case TRANSFER -> SHIFT_TICKS;
        // distance/0.15, at least 20 and never under SHIFT_TICKS. Example: 15 blocks gives 100
        // ticks.
        case ELEVATOR -> Math.max(shiftTicks(), SHIFT_TICKS);
        case TILT, TILT_SIDE -> TILT_TICKS;
        // sqrt(2h/9.81) seconds, ×20 per second, ×1.3 padding. Example: 10 blocks gives ≈ 37
        // ticks, never fewer than 8.
        case DROP -> offset.y() < 0
                ? Math.max(8, (int) Math.round(Math.sqrt(2 * offset.length() / TrainSim.G)
                        * 20.0 * 1.3))
                : DROP_RETURN_TICKS;
    }; }

    /** Tick at which an upward elevator move starts tilting (-1 = not an upward elevator move). */
    public int tiltStartTick() {
        // A zero offset counts as upward. Half the ticks matches turnAt starting at p 0.5.
        return kind == SegmentGroup.Kind.ELEVATOR && offset.y() >= 0
                ? ticks() / 2 : -1;
    }

    private int shiftTicks() { return Math.max(20, (int) Math.round(offset.length() / ELEVATOR_SPEED)); }

    /** Cosine ease of progress p, clamped to 0..1. */
    public static double ease(double p) {
        p = Math.max(0, Math.min(1, p));
        return 0.5 - 0.5 * Math.cos(Math.PI * p);
    }

    /** Fraction of the translation done at progress p: a downward drop accelerates
     *  quadratically, everything else is eased. */
    private double shiftAt(double p) {
        p = Math.max(0, Math.min(1, p));
        return switch (kind) {
            // p² is constant acceleration for a falling drop; the return is eased.
            case DROP -> offset.y() < 0 ? p * p : ease(p);
            default -> ease(p);
        };
    }

    /** Fraction of the rotation done at progress p: elevators rotate in the second half when
     *  going up and in the first half when going down; tilts ease out with a small damped
     *  overshoot. */
    private double turnAt(double p) {
        p = Math.max(0, Math.min(1, p));
        return switch (kind) {
            // Negative input clamps to 0, so the upward rotation waits for half time; downward,
            // p·2 finishes it by then.
            case ELEVATOR -> offset.y() >= 0
                    ? ease((p - 0.5) * 2) : ease(p * 2);
            case TILT, TILT_SIDE -> {
                // At p 0.25 this gives 0.578 + 0.045 ≈ 0.62. The term is exactly 1 at p 1.
                double e = 1 - Math.pow(1 - p, 3);
                // damped by (1 - p) so it vanishes at the end
                yield e + 0.06 * Math.sin(2 * Math.PI * p) * (1 - p);
            }
            default -> ease(p);
        };
    }

    /** Point after rotating about the pivot and shifting by the offset. */
    public Vec apply(Vec pos, double progress) {
        Vec r = pos.sub(pivot);
        if (angle != 0) r = turn(r, angle * turnAt(progress));
        return pivot.add(r).add(offset.mul(shiftAt(progress)));
    }

    /** Frame after the move: position via {@link #apply}, directions rotated with the platform. */
    public Frame apply(Frame f, double progress) {
        if (angle == 0) return new Frame(apply(f.pos(), progress), f.tangent(), f.up());
        double a = angle * turnAt(progress);
        return new Frame(apply(f.pos(), progress),
                turn(f.tangent(), a), turn(f.up(), a));
    }

    private Vec turn(Vec v, double a) {
        // Turntables always yaw about world Y; other kinds turn about axis.
        return kind == SegmentGroup.Kind.TURNTABLE ? rotateY(v, a) : v.rotate(axis, a);
    }

    private static Vec rotateY(Vec v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec(v.x() * c + v.z() * s, v.y(), -v.x() * s + v.z() * c);
    }
}

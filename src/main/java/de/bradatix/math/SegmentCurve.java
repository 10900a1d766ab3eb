package de.bradatix.math;

/**
 * Per-component cubic Hermite curve between two poses, sampled into an arc-length table so
 * frames can be looked up by distance along the curve. Endpoint directions are chord-scaled
 * and {@code up} is parallel-transported with a twist at the end so rolls interpolate by
 * arc length.
 */
public final class SegmentCurve {

    /**
     * 96 intervals give 97 table entries, so frameAt's binary search takes about 7 steps.
     */
    private static final int SAMPLES = 96;

    private final Vec p0, m0, p1, m1;
    private final double[] lengths = new double[SAMPLES + 1];
    private final Frame[] frames = new Frame[SAMPLES + 1];

    public SegmentCurve(Vec startPos, Vec startDir, Vec startUp,
                        Vec endPos, Vec endDir, Vec endUp, double tension) {
        // End tangents scale with distance times tension. Ends 10 apart with tension 0.5 give
        // tangents of length 5. Ends that coincide give zero tangents.
        double chord = endPos.sub(startPos).length() * tension;
        this.p0 = startPos; this.m0 = startDir.normalize().mul(chord);
        this.p1 = endPos;   this.m1 = endDir.normalize().mul(chord);

        // Sample positions and raw tangents.
        Vec[] pos = new Vec[SAMPLES + 1];
        Vec[] tan = new Vec[SAMPLES + 1];
        for (int i = 0; i <= SAMPLES; i++) {
            double t = i / (double) SAMPLES;
            pos[i] = point(t);
            Vec d = derivative(t);
            // The derivative can vanish, for example when the ends coincide. startDir then stands
            // in so normalize never sees a zero vector.
            tan[i] = d.length() < 1e-9 ? startDir.normalize() : d.normalize();
            // Sums of straight chords between samples, so this is slightly below the true arc
            // length.
            if (i > 0) lengths[i] = lengths[i - 1] + pos[i].sub(pos[i - 1]).length();
        }

        // Parallel-transport frames, then twist the end to match endUp.
        Vec[] up = new Vec[SAMPLES + 1];
        up[0] = startUp.orthogonalTo(tan[0]);
        for (int i = 1; i <= SAMPLES; i++) {
            Vec axis = tan[i - 1].cross(tan[i]);
            double sin = axis.length();
            Vec u = up[i - 1];
            if (sin > 1e-9) {
                // Rotating up by the turn between neighbouring tangents carries it along with
                // minimal twist. atan2 stays accurate for tiny angles.
                u = u.rotate(axis.mul(1.0 / sin), Math.atan2(sin, tan[i - 1].dot(tan[i])));
            }
            up[i] = u.orthogonalTo(tan[i]);
        }
        Vec targetUp = endUp.orthogonalTo(tan[SAMPLES]);
        // This is the leftover roll between the carried up and endUp. It is spread in proportion
        // to arc length, so a quarter of the way along gets a quarter of it.
        double twist = Vec.signedAngle(up[SAMPLES], targetUp, tan[SAMPLES]);
        double total = lengths[SAMPLES];
        for (int i = 0; i <= SAMPLES; i++) {
            // A zero-length curve gets no twist.
            double f = total > 0 ? lengths[i] / total : 0;
            frames[i] = new Frame(pos[i], tan[i], up[i].rotate(tan[i], twist * f).orthogonalTo(tan[i]));
        }
    }

    public double length() { return lengths[SAMPLES]; }

    /** Frame at arc length {@code s} (interpolated between samples). */
    public Frame frameAt(double s) {
        // Distances outside 0 to length clamp to the end frames and never extrapolate.
        if (s <= 0) return frames[0];
        if (s >= length()) return frames[SAMPLES];
        int lo = 0, hi = SAMPLES;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            // This keeps lengths[lo] <= s < lengths[hi].
            if (lengths[mid] <= s) lo = mid; else hi = mid;
        }
        double span = lengths[hi] - lengths[lo];
        // Two neighbouring samples at the same spot give a zero span, which would divide by zero.
        double f = span > 0 ? (s - lengths[lo]) / span : 0;
        return frames[lo].lerp(frames[hi], f);
    }

    private Vec point(double t) {
        double t2 = t * t, t3 = t2 * t;
        // Hermite basis: this gives p0 at t=0 and p1 at t=1.
        return p0.mul(2 * t3 - 3 * t2 + 1)
                .add(m0.mul(t3 - 2 * t2 + t))
                .add(p1.mul(-2 * t3 + 3 * t2))
                .add(m1.mul(t3 - t2));
    }

    /**
     * This is the exact derivative of point(). It equals m0 at t=0 and m1 at t=1.
     */
    private Vec derivative(double t) {
        double t2 = t * t;
        return p0.mul(6 * t2 - 6 * t)
                .add(m0.mul(3 * t2 - 4 * t + 1))
                .add(p1.mul(-6 * t2 + 6 * t))
                .add(m1.mul(3 * t2 - 2 * t));
    }
}

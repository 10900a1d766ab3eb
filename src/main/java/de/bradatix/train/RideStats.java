package de.bradatix.train;

import de.bradatix.math.Frame;
import de.bradatix.math.Vec;

/**
 * Ride statistics: speed, G forces, heights, airtime and inversions sampled along a ride, and the excitement,
 * intensity and nausea ratings derived from them.
 */
public final class RideStats {

    public double maxSpeed;
    /** Largest and smallest observed G (1.0 = normal, &lt;0 negative G, near 0 weightlessness). */
    public double maxG = 1, minG = 1;
    public double maxLateralG;
    /**
     * Sentinels let the first sample set both heights; drop() returns 0 until then.
     */
    public double maxHeight = -Double.MAX_VALUE, minHeight = Double.MAX_VALUE;
    public double airtimeSeconds;
    public int inversions;
    public double seconds;
    /** Live reading, smoothed. */
    public double currentG = 1;
    /** Travelled metres (absolute speed, so backward travel adds up too). */
    public double distance;

    private boolean upsideDown;
    private double lateralG;
    private Vec p1, p2;

    public void sample(Frame f, double speed, double dt) {
        seconds += dt;
        distance += Math.abs(speed) * dt;
        maxSpeed = Math.max(maxSpeed, Math.abs(speed));
        maxHeight = Math.max(maxHeight, f.pos().y());
        minHeight = Math.min(minHeight, f.pos().y());
        // Two earlier positions are needed, so the first two samples only record positions.
        if (p1 != null && p2 != null) {
            // acceleration from the last three positions
            Vec acc = f.pos().sub(p1.mul(2)).add(p2).mul(1 / (dt * dt));
            // Readings of 150 m/s² or more are discarded rather than counted.
            if (acc.length() < 150) {
                // Adding gravity gives felt acceleration, so a train at rest on level track reads
                // 1 G.
                Vec felt = acc.add(Vec.UP.mul(TrainSim.G));
                // Exponential smoothing at 0.6/0.4; maxG and minG take the smoothed value, so
                // one-sample spikes are damped.
                currentG = currentG * 0.6 + (felt.dot(f.up()) / TrainSim.G) * 0.4;
                lateralG = lateralG * 0.6 + (Math.abs(felt.dot(f.right())) / TrainSim.G) * 0.4;
                maxG = Math.max(maxG, currentG);
                minG = Math.min(minG, currentG);
                maxLateralG = Math.max(maxLateralG, lateralG);
                // Airtime counts only below 0.3 G while moving faster than 3 m/s.
                if (currentG < 0.3 && Math.abs(speed) > 3.0) airtimeSeconds += dt;
            }
        }
        p2 = p1;
        p1 = f.pos();
        boolean inv = f.up().y() < -0.5;
        // An inversion counts only on the transition into upside down, so starting upside down on
        // the first sample counts one.
        if (inv && !upsideDown) inversions++;
        upsideDown = inv;
    }

    public double drop() { return maxHeight == -Double.MAX_VALUE ? 0 : maxHeight - minHeight; }

    /** 0-10. Speed above 30 km/h, drop, airtime, inversions and a capped bonus for duration. */
    public double excitement() {
        // Example: 25 m/s is 90 km/h, giving (90 - 30) / 15 = 4 points.
        double e = Math.max(0, maxSpeed * 3.6 - 30) / 15.0
                + drop() / 12.0
                + airtimeSeconds * 0.6
                + inversions * 0.6
                + Math.min(1.5, seconds / 60.0);
        return Math.max(0, Math.min(10, e));
    }

    /** 0-10. G forces, speed, inversions and airtime. */
    public double intensity() {
        double i = Math.max(0, maxG - 3) * 0.9
                + Math.max(0, -minG) * 1.5
                + Math.max(0, maxLateralG - 2) * 0.8
                + Math.max(0, maxSpeed * 3.6 - 50) / 25.0
                + inversions * 0.4
                + airtimeSeconds * 0.3;
        return Math.max(0, Math.min(10, i));
    }

    /** 0-10. Lateral G, negative G, inversions, high G and airtime. */
    public double nausea() {
        double n = Math.max(0, maxLateralG - 1.8) * 1.8
                + Math.max(0, -minG) * 1.2
                + inversions * 0.7
                + Math.max(0, maxG - 4) * 0.8
                + airtimeSeconds * 0.2;
        return Math.max(0, Math.min(10, n));
    }

    /** Intensity category key: gentle / medium / wild / extreme. */
    public String intensityKey() {
        double i = intensity();
        if (i < 3) return "gentle";
        if (i < 5.5) return "medium";
        if (i < 8) return "wild";
        return "extreme";
    }
}

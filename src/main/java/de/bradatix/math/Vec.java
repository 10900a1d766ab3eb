package de.bradatix.math;

/** An immutable 3D vector. {@link #normalize()} and {@link #orthogonalTo} give the {@link #ZERO} instance itself for a zero result. */
public record Vec(double x, double y, double z) {
    public static final Vec ZERO = new Vec(0, 0, 0);
    public static final Vec UP = new Vec(0, 1, 0);

    public Vec add(Vec o) { return new Vec(x + o.x, y + o.y, z + o.z); }

    public Vec sub(Vec o) { return new Vec(x - o.x, y - o.y, z - o.z); }

    public Vec mul(double f) { return new Vec(x * f, y * f, z * f); }

    public double dot(Vec o) { return x * o.x + y * o.y + z * o.z; }

    /** Right-handed cross product. */
    public Vec cross(Vec o) { return new Vec(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }

    public double length() { return Math.sqrt(dot(this)); }

    public Vec normalize() {
        double l = length();
        return l < 1e-9 ? ZERO : mul(1.0 / l);
    }

    public Vec lerp(Vec o, double t) { return add(o.sub(this).mul(t)); }

    /** The part perpendicular to {@code axis}, normalised; ZERO when parallel to it. */
    public Vec orthogonalTo(Vec axis) {
        Vec a = axis.normalize();
        if (a == ZERO) return normalize();
        return sub(a.mul(dot(a))).normalize();
    }

    /** Right-handed rotation about {@code axis} (Rodrigues). */
    public Vec rotate(Vec axis, double radians) {
        Vec k = axis.normalize();
        if (k == ZERO || radians == 0) return this;
        double c = Math.cos(radians), s = Math.sin(radians);
        return mul(c).add(k.cross(this).mul(s)).add(k.mul(k.dot(this) * (1 - c)));
    }

    /** Angle in [-pi, pi] that turns {@code from} towards {@code to} about {@code axis}; the inverse of {@link #rotate}. */
    public static double signedAngle(Vec from, Vec to, Vec axis) {
        return Math.atan2(axis.normalize().dot(from.cross(to)), from.dot(to));
    }
}

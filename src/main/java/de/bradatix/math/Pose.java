package de.bradatix.math;

/** A position with an orthonormal frame: direction {@code dir} and {@code up}. */
public record Pose(Vec pos, Vec dir, Vec up) {
    /**
     * Every Pose ends with a unit dir and an up perpendicular to it. If up is parallel to dir,
     * world x is used instead.
     */
    public Pose {
        dir = dir.normalize();
        up = up.orthogonalTo(dir);
        if (up == Vec.ZERO) up = new Vec(1, 0, 0).orthogonalTo(dir);
    }

    /** Pose at {@code dir}/{@code pos} with world roll about the direction. */
    public static Pose level(Vec pos, Vec dir, double rollRad) {
        Vec d = dir.normalize();
        Vec up = Vec.UP.orthogonalTo(d);
        if (up == Vec.ZERO) up = new Vec(1, 0, 0).orthogonalTo(d);
        // Zero roll means world up flattened against d. rollRad turns it about d.
        return new Pose(pos, d, up.rotate(d, rollRad));
    }

    public Vec right() { return dir.cross(up); }
}

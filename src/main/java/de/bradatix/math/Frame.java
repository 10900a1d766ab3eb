package de.bradatix.math;

/** A position with a rail frame: {@code tangent} (direction of travel) and {@code up}. */
public record Frame(Vec pos, Vec tangent, Vec up) {
    public Vec right() { return tangent.cross(up); }

    public Frame lerp(Frame o, double t) {
        Vec tan = tangent.lerp(o.tangent, t).normalize();
        // The blended tangent is renormalised, and up is made perpendicular to that new tangent so
        // the frame stays consistent.
        return new Frame(pos.lerp(o.pos, t), tan, up.lerp(o.up, t).orthogonalTo(tan));
    }

    /** Bank angle of the frame against world up, measured about the tangent. */
    public double worldRoll() {
        // World up with the tangent part removed is the zero-bank reference. The roll is the
        // signed angle from it to up.
        Vec flatUp = Vec.UP.orthogonalTo(tangent);
        if (flatUp == Vec.ZERO) return 0.0; // pointing straight up or down
        return Vec.signedAngle(flatUp, up, tangent);
    }
}

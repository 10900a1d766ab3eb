// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: gives the rotation by an angle around it. */
@FunctionalInterface
public interface Axis {
    /** The +y axis (counter-clockwise seen from above for positive angles). */
    Axis YP = angle -> new Quaternionf().rotationY(angle);

    /** The rotation by {@code radians} around this axis. */
    Quaternionf rotation(float radians);

    /** The rotation by {@code degrees} around this axis. */
    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}

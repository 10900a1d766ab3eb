// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    private Mth() {}

    /** The angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float a = degrees % 360.0f;
        if (a >= 180.0f) a -= 360.0f;
        if (a < -180.0f) a += 360.0f;
        return a;
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }
}

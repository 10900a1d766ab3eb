package de.bradatix.client;

import de.bradatix.train.CoasterTrainEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Remembers the yaw at boarding so the view while riding can be measured
 * relative to it.
 */
public final class RideCamera {

    private static boolean riding;
    private static float yaw0;

    private RideCamera() {}

    public static void tick(Minecraft mc) {
        boolean now = mc.player != null && mc.player.getVehicle() instanceof CoasterTrainEntity;
        // The yaw is captured only on the tick the player boards.
        if (now && !riding) {
            yaw0 = mc.player.getYRot();
            // on boarding, look slightly down at the track
            mc.player.setXRot(5f);
        }
        riding = now;
    }

    /** Yaw relative to the yaw at boarding, wrapped to degrees; 0 when not riding. */
    public static float relativeYaw(float currentYaw) {
        // Wrapping keeps the result within ±180. A boarding yaw of 170 and a current yaw of -170
        // give 20.
        return riding ? Mth.wrapDegrees(currentYaw - yaw0) : 0f;
    }
}

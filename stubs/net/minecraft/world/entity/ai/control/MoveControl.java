// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Steers a mob straight toward a wanted position: each tick it turns the mob to face the point
 * and sets its walking input, at the mob's movement speed times the wanted speed modifier, until
 * the mob stands there.
 */
public class MoveControl {

    /** Horizontal distance at which the wanted position counts as reached. */
    private static final double ARRIVED = 0.05;

    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    /** Walks toward the point at {@code speedModifier} times the mob's movement speed. */
    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speedModifier;
        this.operation = Operation.MOVE_TO;
    }

    /** Stops walking. */
    public void stopMoving() {
        operation = Operation.WAIT;
        mob.setZza(0.0F);
        mob.setSpeed(0.0F);
    }

    /** Sets this tick's walking input from the wanted position. */
    public void tick() {
        if (operation != Operation.MOVE_TO) {
            mob.setZza(0.0F);
            return;
        }
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < ARRIVED) {
            stopMoving();
            return;
        }
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (speed <= 0.0F) {
            mob.setZza(0.0F);
            return;
        }
        // yaw 0 faces +Z and yaw 90 faces -X
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setSpeed(speed);
        // the last step ends on the point instead of overshooting it
        mob.setZza((float) Math.min(1.0, distance / speed));
    }

    /** What the control is doing. */
    public enum Operation {
        WAIT,
        MOVE_TO
    }
}

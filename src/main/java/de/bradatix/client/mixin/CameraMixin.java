package de.bradatix.client.mixin;

import de.bradatix.client.PhotoCamera;
import de.bradatix.client.RideCamera;
import de.bradatix.math.Frame;
import de.bradatix.math.Vec;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;
import de.bradatix.train.CoasterTrainEntity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ties the first-person camera of a coaster passenger to the car: the car frame gives the
 * base orientation, the player's head look is applied on top, and the eye is placed at the
 * seat along the car's own up.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private Entity entity;
    @Shadow private boolean detached;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow @Final private Quaternionf rotation;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow private int matrixPropertiesDirty;
    @Shadow private float eyeHeight;
    @Shadow private float eyeHeightOld;

    @Shadow protected abstract void setPosition(Vec3 pos);

    private static final Vector3fc FWD = new Vector3f(0f, 0f, -1f);
    private static final Vector3fc UPV = new Vector3f(0f, 1f, 0f);
    private static final Vector3fc LEFTV = new Vector3f(-1f, 0f, 0f);

    /**
     * Runs after vanilla alignWithEntity has set rotation and position, so the values set here
     * win. In third person, with no entity, or off a coaster train with a track, the vanilla
     * result stays.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void bradatix$followCar(float partialTicks, CallbackInfo ci) {
        if (this.detached || this.entity == null) return;
        if (!(this.entity.getVehicle() instanceof CoasterTrainEntity train) || !train.hasTrack()) return;

        TrackGraph graph = TrackAccess.CLIENT_GRAPH;

        // 1) The car frame is the orientation base.
        Frame car = train.viewFrame(graph, this.entity, partialTicks);
        Vec t = car.tangent();
        Vec u = car.up();
        // Columns are left, up, tangent, so local X, Y and Z map to the car's left, up and
        // forward. setFromNormalized needs these columns orthonormal, which holds only if the
        // frame's tangent and up are unit length and perpendicular.
        Vec l = u.cross(t);
        Matrix3f carBasis = new Matrix3f(
                (float) l.x(), (float) l.y(), (float) l.z(),
                (float) u.x(), (float) u.y(), (float) u.z(),
                (float) t.x(), (float) t.y(), (float) t.z());
        Quaternionf carQ = new Quaternionf().setFromNormalized(carBasis);

        // 2) Player head look, yaw taken relative to the car.
        float relYaw = RideCamera.relativeYaw(this.entity.getViewYRot(partialTicks));
        float pitch = this.entity.getViewXRot(partialTicks);

        // The camera looks down local -Z and the car basis puts forward on +Z, so the extra PI
        // turns the view onto the tangent. With relYaw 0 and pitch 0, FWD (0,0,-1) becomes (0,0,1)
        // in car space, which is the tangent.
        Quaternionf head = new Quaternionf().rotationYXZ(
                (float) Math.PI - relYaw * ((float) Math.PI / 180f),
                -pitch * ((float) Math.PI / 180f),
                0f);

        // 3) Combine car and head, then rebuild the camera axes and yaw/pitch from the result.
        this.rotation.set(carQ).mul(head);
        // The axes are rebuilt from the combined rotation because vanilla derived them from the
        // upright yaw and pitch alone.
        FWD.rotate(this.rotation, this.forwards);
        UPV.rotate(this.rotation, this.up);
        LEFTV.rotate(this.rotation, this.left);
        this.matrixPropertiesDirty |= 3;
        // yRot and xRot are recomputed from the forward axis so readers of them see the real look
        // direction. Forward (0,0,1) gives yaw 0, and (-1,0,0) gives yaw 90.
        this.yRot = (float) Math.toDegrees(Math.atan2(-this.forwards.x(), this.forwards.z()));
        // The clamp is needed because float rounding can push y just past ±1, and asin would then
        // return NaN.
        this.xRot = (float) Math.toDegrees(-Math.asin(Math.max(-1f, Math.min(1f, this.forwards.y()))));

        // Place the camera at the seat, offset along the car's own up rather than +Y.
        int seat = train.seatIndex(this.entity);
        Vec seatPos = train.seatPosition(graph, seat, partialTicks);
        float eye = this.eyeHeightOld + (this.eyeHeight - this.eyeHeightOld) * partialTicks;
        double attach = this.entity.getVehicleAttachmentPoint(train).y;
        // The offset is taken along the car's up, so on inverted track the eye stays on the seat's
        // side rather than dropping through the car.
        Vec eyePos = seatPos.add(u.mul(eye - attach));
        this.setPosition(new Vec3(eyePos.x(), eyePos.y(), eyePos.z()));
    }

    /** The photo lens forces a 45 degree FOV while active. */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void bradatix$photoLens(float partialTicks, CallbackInfoReturnable<Float> cir) {
        if (PhotoCamera.lensActive()) cir.setReturnValue(PhotoCamera.LENS_FOV);
    }
}

/*
 * Renders villagers as coaster passengers: seated, turned with their car, and sometimes with their
 * arms raised. extractRenderState fills the custom State with a sitting flag, a car orientation
 * built from the seat frame, a feet pivot relative to the entity position, and an arms flag.
 * SittingModel.setupAnim reads these fields to pose legs and arms, and setupRotations uses the
 * pivot and rotation in place of the vanilla body turn. Arm state lives in a static map keyed by
 * entity id, shared by all guests, re-rolled on a timer and dropped when riding stops.
 */
package de.bradatix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.bradatix.math.Frame;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CoasterTrainEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.npc.BabyVillagerModel;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.AgeableMobRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.VillagerRenderer;
import net.minecraft.client.renderer.entity.layers.CrossedArmsItemLayer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.client.renderer.entity.state.HoldingEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** Villager guest renderer: sits in coaster seats, oriented with the car, and may raise its arms while riding. */
public class GuestRenderer extends AgeableMobRenderer<Villager, VillagerRenderState, VillagerModel> {

    /**
     * getTextureLocation chooses between this and BABY from the state's isBaby flag.
     */
    private static final Identifier BASE = Identifier.withDefaultNamespace("textures/entity/villager/villager.png");
    private static final Identifier BABY = Identifier.withDefaultNamespace("textures/entity/villager/villager_baby.png");

    /** Carries the seated pose from extractRenderState to the model and setupRotations. */
    public static class State extends VillagerRenderState {
        /**
         * Set from isPassenger, so it is true on any vehicle, not only a coaster train.
         */
        public boolean sitting;
        /** Orientation of the car, null = render upright (not on a track). */
        public Quaternionf carRotation;
        /** Feet position below the seat, relative to the entity position. */
        public float pivotX, pivotY, pivotZ;
        /** Arms raised. */
        public boolean armsUp;
    }

    /** {up, nextRollTick, alwaysUp} per rider id. */
    private static final Map<Integer, long[]> ARMS = new HashMap<>();

    /** Never on brakes, stations or slow rolling. */
    private static boolean armsUp(Villager v, CoasterTrainEntity train) {
        // Game time drives the re-roll schedule kept in the map.
        long now = v.level().getGameTime();
        TrackSegment seg = TrackAccess.CLIENT_GRAPH.segment(train.frameSegment());
        // Speed is compared by magnitude, so a train rolling backwards at -0.5 still counts as
        // riding, while 0.2 does not.
        boolean riding = seg != null && Math.abs(train.speed()) > 0.3
                && seg.type() != SegmentType.STATION
                && seg.type() != SegmentType.BRAKE;
        // Removing the entry means the next ride starts with a fresh first roll.
        if (!riding) { ARMS.remove(v.getId()); return false; }
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        long[] st = ARMS.get(v.getId());
        if (st == null) {
            double r = rnd.nextDouble();
            // One draw sets both flags: r = 0.05 gives up and always-up, r = 0.25 gives up only, r
            // = 0.7 gives down. nextInt(101) yields 0..100, so the next roll comes 100 to 200
            // ticks later.
            st = new long[]{r < 0.4 ? 1 : 0, now + 100 + rnd.nextInt(101), r < 0.1 ? 1 : 0};
            // The map is cleared all at once past 500 entries, so every guest then re-rolls.
            if (ARMS.size() > 500) ARMS.clear();
            ARMS.put(v.getId(), st);
        } else if (now >= st[1] && st[2] == 0) {
            // re-roll every 100-200 ticks
            boolean up = st[0] == 1;
            // Raised arms drop with chance 0.5, lowered arms rise with chance 0.6. Always-up
            // entries skip this branch entirely.
            if (rnd.nextDouble() < (up ? 0.5 : 0.6)) st[0] = up ? 0 : 1;
            st[1] = now + 100 + rnd.nextInt(101);
        }
        // The always-up flag wins regardless of the current up/down value.
        return st[0] == 1 || st[2] == 1;
    }

    /** Legs bent forward and slightly splayed when sitting; arms either raised or lowered in front. */
    public static class SittingModel extends VillagerModel {
        private final ModelPart rightLeg, leftLeg, arms;

        public SittingModel(ModelPart root) {
            super(root);
            rightLeg = root.getChild("right_leg");
            leftLeg = root.getChild("left_leg");
            arms = root.getChild("arms");
        }

        @Override
        public void setupAnim(VillagerRenderState state) {
            super.setupAnim(state);
            if (state instanceof State s && s.sitting) {
                // Both legs pitch forward by the same angle into a seated pose.
                rightLeg.xRot = -1.45f;
                leftLeg.xRot = -1.45f;
                rightLeg.yRot = 0.12f;   // slight knee splay
                leftLeg.yRot = -0.12f;
            }
            // Raised arms move up and rotate over the head; otherwise the crossed-arms rest pose.
            boolean up = state instanceof State s2 && s2.armsUp;
            // The arms are set on every call, including when not sitting, so they never keep a
            // raised pose from an earlier frame.
            arms.xRot = up ? -2.9f : -0.75f;
            arms.y = up ? 1f : 3f;
        }
    }

    public GuestRenderer(EntityRendererProvider.Context context) {
        // Adults get the sitting model; babies use the plain baby model and are not posed as
        // seated.
        super(context, new SittingModel(context.bakeLayer(ModelLayers.VILLAGER)),
                new BabyVillagerModel(context.bakeLayer(ModelLayers.VILLAGER_BABY)), 0.5f);
        this.addLayer(new CustomHeadLayer(this, context.getModelSet(), context.getPlayerSkinRenderCache(),
                VillagerRenderer.CUSTOM_HEAD_TRANSFORMS));
        // The profession overlay gets its own SittingModel so the clothing follows the same bent
        // pose as the body.
        this.addLayer(new VillagerProfessionLayer(this, context.getResourceManager(), "villager",
                new SittingModel(context.bakeLayer(ModelLayers.VILLAGER_NO_HAT)),
                new BabyVillagerModel(context.bakeLayer(ModelLayers.VILLAGER_BABY_NO_HAT))));
        this.addLayer(new CrossedArmsItemLayer<>(this));
    }

    @Override
    public Identifier getTextureLocation(VillagerRenderState state) {
        return state.isBaby ? BABY : BASE;
    }

    @Override
    public VillagerRenderState createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(Villager entity, VillagerRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // The holding state is filled for CrossedArmsItemLayer.
        HoldingEntityRenderState.extractHoldingEntityRenderState(entity, state, this.itemModelResolver);
        state.isUnhappy = entity.getUnhappyCounter() > 0;
        state.villagerData = entity.getVillagerData();

        // Render states of other types keep only the vanilla fields.
        if (!(state instanceof State st)) return;
        st.sitting = entity.isPassenger();
        // Cleared before the track check so that when the villager is not on a track, no rotation
        // or arms value remains from an earlier call on this state.
        st.carRotation = null;
        st.armsUp = false;
        if (entity.getVehicle() instanceof CoasterTrainEntity train && train.hasTrack()) {
            TrackGraph graph = TrackAccess.CLIENT_GRAPH;
            Frame car = train.seatFrame(graph, entity, partialTicks);
            Vec t = car.tangent();
            Vec u = car.up();
            Vec l = u.cross(t);
            // The matrix columns are left, up and tangent, so the model's x, y and z axes map onto
            // the car's left, up and forward.
            st.carRotation = new Quaternionf().setFromNormalized(new Matrix3f(
                    (float) l.x(), (float) l.y(), (float) l.z(),
                    (float) u.x(), (float) u.y(), (float) u.z(),
                    (float) t.x(), (float) t.y(), (float) t.z()));
            // Model origin goes below the seat along the car's up, expressed relative to the entity position.
            Vec seat = train.seatPosition(graph, train.seatIndex(entity), partialTicks);
            // The feet sit the attachment height plus GUEST_SINK below the seat, measured along the
            // car's up and not world Y.
            double below = entity.getVehicleAttachmentPoint(train).y + CoasterTrainEntity.GUEST_SINK;
            // Stepping back along u keeps the feet under the seat even when the car is banked or
            // upside down.
            Vec feet = seat.sub(u.mul(below));
            // The stored offset is relative to the entity's render position, so setupRotations can
            // apply it as a translation.
            st.pivotX = (float) (feet.x() - state.x);
            st.pivotY = (float) (feet.y() - state.y);
            st.pivotZ = (float) (feet.z() - state.z);
            // Head yaw and pitch are zeroed so the head faces along the car instead of turning on
            // its own.
            st.yRot = 0f;
            st.xRot = 0f;
            st.armsUp = armsUp(entity, train);
        }
    }

    @Override
    protected void setupRotations(VillagerRenderState state, PoseStack poseStack, float bodyRot, float scale) {
        if (state instanceof State st && st.carRotation != null) {
            // Dividing by scale cancels the scale already applied to the stack, so the offset
            // stays in world units.
            poseStack.translate(st.pivotX / scale, st.pivotY / scale, st.pivotZ / scale);
            poseStack.rotate(st.carRotation);
            // Flips the model about its up axis so its front lines up with the car basis.
            poseStack.rotateDegrees(Axis.YP, 180f);
            return;
        }
        // Guests not on a track use the normal upright rotation.
        super.setupRotations(state, poseStack, bodyRot, scale);
    }
}

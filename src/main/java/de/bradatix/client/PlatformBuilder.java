package de.bradatix.client;

import de.bradatix.block.SeatBlock;
import de.bradatix.math.Frame;
import de.bradatix.math.Vec;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.track.TrackAccess;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.PlatformCargo;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Aiming at the cargo cells on a train's platform cars: attack removes the
 * cell under the crosshair, use with a block in hand places it in the free
 * cell next to the hit face.
 */
public final class PlatformBuilder {

    /**
     * Reach in blocks, measured along the ray in the same units as the distance to the world hit
     * result.
     */
    private static final double REACH = 5.0;
    /**
     * Player tick count before which held use does not place again. It is shared by every train.
     */
    private static int nextUse;

    private PlatformBuilder() {}

    /**
     * One aimed cell: hitCell is the cargo key under the crosshair (-1 for the
     * floor), placeCell the free cell next to it (-1 when there is none).
     */
    public record Target(CoasterTrainEntity train, int hitCell, int placeCell, double distance) {}

    /** Car-local axes at the platform top: x across the car, y up, z along the track. */
    public record Axes(Vec origin, Vec x, Vec y, Vec z) {}

    /**
     * The origin is lifted by the car type's platform height along the frame's up vector. The x
     * axis is up crossed with the tangent.
     */
    public static Axes axes(CoasterTrainEntity t, int car, float partialTick) {
        Frame f = t.bodyFrame(TrackAccess.CLIENT_GRAPH, car, partialTick);
        Vec up = f.up();
        Vec tan = f.tangent();
        return new Axes(f.pos().add(up.mul(PlatformCargo.platformTop(t.carType()))),
                up.cross(tan), up, tan);
    }

    /**
     * Nearest platform target under the crosshair within reach, or null when
     * nothing is hit or a block in the world is closer.
     */
    public static Target aim(Minecraft mc) {
        if (mc.player == null || mc.level == null) return null;
        Vec3 e = mc.player.getEyePosition();
        Vec3 l = mc.player.getViewVector(1.0f);
        Vec eye = new Vec(e.x, e.y, e.z);
        Vec dir = new Vec(l.x, l.y, l.z);
        Target best = null;
        for (Entity en : mc.level.entitiesForRendering()) {
            if (!(en instanceof CoasterTrainEntity t)) continue;
            // Trains farther than 40 blocks are skipped; the test uses the squared distance, 1600.
            if (!t.platform() || !t.hasTrack() || t.distanceToSqr(mc.player) > 40 * 40) continue;
            for (int car = 0; car < t.cars(); car++) {
                if (!t.hasPlatform(car)) continue;
                Target hit = aim(t, car, eye, dir);
                // Strict less-than, so on equal distance the first car found is kept.
                if (hit != null && (best == null || hit.distance() < best.distance())) best = hit;
            }
        }
        if (best == null) return null;
        // A world block in front of the platform takes the crosshair.
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
                && mc.hitResult.getLocation().distanceTo(mc.player.getEyePosition()) < best.distance() - 0.01) {
            return null;
        }
        return best;
    }

    private static Target aim(CoasterTrainEntity t, int car, Vec eye, Vec dir) {
        Axes a = axes(t, car, 1f);
        // Edge length of one cell in blocks.
        double s = PlatformCargo.S;
        // car-local ray, scaled so one unit is one block
        Vec d = eye.sub(a.origin());
        // hanging cars are mirrored so the cells still grow along +y
        double up = t.carType().hangsBelow() ? -1 : 1;
        // The +1.5 and +2.0 offsets put the origin at the centre of the 3 by 4 cell footprint that
        // the floor test below checks. A point at the origin maps to (1.5, 0, 2.0).
        double[] o = {d.dot(a.x()) / s + 1.5, up * d.dot(a.y()) / s,
                d.dot(a.z()) / s + 2.0};
        // The direction is divided by s as well, so the ray parameter stays in blocks and can be
        // compared with REACH and the world hit distance.
        double[] r = {dir.dot(a.x()) / s, up * dir.dot(a.y()) / s, dir.dot(a.z()) / s};

        // this car's cells, keyed by cell index
        HashMap<Integer, BlockState> cells = new HashMap<>();
        // Cargo keys combine car and cell; only this car's cells are kept, re-keyed by cell alone.
        for (Map.Entry<Integer, BlockState> e : t.cargo().entrySet()) {
            if (PlatformCargo.car(e.getKey()) == car) cells.put(PlatformCargo.cell(e.getKey()), e.getValue());
        }
        double bestT = REACH;
        int hitCell = -1;
        int place = -1;
        boolean any = false;
        for (var entry : cells.entrySet()) {
            int c = entry.getKey();
            double[] min = {PlatformCargo.i(c), PlatformCargo.j(c), PlatformCargo.k(c)};
            double[] hit = slab(o, r, min);
            if (hit == null && up < 0 && entry.getValue().getBlock() instanceof SeatBlock) {
                // a hanging seat is picked by the chair below its cell
                double chairTop = -(PlatformCargo.hangingChairBottom(PlatformCargo.j(c)) + s) / s;
                double[] chair = slab(o, r, new double[] {PlatformCargo.i(c), chairTop, PlatformCargo.k(c)});
                if (chair != null && chair[0] < bestT) {
                    bestT = chair[0];
                    any = true;
                    hitCell = c;
                    place = -1; // a seat offers no place cell
                }
                continue;
            }
            // Ties keep the cell found first.
            if (hit == null || hit[0] >= bestT) continue;
            bestT = hit[0];
            any = true;
            hitCell = c;
            int axis = (int) hit[1];
            int[] n = {PlatformCargo.i(c), PlatformCargo.j(c), PlatformCargo.k(c)};
            // Step against the ray on the entry axis to reach the neighbour on the face that was
            // hit. A ray moving in +x enters the x-min face, so the place cell is i - 1.
            n[axis] += (r[axis] > 0 ? -1 : 1);
            // A neighbour outside the grid or already occupied offers no place cell.
            place = PlatformCargo.valid(n[0], n[1], n[2]) && !cells.containsKey(PlatformCargo.index(n[0], n[1], n[2]))
                    ? PlatformCargo.index(n[0], n[1], n[2]) : -1;
        }
        // The floor can only be hit by a ray heading down in mirrored space.
        if (r[1] < 0) { // the platform floor
            double tp = -o[1] / r[1];
            double px = o[0] + r[0] * tp;
            double pz = o[2] + r[2] * tp;
            // Counts only inside the 3 by 4 footprint, and only when it is nearer than every cell
            // hit.
            if (tp > 0 && tp < bestT && px >= 0 && px < PlatformCargo.W && pz >= 0 && pz < PlatformCargo.L) {
                bestT = tp;
                any = true;
                hitCell = -1;
                // Truncation is a floor here because px and pz are at least 0.
                int c = PlatformCargo.index((int) px, 0, (int) pz);
                place = cells.containsKey(c) ? -1 : c;
            }
        }
        // Nothing hit, neither a cell nor the floor.
        if (!any) return null;
        return new Target(t,
                hitCell < 0 ? -1 : PlatformCargo.key(car, hitCell),
                place < 0 ? -1 : PlatformCargo.key(car, place), bestT);
    }

    /** Ray vs unit cube; {tEnter, enterAxis}, or null when missed or behind. */
    private static double[] slab(double[] o, double[] r, double[] min) {
        // Starting at 0 rejects entries behind the eye. A ray that starts inside the cube never
        // raises tMin, so axis stays -1 and it counts as a miss.
        double tMin = 0;
        double tMax = Double.MAX_VALUE;
        int axis = -1;
        for (int k = 0; k < 3; k++) {
            // A ray parallel to this slab misses unless it already lies within it.
            if (Math.abs(r[k]) < 1e-9) {
                if (o[k] < min[k] || o[k] > min[k] + 1) return null;
                continue;
            }
            double t1 = (min[k] - o[k]) / r[k];
            double t2 = (min[k] + 1 - o[k]) / r[k];
            double near = Math.min(t1, t2);
            double far = Math.max(t1, t2);
            // The axis whose slab is entered last is the face the ray enters through.
            if (near > tMin) {
                tMin = near;
                axis = k;
            }
            tMax = Math.min(tMax, far);
            if (tMin > tMax) return null;
        }
        return axis < 0 ? null : new double[] {tMin, axis};
    }

    /** An attack aimed at the platform is consumed; a hit cargo cell gets removed. */
    public static boolean onAttack(Minecraft mc) {
        Target t = aim(mc);
        if (t == null) return false;
        if (t.hitCell() >= 0) {
            // The trailing 0 here and the 1 in onUse tell removal apart from placement.
            ClientPlayNetworking.send(new CoasterNetwork.MenuAction("cargo:" + t.train().getId() + "," + t.hitCell() + ",0"));
            mc.player.swing(InteractionHand.MAIN_HAND, mc.player.getMainHandItem().getAttackAnimation(), false);
        }
        // A floor hit has no cell to remove but still consumes the attack.
        return true;
    }

    /** Whether the platform is under the crosshair, so attacking the world is suppressed. */
    public static boolean blocksWorldAttack(Minecraft mc) {
        return aim(mc) != null;
    }

    /** Use with a block in hand places it in the free cell. */
    public static boolean onUse(Minecraft mc) {
        if (mc.player == null || !(mc.player.getMainHandItem().getItem() instanceof BlockItem)) return false;
        Target t = aim(mc);
        if (t == null) return false;
        // while held, placing repeats at most every four ticks; a wait longer than that is left
        // from an earlier player (respawn or world change), whose tick count ran higher
        if (mc.player.tickCount < nextUse && nextUse - mc.player.tickCount <= 4) return true;
        // Four ticks is 0.2 s at 20 ticks per second.
        nextUse = mc.player.tickCount + 4;
        if (t.placeCell() >= 0) {
            ClientPlayNetworking.send(new CoasterNetwork.MenuAction("cargo:" + t.train().getId() + "," + t.placeCell() + ",1"));
            mc.player.swing(InteractionHand.MAIN_HAND, mc.player.getMainHandItem().getAttackAnimation(), false);
        }
        return true;
    }
}

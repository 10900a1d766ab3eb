package de.bradatix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.bradatix.math.Frame;
import de.bradatix.math.Vec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Retained mesh of textured quads in world coordinates, with light baked in per quad at build time. */
public final class Mesh {
    /**
     * pos holds 4 corners as x,y,z (12 doubles), uv holds 4 u,v pairs (8 floats), and the normal
     * is unit length.
     */
    public record Quad(double[] pos, float[] uv, float nx, float ny, float nz, int color, int light) {}

    public final List<Quad> quads = new ArrayList<>();
    /** Index in quads where support geometry starts, -1 if none. */
    public int firstSupport = -1;
    /** Lower-detail version of this mesh for distant rendering. */
    public Mesh far;
    /** Only the far mesh is used. */
    public boolean farOnly;
    private AABB bounds;

    public AABB bounds() {
        // Computed once, on the first call. Quads added afterwards, or later changes to far or
        // farOnly, are not reflected.
        if (bounds == null) {
            // With farOnly, bounds come from the far mesh; an empty mesh gets a zero-size box.
            double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = x1, z1 = x1;
            for (Quad q : (farOnly && far != null ? far.quads : quads)) for (int k = 0; k < 4; k++) {
                x0 = Math.min(x0, q.pos()[k * 3]); x1 = Math.max(x1, q.pos()[k * 3]);
                y0 = Math.min(y0, q.pos()[k * 3 + 1]); y1 = Math.max(y1, q.pos()[k * 3 + 1]);
                z0 = Math.min(z0, q.pos()[k * 3 + 2]); z1 = Math.max(z1, q.pos()[k * 3 + 2]);
            }
            // x0 > x1 holds only when no quad was visited.
            bounds = x0 > x1 ? new AABB(0, 0, 0, 0, 0, 0) : new AABB(x0, y0, z0, x1, y1, z1);
        }
        return bounds;
    }

    public boolean isEmpty() { return this.quads.isEmpty(); }

    /** One quad (4 corners a-b-c-d, winding flipped to face the supplied normal). */
    public void quad(Vec a, Vec b, Vec c, Vec d, Vec normal, TextureAtlasSprite sprite,
                     float u0, float v0, float u1, float v1, int color, int light) {
        Vec n = normal.normalize();
        // Reverse the corner order (and UVs with it) if the winding faces away from the normal.
        boolean flip = b.sub(a).cross(c.sub(a)).dot(n) < 0.0;
        // The reversed order a,d,c,b keeps a first. Every corner keeps its own UV, so only the
        // winding changes, not the texture placement.
        Vec[] v = flip ? new Vec[]{a, d, c, b} : new Vec[]{a, b, c, d};
        float[][] t = flip
                ? new float[][]{{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}}
                : new float[][]{{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        double[] pos = new double[12];
        float[] uv = new float[8];
        for (int i = 0; i < 4; i++) {
            pos[i * 3] = v[i].x(); pos[i * 3 + 1] = v[i].y(); pos[i * 3 + 2] = v[i].z();
            // Values are clamped to 0..1 so sampling never leaves the sprite's area of the atlas.
            uv[i * 2] = sprite.getU(clamp(t[i][0]));
            uv[i * 2 + 1] = sprite.getV(clamp(t[i][1]));
        }
        this.quads.add(new Quad(pos, uv, (float) n.x(), (float) n.y(), (float) n.z(), color, light));
    }

    private static float clamp(float f) { return Math.max(0f, Math.min(1f, f)); }

    /** Box with local axes r/u/f and half extents hr/hu/hf. */
    public void box(Vec c, Vec r, Vec u, Vec f, double hr, double hu, double hf,
                    TextureAtlasSprite sprite, int color, int light) {
        box(c, r, u, f, hr, hu, hf, sprite, color, light, true);
    }

    /** Box variant that can leave out the top face. */
    public void box(Vec c, Vec r, Vec u, Vec f, double hr, double hu, double hf,
                    TextureAtlasSprite sprite, int color, int light, boolean top) {
        Vec R = r.mul(hr), U = u.mul(hu), F = f.mul(hf);
        // Each rect gets the face centre, two half-extent vectors, the outward normal, and the
        // full width and height.
        rect(c.add(R), F, U, r, 2 * hf, 2 * hu, sprite, color, light);           // +r
        rect(c.sub(R), F.mul(-1), U, r.mul(-1), 2 * hf, 2 * hu, sprite, color, light);
        rect(c.add(F), R.mul(-1), U, f, 2 * hr, 2 * hu, sprite, color, light);   // +f
        rect(c.sub(F), R, U, f.mul(-1), 2 * hr, 2 * hu, sprite, color, light);
        if (top) rect(c.add(U), R, F, u, 2 * hr, 2 * hf, sprite, color, light);   // +u
        rect(c.sub(U), R, F.mul(-1), u.mul(-1), 2 * hr, 2 * hf, sprite, color, light);
    }

    /** Face of width x height along the half-extent vectors a/b, split into roughly one-block
     *  subquads so the texture is not stretched; each subquad's UV span is capped at 1. */
    private void rect(Vec center, Vec a, Vec b, Vec normal, double width, double height,
                      TextureAtlasSprite sprite, int color, int light) {
        // The 0.001 slack keeps float noise from adding a subquad: a width of 2.0000001 gives 2
        // pieces, not 3. Width 2.5 gives 3 pieces of about 0.83.
        int nw = Math.max(1, (int) Math.ceil(width - 0.001));
        int nh = Math.max(1, (int) Math.ceil(height - 0.001));
        Vec corner = center.sub(a).sub(b);
        // a and b are half extents, so a full side is 2a and each step is 2a/nw.
        Vec da = a.mul(2.0 / nw), db = b.mul(2.0 / nh);
        // The UV span equals the piece size in blocks, capped at 1. A 0.4-wide face shows 0.4 of
        // the texture rather than a stretched copy of the whole sprite.
        float uw = (float) Math.min(1.0, width / nw), vh = (float) Math.min(1.0, height / nh);
        for (int i = 0; i < nw; i++) for (int j = 0; j < nh; j++) {
            Vec p = corner.add(da.mul(i)).add(db.mul(j));
            quad(p, p.add(da), p.add(da).add(db), p.add(db), normal, sprite, 0, 0, uw, vh, color, light);
        }
    }

    /** Square tube between two frames; v runs v0..v1 along the tube. */
    public void tube(Frame a, Frame b, double offRight, double offUp, double hw, double hh,
                     TextureAtlasSprite sprite, int color, int lightA, int lightB, float v0, float v1) {
        tube(a, b, offRight, offUp, hw, hw, hh, sprite, color, lightA, lightB, v0, v1);
    }

    /** Tube whose half width goes from hwA at frame a to hwB at frame b. */
    public void tube(Frame a, Frame b, double offRight, double offUp, double hwA, double hwB, double hh,
                     TextureAtlasSprite sprite, int color, int lightA, int lightB, float v0, float v1) {
        // The wider end sets the UV width, so a tapering tube keeps one texture scale along its
        // length.
        double hw = Math.max(hwA, hwB);
        Vec ra = a.right(), rb = b.right();
        Vec ca = a.pos().add(ra.mul(offRight)).add(a.up().mul(offUp));
        Vec cb = b.pos().add(rb.mul(offRight)).add(b.up().mul(offUp));
        Vec[][] ring = {corners(ca, ra, a.up(), hwA, hh), corners(cb, rb, b.up(), hwB, hh)};
        Vec up = a.up().add(b.up()).normalize(), right = ra.add(rb).normalize();
        Vec[] normals = {up, right.mul(-1), up.mul(-1), right}; // top, -right, bottom, +right (averaged over both ends)
        // Like rect, the UV span follows the full side length in blocks and is capped at 1.
        float w = (float) Math.min(1.0, hw * 2), h = (float) Math.min(1.0, hh * 2);
        int light = Math.max(lightA, lightB); // the brighter end wins
        for (int side = 0; side < 4; side++) {
            // corners returns (+r,+u), (-r,+u), (-r,-u), (+r,-u). Edge i to i+1 is therefore top,
            // -right, bottom, +right, which matches the order of normals.
            int i = side, j = (side + 1) % 4;
            // u spans the face across: width for top/bottom, height for the sides
            float across = side % 2 == 0 ? w : h;
            quad(ring[0][i], ring[0][j], ring[1][j], ring[1][i], normals[side], sprite, 0, v0, across, v1, color, light);
        }
    }

    private static Vec[] corners(Vec c, Vec r, Vec u, double hw, double hh) {
        return new Vec[]{c.add(r.mul(hw)).add(u.mul(hh)), c.sub(r.mul(hw)).add(u.mul(hh)),
                c.sub(r.mul(hw)).sub(u.mul(hh)), c.add(r.mul(hw)).sub(u.mul(hh))};
    }

    /** Slim column between two world points (half-side in the cross section). */
    public void beam(Vec p1, Vec p2, double half, TextureAtlasSprite sprite, int color, int light) {
        Vec d = p2.sub(p1);
        double len = d.length();
        // Points closer than 0.0001 give no usable direction, so nothing is emitted for them.
        if (len < 0.0001) return;
        Vec f = d.mul(1.0 / len);
        // The helper axis has to stay away from parallel to f, or the cross product collapses. For
        // a near-vertical beam, X is used instead of UP.
        Vec helper = Math.abs(f.y()) < 0.9 ? Vec.UP : new Vec(1, 0, 0);
        Vec r = f.cross(helper).normalize(), u = r.cross(f).normalize();
        box(p1.add(d.mul(0.5)), r, u, f, half, half, len / 2, sprite, color, light);
    }

    /** Emits a quad list relative to the camera, replacing each quad's alpha with the given one. */
    public static void emit(List<Quad> quads, PoseStack.Pose pose, VertexConsumer buf, Vec3 cam, int alpha) {
        for (Quad q : quads) {
            // alpha must be 0..255, since larger values spill past bit 31 of the packed colour.
            int color = (q.color() & 0x00FFFFFF) | (alpha << 24);
            for (int i = 0; i < 4; i++)
                buf.addVertex(pose, (float) (q.pos()[i * 3] - cam.x), (float) (q.pos()[i * 3 + 1] - cam.y),
                                (float) (q.pos()[i * 3 + 2] - cam.z))
                        .setColor(color).setUv(q.uv()[i * 2], q.uv()[i * 2 + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(q.light())
                        .setNormal(pose, q.nx(), q.ny(), q.nz());
        }
    }
}

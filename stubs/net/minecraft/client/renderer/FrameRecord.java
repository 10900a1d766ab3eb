// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * What one frame submitted (stand-in only, nothing is rasterised): vertices per render type in world
 * coordinates, block models, entity models, held items, labels, particles and the entities drawn.
 */
public final class FrameRecord {
    public final Vec3 camera;
    /** The vertical field of view it was drawn with (degrees). */
    public final float fov;
    public final Map<RenderType, Batch> batches = new LinkedHashMap<>();
    public final List<BlockModel> blockModels = new ArrayList<>();
    public final List<ModelDraw> models = new ArrayList<>();
    public final List<ItemDraw> items = new ArrayList<>();
    public final List<Label> labels = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    /** Entities drawn, "type (renderer)" -> count. */
    public final Map<String, Integer> entities = new TreeMap<>();

    public FrameRecord(Vec3 camera, float fov) {
        this.camera = camera;
        this.fov = fov;
    }

    public Batch batch(RenderType type) {
        return batches.computeIfAbsent(type, Batch::new);
    }

    /** The batches whose render type has this name (e.g. "entity_solid"). */
    public List<Batch> batches(String name) {
        return batches.values().stream().filter(b -> b.type.name().equals(name)).toList();
    }

    public record BlockModel(BlockState state, Vec3 center, float scale, int light) {
    }

    public record ModelDraw(String model, RenderType type, AABB bounds) {
    }

    public record ItemDraw(Identifier item, Vec3 pos) {
    }

    public record Label(String text, Vec3 pos) {
    }

    public record Particle(ParticleOptions options, Vec3 pos) {
    }

    /** The printout, one line per batch and per drawn thing. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        out.add("frame from " + v(camera) + String.format(Locale.ROOT, ", field of view %.0f", fov) + ": " + batches.size()
                + " batches, " + blockModels.size() + " block models, " + models.size() + " entity models");
        for (Batch b : batches.values()) out.add("  " + b.describe());
        for (BlockModel m : blockModels) out.add("  block model " + m.state + " at " + v(m.center)
                + String.format(Locale.ROOT, " scale %.2f light %d/%d", m.scale, LightCoordsUtil.block(m.light), LightCoordsUtil.sky(m.light)));
        Map<String, Integer> byModel = new TreeMap<>();
        for (ModelDraw m : models) byModel.merge(m.model, 1, Integer::sum);
        if (!byModel.isEmpty()) out.add("  entity models " + byModel);
        for (ItemDraw i : items) out.add("  item " + i.item + " at " + v(i.pos));
        for (Label l : labels) out.add("  label \"" + l.text.replace("\n", " | ") + "\" at " + v(l.pos));
        for (Particle p : particles) out.add("  particle " + BuiltInRegistries.PARTICLE_TYPE.getKey(p.options.getType()) + " at " + v(p.pos));
        if (!entities.isEmpty()) out.add("  entities " + entities);
        return out;
    }

    static String v(Vec3 p) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
    }

    static String box(AABB b) {
        return "from " + v(new Vec3(b.minX, b.minY, b.minZ)) + " to " + v(new Vec3(b.maxX, b.maxY, b.maxZ));
    }

    /** Vertex floats per render type at the last growth, to size the next frame's batches. */
    private static final Map<RenderType, Integer> SIZES = new ConcurrentHashMap<>();

    /** The vertices of one render type (kept camera-relative as submitted; read back in world coordinates). */
    public final class Batch implements VertexConsumer {
        /** Floats per vertex: x, y, z, u, v, colour bits, light bits. */
        private static final int N = 7;
        public final RenderType type;
        public int submits;
        private float[] data;
        private int size;
        private final Vector3f tmp = new Vector3f();

        Batch(RenderType type) {
            this.type = type;
            data = new float[Math.max(N * 64, SIZES.getOrDefault(type, 0))];
        }

        public int vertices() {
            return size / N;
        }

        public int quads() {
            return vertices() / 4;
        }

        public Vec3 vertex(int i) {
            return new Vec3(data[i * N] + camera.x, data[i * N + 1] + camera.y, data[i * N + 2] + camera.z);
        }

        public int color(int i) {
            return Float.floatToRawIntBits(data[i * N + 5]);
        }

        public int light(int i) {
            return Float.floatToRawIntBits(data[i * N + 6]);
        }

        public AABB bounds() {
            return bounds(0, vertices());
        }

        /** Bounds of vertices [from, to). */
        public AABB bounds(int from, int to) {
            if (from >= to) return new AABB(0, 0, 0, 0, 0, 0);
            double[] m = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (int v = from; v < to; v++)
                for (int k = 0; k < 3; k++) {
                    m[k] = Math.min(m[k], data[v * N + k]);
                    m[k + 3] = Math.max(m[k + 3], data[v * N + k]);
                }
            return new AABB(m[0], m[1], m[2], m[3], m[4], m[5]).move(camera);
        }

        /** Quads per blocks-atlas sprite, found from each quad's middle uv (empty for other textures). */
        public Map<String, Integer> sprites() {
            Map<String, Integer> out = new TreeMap<>();
            if (!type.texture().equals(TextureAtlas.LOCATION_BLOCKS)) return out;
            for (int q = 0; q + 4 * N <= size; q += 4 * N) {
                TextureAtlasSprite s = AtlasManager.BLOCKS.spriteAt((data[q + 3] + data[q + 2 * N + 3]) / 2,
                        (data[q + 4] + data[q + 2 * N + 4]) / 2);
                out.merge(s == null ? "?" : s.name().getPath().replace("block/", ""), 1, Integer::sum);
            }
            return out;
        }

        public String describe() {
            Map<String, Integer> sprites = sprites();
            return type + ": " + submits + " submits, " + quads() + " quads, " + vertices() + " vertices, "
                    + box(bounds()) + (sprites.isEmpty() ? "" : ", sprites " + sprites);
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            pose.pose().transformPosition(x, y, z, tmp);
            return addVertex(tmp.x, tmp.y, tmp.z);
        }

        /**
         * Normals are dropped here, unlike Minecraft's vertex buffers, which write the transformed
         * normal into the vertex when the format has a normal element.
         */
        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (size + N > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
                SIZES.put(type, data.length);
            }
            data[size] = x;
            data[size + 1] = y;
            data[size + 2] = z;
            data[size + 5] = Float.intBitsToFloat(-1);
            size += N;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            data[size - 2] = Float.intBitsToFloat(argb);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            data[size - 4] = u;
            data[size - 3] = v;
            return this;
        }

        /**
         * The overlay is ignored here, while Minecraft's vertex buffers store it with the vertex
         * when the format has an overlay element.
         */
        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            data[size - 1] = Float.intBitsToFloat(packedLight);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}

// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Draws the world into a {@link FrameRecord}: the client's entities through their renderers, then the mod's submits. */
public final class LevelRenderer {
    /** Farthest distance drawn. */
    public static final float FAR = 512;
    private static final EntityRendererProvider.Context CONTEXT = new EntityRendererProvider.Context();
    private static final Map<EntityType<?>, EntityRenderer<?, ?>> RENDERERS = new HashMap<>();
    private LevelRenderer() {
    }

    /**
     * One frame of {@code mc.level} seen from the camera (looking down its rotated -z, vertical field of
     * view {@code fov} degrees, width/height {@code aspect}): every client entity but the camera entity
     * (unless {@code detached}) through the renderer registered for its type (text displays as labels),
     * then {@link LevelRenderEvents#COLLECT_SUBMITS}; particles the level gained since the last frame are listed.
     */
    public static FrameRecord renderLevel(Minecraft mc, Vec3 cameraPos, Quaternionf cameraRotation, float fov, float aspect,
            boolean detached, float partialTick) {
        FrameRecord rec = new FrameRecord(cameraPos, fov);
        ClientLevel level = mc.level;
        if (level == null) return rec;
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = cameraPos;
        state.cameraRenderState.cullFrustum = new Frustum(cameraPos, cameraRotation, fov, aspect, FAR);
        state.worldPartialTicks = partialTick;
        SubmitNodeCollector out = new SubmitNodeCollector(rec);
        for (Entity e : level.entitiesForRendering()) {
            if (e == mc.getCameraEntity() && !detached || e.distanceToSqr(cameraPos) > FAR * FAR) continue;
            if (e instanceof Display.TextDisplay t) {
                PoseStack ps = new PoseStack();
                ps.translate(e.getX() - cameraPos.x, e.getY() - cameraPos.y, e.getZ() - cameraPos.z);
                out.submitLabel(ps, t.getText().getString());
                continue;
            }
            EntityRenderer<?, ?> r = RENDERERS.computeIfAbsent(e.getType(), LevelRenderer::create);
            if (r != null && draw(r, e, state, out, partialTick))
                rec.entities.merge(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " (" + r.getClass().getSimpleName() + ")", 1, Integer::sum);
        }
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(state, new PoseStack(), out));
        out.flush();
        for (Level.ParticleRecord p : level.particlesSinceFrame()) {
            rec.particles.add(new FrameRecord.Particle(p.options(), new Vec3(p.x(), p.y(), p.z())));
        }
        return rec;
    }

    private static EntityRenderer<?, ?> create(EntityType<?> type) {
        EntityRendererProvider<?> p = EntityRendererRegistry.get(type);
        return p == null ? null : p.create(CONTEXT);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity, S extends EntityRenderState> boolean draw(EntityRenderer<T, S> r, Entity e,
            LevelRenderState level, SubmitNodeCollector out, float partialTick) {
        T entity = (T) e;
        if (!r.shouldRender(entity, level.cameraRenderState.cullFrustum)) return false;
        S s = r.createRenderState();
        r.extractRenderState(entity, s, partialTick);
        PoseStack ps = new PoseStack();
        Vec3 cam = level.cameraRenderState.pos;
        ps.translate(s.x - cam.x, s.y - cam.y, s.z - cam.z);
        r.submit(s, ps, out, level.cameraRenderState);
        return true;
    }
}

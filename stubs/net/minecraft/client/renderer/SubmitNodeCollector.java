// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Collects what a frame draws. Geometry and models are drawn when the frame is flushed, from the
 * pose they were submitted with; block models, items and labels are noted at once.
 */
public class SubmitNodeCollector {
    private final FrameRecord record;
    private final List<Runnable> pending = new ArrayList<>();

    public SubmitNodeCollector(FrameRecord record) {
        this.record = record;
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        PoseStack.Pose pose = poseStack.last().copy();
        pending.add(() -> {
            FrameRecord.Batch b = record.batch(type);
            b.submits++;
            renderer.render(pose, b);
        });
    }

    /** An entity model posed from {@code state} when drawn. */
    public <S> void submitModel(EntityModel<? super S> model, S state, PoseStack poseStack, RenderType type, int light,
            int overlay) {
        PoseStack.Pose pose = poseStack.last().copy();
        pending.add(() -> {
            model.setupAnim(state);
            FrameRecord.Batch b = record.batch(type);
            b.submits++;
            int from = b.vertices();
            model.root().render(pose, b, light, overlay);
            record.models.add(new FrameRecord.ModelDraw(model.getClass().getSimpleName(), type, b.bounds(from, b.vertices())));
        });
    }

    /** A block model spanning the unit cube of the pose. */
    public void submitBlockModel(PoseStack poseStack, BlockState state, int light) {
        PoseStack.Pose p = poseStack.last();
        record.blockModels.add(new FrameRecord.BlockModel(state, world(p, 0.5f, 0.5f, 0.5f),
                p.pose().getScale(new Vector3f()).x, light));
    }

    public void submitItem(PoseStack poseStack, Identifier item) {
        record.items.add(new FrameRecord.ItemDraw(item, world(poseStack.last(), 0, 0, 0)));
    }

    public void submitLabel(PoseStack poseStack, String text) {
        record.labels.add(new FrameRecord.Label(text, world(poseStack.last(), 0, 0, 0)));
    }

    private Vec3 world(PoseStack.Pose p, float x, float y, float z) {
        Vector3f v = p.pose().transformPosition(x, y, z, new Vector3f());
        return new Vec3(v.x + record.camera.x, v.y + record.camera.y, v.z + record.camera.z);
    }

    /** Runs what was submitted. */
    public void flush() {
        for (int i = 0; i < pending.size(); i++) pending.get(i).run();
        pending.clear();
    }

    /** Emits custom vertices into the render type's buffer. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}

// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bakes model layers into fresh part trees (the stand-in knows the villager layers). */
public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        boolean baby = layer.model().getPath().equals("villager_baby");
        if (!layer.model().getPath().startsWith("villager")) throw new IllegalArgumentException("No model for layer " + layer);
        return villager(baby ? 0.5f : 1f, layer.layer().equals("main"));
    }

    /** A villager-shaped tree, feet at y 24, shrunk by {@code s} towards the feet. */
    private static ModelPart villager(float s, boolean hat) {
        Map<String, ModelPart> head = new LinkedHashMap<>();
        head.put("nose", part(List.of(cube(s, -1, -3, -6, 2, 4, 2))).at(0, 0, 0));
        if (hat) head.put("hat", part(List.of(cube(s, -5, -10, -5, 10, 3, 10))).at(0, 0, 0));
        Map<String, ModelPart> root = new LinkedHashMap<>();
        root.put("head", new ModelPart(List.of(cube(s, -4, -10, -4, 8, 10, 8)), head).at(0, 24 - 24 * s, 0));
        root.put("body", part(List.of(cube(s, -4, 0, -3, 8, 12, 6), cube(s, -4, 0, -3, 8, 18, 6))).at(0, 24 - 24 * s, 0));
        root.put("arms", part(List.of(cube(s, -4, 2, -2, 8, 4, 4), cube(s, -8, -2, -2, 4, 8, 4), cube(s, 4, -2, -2, 4, 8, 4)))
                .at(0, 24 - 21 * s, -s));
        root.put("right_leg", part(List.of(cube(s, -2, 0, -2, 4, 12, 4))).at(-2 * s, 24 - 12 * s, 0));
        root.put("left_leg", part(List.of(cube(s, -2, 0, -2, 4, 12, 4))).at(2 * s, 24 - 12 * s, 0));
        return new ModelPart(List.of(), root);
    }

    private static ModelPart part(List<ModelPart.Cube> cubes) {
        return new ModelPart(cubes, Map.of());
    }

    private static ModelPart.Cube cube(float s, float x, float y, float z, float w, float h, float d) {
        return new ModelPart.Cube(x * s, y * s, z * s, w * s, h * s, d * s);
    }
}

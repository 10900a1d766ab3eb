// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** The model layers the stand-in can bake. */
public final class ModelLayers {
    public static final ModelLayerLocation VILLAGER = of("villager", "main");
    public static final ModelLayerLocation VILLAGER_NO_HAT = of("villager", "no_hat");
    public static final ModelLayerLocation VILLAGER_BABY = of("villager_baby", "main");
    public static final ModelLayerLocation VILLAGER_BABY_NO_HAT = of("villager_baby", "no_hat");

    private ModelLayers() {
    }

    private static ModelLayerLocation of(String model, String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), layer);
    }
}

// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** Makes the renderer of one entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built from. */
    class Context {
        /**
         * Each Context here makes its own model set, item resolver, skin cache and resource
         * manager, whereas Minecraft builds its Context from the game's shared managers.
         */
        private final EntityModelSet models = new EntityModelSet();
        private final ItemModelResolver items = new ItemModelResolver();
        private final PlayerSkinRenderCache skins = new PlayerSkinRenderCache();
        private final ResourceManager resources = new ResourceManager();

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return models.bakeLayer(layer);
        }

        public EntityModelSet getModelSet() {
            return models;
        }

        public ItemModelResolver getItemModelResolver() {
            return items;
        }

        public PlayerSkinRenderCache getPlayerSkinRenderCache() {
            return skins;
        }

        public ResourceManager getResourceManager() {
            return resources;
        }
    }
}

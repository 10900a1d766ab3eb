// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

/**
 * The vanilla entity types the stand-in has. They register themselves in
 * {@code BuiltInRegistries.ENTITY_TYPE} (and the living ones their attributes) when this class
 * loads.
 */
public final class EntityTypes {

    /**
     * Only five types are registered here, unlike Minecraft, which registers every vanilla entity
     * type, so saved data naming any other id gives no type in EntityType.loadEntity.
     */
    public static final EntityType<ItemEntity> ITEM = register("item",
            EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC)
                    .noLootTable().sized(0.25F, 0.25F).clientTrackingRange(6).updateInterval(20));
    public static final EntityType<Marker> MARKER = register("marker",
            EntityType.Builder.<Marker>of(Marker::new, MobCategory.MISC)
                    .noLootTable().sized(0.0F, 0.0F).eyeHeight(0.0F).clientTrackingRange(0));
    public static final EntityType<Player> PLAYER = register("player",
            EntityType.Builder.<Player>createNothing(MobCategory.MISC)
                    .noSave().sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(32).updateInterval(2));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display",
            EntityType.Builder.<Display.TextDisplay>of(Display.TextDisplay::new, MobCategory.MISC)
                    .noLootTable().sized(0.0F, 0.0F).clientTrackingRange(10).updateInterval(1));
    public static final EntityType<Villager> VILLAGER = register("villager",
            EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).eyeHeight(1.62F).clientTrackingRange(10));

    static {
        DefaultAttributes.put(PLAYER, Player.createAttributes().build());
        DefaultAttributes.put(VILLAGER, Villager.createAttributes().build());
    }

    private EntityTypes() {
    }

    /** Loads this class, registering the types (a no-op once done). */
    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}

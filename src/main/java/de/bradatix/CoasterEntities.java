/*
 * Registers the mod's two entity types as static fields the moment the class loads. Each type is
 * keyed as bradatix:<name> in the entity type registry. init then attaches a default attribute set
 * to the guest type, which the train type does not get.
 */
package de.bradatix;

import de.bradatix.train.CoasterTrainEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CoasterEntities {

    private CoasterEntities() {}

    /**
     * The same key is passed both to Registry.register and to build(), so the registry entry and
     * the type's own id agree.
     */
    private static final ResourceKey<EntityType<?>> TRAIN_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, BradaTix.id("train"));

    /**
     * Misc-category entity with a hitbox 1.6 blocks wide and 1.2 high, tracked by clients up to 16
     * chunks away and dropping no loot.
     */
    public static final EntityType<CoasterTrainEntity> TRAIN = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, TRAIN_KEY,
            EntityType.Builder.of(CoasterTrainEntity::new, MobCategory.MISC)
                    .sized(1.6f, 1.2f)
                    .clientTrackingRange(16)
                    .noLootTable()
                    .build(TRAIN_KEY));

    private static final ResourceKey<EntityType<?>> GUEST_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, BradaTix.id("guest"));

    /**
     * Creature-category type with a 0.6 by 1.95 hitbox and eyes at 1.62, tracked up to 10 chunks
     * away.
     */
    public static final EntityType<de.bradatix.park.GuestEntity> GUEST = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, GUEST_KEY,
            EntityType.Builder.of(de.bradatix.park.GuestEntity::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.95f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .noLootTable()
                    .build(GUEST_KEY));

    public static void init() {
        // Runs after the class's static initializers have finished, so GUEST is already registered
        // here; the guest reuses the villager attribute set for its health, speed and other
        // defaults.
        net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.register(
                GUEST, net.minecraft.world.entity.npc.villager.Villager.createAttributes());
    }
}

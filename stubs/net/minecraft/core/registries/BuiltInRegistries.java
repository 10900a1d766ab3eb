// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core.registries;

import java.util.Optional;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The game's registries. They start empty; the vanilla contents register themselves when their
 * holder classes load (Blocks, Items, SoundEvents, ParticleTypes, ...), which
 * {@code Bootstrap.bootStrap()} forces. BLOCK and ITEM fall back to {@code minecraft:air} for
 * unknown ids in {@code getValue}. This class must not touch those holder classes.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final ResourceKey<Registry<Registry<?>>> ROOT_KEY =
            ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME);
    private static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(ROOT_KEY);

    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = create(Registries.VILLAGER_PROFESSION, null);
    public static final Registry<VillagerType> VILLAGER_TYPE = create(Registries.VILLAGER_TYPE, null);

    /** Lookup of the registries above by key. */
    public static final RegistryAccess ACCESS = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return ROOT.getOptional(key.identifier()).map(r -> (Registry<E>) r);
        }
    };

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultPath) {
        MappedRegistry<T> registry = new MappedRegistry<>(key,
                defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath));
        ROOT.add(ResourceKey.create(ROOT_KEY, key.identifier()), registry);
        return registry;
    }
}

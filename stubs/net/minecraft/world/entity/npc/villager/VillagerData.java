// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/**
 * What a villager is: its type (clothes), its profession and its level. Immutable; the
 * {@code with...} methods make changed copies.
 */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {

    public static final int MIN_VILLAGER_LEVEL = 1;

    public VillagerData {
        level = Math.max(MIN_VILLAGER_LEVEL, level);
    }

    /** A plains villager without a profession, level 1. */
    public static VillagerData createDefault() {
        return new VillagerData(
                BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS),
                BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE),
                MIN_VILLAGER_LEVEL);
    }

    public VillagerData withType(Holder<VillagerType> type) {
        return new VillagerData(type, profession, level);
    }

    /** With the type registered under {@code key}. */
    public VillagerData withType(RegistryAccess registries, ResourceKey<VillagerType> key) {
        return withType(registries.lookupOrThrow(Registries.VILLAGER_TYPE).getOrThrow(key));
    }

    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(type, profession, level);
    }

    /** With the profession registered under {@code key}. */
    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> key) {
        return withProfession(registries.lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(key));
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(type, profession, level);
    }
}

// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Runs the game's own registrations once: the vanilla contents register themselves in the static
 * initialisers of their holder classes, so bootstrapping means initialising those classes, in an
 * order where each only needs the ones before it.
 */
public final class Bootstrap {

    private static volatile boolean bootstrapped;

    private Bootstrap() {
    }

    /** Initialises the vanilla content classes; later calls do nothing. */
    public static synchronized void bootStrap() {
        if (bootstrapped) {
            return;
        }
        List<Class<?>> holders = List.of(
                SoundEvents.class,
                ParticleTypes.class,
                Blocks.class,
                Items.class,
                EntityTypes.class,
                VillagerProfession.class,
                VillagerType.class);
        for (Class<?> holder : holders) {
            initialise(holder);
        }
        bootstrapped = true;
    }

    private static void initialise(Class<?> holder) {
        try {
            Class.forName(holder.getName(), true, holder.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load " + holder.getName(), e);
        }
    }
}

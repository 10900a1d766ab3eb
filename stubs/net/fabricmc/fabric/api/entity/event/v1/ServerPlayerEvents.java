// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/** Player lifecycle events; {@code MinecraftServer} fires them. */
public final class ServerPlayerEvents {

    private ServerPlayerEvents() {
    }

    /** Fires after a player joined the server and was placed in its level. */
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            listeners -> player -> {
                for (Join listener : listeners) {
                    listener.onJoin(player);
                }
            });

    /**
     * Fires after a respawn replaced the player object: {@code oldPlayer} is gone from the world,
     * {@code newPlayer} is in it; {@code alive} is false after a death.
     */
    public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.createArrayBacked(AfterRespawn.class,
            listeners -> (oldPlayer, newPlayer, alive) -> {
                for (AfterRespawn listener : listeners) {
                    listener.afterRespawn(oldPlayer, newPlayer, alive);
                }
            });

    @FunctionalInterface
    public interface Join {
        void onJoin(ServerPlayer player);
    }

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}

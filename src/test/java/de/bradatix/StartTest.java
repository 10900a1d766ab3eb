package de.bradatix;

import de.bradatix.net.CoasterNetwork.TrackSync;
import de.bradatix.park.ParkEconomy;
import de.bradatix.track.TrackState;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.main.PlayerInput;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the start (README "Start"), played with typed lines as the player types them. */
class StartTest {

    private static final AtomicInteger PLAYERS = new AtomicInteger();
    /** Typed clicks with the track builder, far from the park: a start point and two points, one refused. */
    private static final String[] RIDE = {"give bradatix:track_builder", "tp 500.5 64 490", "look 500.5 63.99 500.5",
            "use", "tp 500.5 64 500.5", "look 510.5 63.99 510.5", "use", "look 512.5 63.99 510.5", "use",
            "look 500.5 63.99 520.5", "use", "look 500.5 90 520", "use"};

    @TempDir
    Path dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PlayerInput game;

    /** Types the lines into the game and returns what it printed for them. */
    private String type(String... lines) {
        if (game == null) {
            game = new PlayerInput(dir, "Starter" + PLAYERS.incrementAndGet(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        }
        printed.reset();
        for (String line : lines) game.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static long count(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(BradaTix.MOD_ID)).count();
    }

    private long trains() {
        return game.server().overworld().getAllEntities().stream().filter(e -> e.getType() == CoasterEntities.TRAIN).count();
    }

    @Test
    void theLoaderCallsTheMainEntrypoint() {
        assertTrue(type("give bradatix:track_builder").contains("Main hand: Track Builder"));
        assertEquals(List.of(13L, 30L, 2L, 29L, 1L), List.of(count(BuiltInRegistries.BLOCK), count(BuiltInRegistries.ITEM),
                count(BuiltInRegistries.ENTITY_TYPE), count(BuiltInRegistries.SOUND_EVENT), count(BuiltInRegistries.CREATIVE_MODE_TAB)));
        Set<String> commands = game.server().getCommands().getDispatcher().getCommands().stream()
                .map(c -> c.getLiteral()).collect(Collectors.toSet());
        assertTrue(commands.containsAll(Set.of("coasterpark", "achterbahnland")), commands.toString());
    }

    @Test
    void bothParkCommandsBuildTheParkForGamemastersOnly() {
        for (String command : new String[] {"/coasterpark", "/achterbahnland"}) {
            assertTrue(type(command).contains("[chat] The coaster park has been built."));
            assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7), ParkEconomy.get(game.server().overworld()).rides().keySet());
        }
        int segments = TrackState.get(game.server().overworld()).graph().segments().size();
        game.player().setPermissionLevel(1);
        assertTrue(type("/coasterpark").contains("[chat] Unknown or incomplete command"));
        assertEquals(segments, TrackState.get(game.server().overworld()).graph().segments().size());
    }

    @Test
    void theParkAndAClickedRideComeBackAfterReload() {
        type("/coasterpark");
        type(RIDE);
        ServerLevel before = game.server().overworld();
        int segments = TrackState.get(before).graph().segments().size();
        long trains = trains();
        assertTrue(type("save", "reload").contains("Saved the world and left it."));
        ServerLevel after = game.server().overworld();
        assertNotSame(before, after);
        assertEquals(segments, TrackState.get(after).graph().segments().size());
        assertEquals(8, ParkEconomy.get(after).rides().size());
        assertEquals(trains, trains());
        assertTrue(trains >= 8, "trains: " + trains);
    }

    @Test
    void respawnAndDimensionChangeSendThatLevelsTracks() {
        type(RIDE);
        ServerPlayer old = game.player();
        type("respawn");
        ServerPlayer now = game.player();
        assertNotSame(old, now);
        int segments = TrackState.get(game.server().overworld()).graph().segments().size();
        assertEquals(segments, lastSync(now).snapshot().segments().size());
        assertTrue(type("dimension minecraft:the_nether").contains("Now in minecraft:the_nether"));
        assertTrue(lastSync(now).snapshot().segments().isEmpty());
        assertEquals(2, segments);
    }

    private static TrackSync lastSync(ServerPlayer player) {
        return ServerPlayNetworking.sentTo(player).stream().filter(p -> p instanceof TrackSync)
                .map(p -> (TrackSync) p).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void typedClicksBuildARideWithEnglishMessages() {
        String out = type(RIDE);
        for (String line : new String[] {"Start point placed.", "Point placed.", "Too close to the last point.",
                "Click on a block to place a point."}) {
            assertTrue(out.contains("[action bar] " + line), line + " in:\n" + out);
        }
        assertEquals(2, TrackState.get(game.server().overworld()).graph().segments().size());
    }
}

/*
 * Runs with InGame and drives a PlayerInput game through typed lines, reading back what it prints.
 * type creates the game on first use, in the test's @TempDir with a new player name. It then
 * clears the capture buffer, feeds each line and returns only the text printed for those lines.
 * The tests check registrations, the class loader, both park commands and that a player at
 * permission level 1 cannot build the park.
 */
package de.bradatix;

import de.bradatix.park.ParkEconomy;
import de.bradatix.track.TrackState;
import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.main.PlayerInput;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the start (README "Start"), played with typed lines as the player types them. */
@ExtendWith(InGame.class)
class StartTest {

    /**
     * A static counter shared by all instances, so each game gets its own name: Starter1, Starter2
     * and so on.
     */
    private static final AtomicInteger PLAYERS = new AtomicInteger();

    @TempDir
    Path dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PlayerInput game;

    /** Types the lines into the game and returns what it printed for them. */
    private String type(String... lines) {
        // The game is created lazily because dir is still unset while the instance is constructed;
        // InGame copies the temp directory into it afterwards.
        if (game == null) {
            game = new PlayerInput(dir, "Starter" + PLAYERS.incrementAndGet(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        }
        // Reset so that the result holds only the output of these lines.
        printed.reset();
        for (String line : lines) game.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static long count(Registry<?> registry) {
        // Counts only ids in the mod's namespace, so vanilla entries are ignored.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(BradaTix.MOD_ID)).count();
    }

    @Test
    void theLoaderCallsTheMainEntrypoint() {
        assertTrue(type("give bradatix:track_builder").contains("Main hand: Track Builder"));
        assertInstanceOf(Knot.class, BradaTix.class.getClassLoader(), "the mod runs in the game class loader");
        // Expected counts, in this order: 13 blocks, 30 items, 2 entity types, 29 sound events and
        // 1 creative tab.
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
        // The segment count after both builds, used below to show that a refused command adds
        // nothing.
        int segments = TrackState.get(game.server().overworld()).graph().segments().size();
        // At level 1 the dispatcher answers as it does for an unknown command.
        game.player().setPermissionLevel(1);
        assertTrue(type("/coasterpark").contains("[chat] Unknown or incomplete command"));
        assertEquals(segments, TrackState.get(game.server().overworld()).graph().segments().size());
    }
}

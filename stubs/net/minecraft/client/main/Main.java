// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.main;

import net.fabricmc.loader.impl.launch.Knot;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** The start: the game with the mods in a flat single-player world (args[0], default run/world), played from standard input. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        // runs itself again in the game class loader, which applies the mods' mixins
        if (Knot.launch(Main.class, args)) return;
        new PlayerInput(Path.of(args.length > 0 ? args[0] : "run/world"), "Player", System.out)
                .run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }
}

/*
 * Opens a screen that fixes, once on construction, which track segment the player is aiming at,
 * and offers ways to turn track into a blueprint code and to paste one. Save and copy encode the
 * aimed segment's blueprint, either into a new numbered text file or onto the clipboard. The
 * clipboard code, the built-in designs and the saved files all end in paste(), which sends the
 * code to the server in a PasteBlueprint packet and closes the screen; nothing is built on the
 * client. The status field holds the outcome of the last action and is drawn near the bottom.
 * After a save, the widgets are rebuilt so that the new file shows up in the list.
 */
package de.bradatix.client.gui;

import com.mojang.blaze3d.Blaze3D;

import de.bradatix.math.Vec;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.park.CoasterDesigns;
import de.bradatix.track.Blueprint;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackLook;
import de.bradatix.track.TrackPos;
import de.bradatix.track.TrackTools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Blueprints (client side): save the track you are looking at to a text file in the game folder,
 * copy or paste it as a code, paste saved or built-in example designs into the world, and open
 * the folder in the OS.
 */
public class BlueprintScreen extends Screen {
    /** The track piece being aimed at, or null. */
    private final TrackPos aimed;
    /**
     * Null until an action sets it. It is not cleared on rebuild, so a message survives the
     * rebuildWidgets call in save().
     */
    private Component status;

    public BlueprintScreen() {
        super(Component.translatable("gui.bradatix.blueprint.title"));
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f);
        // The aim is taken only here, so save and copy act on what was aimed at when the screen
        // opened. This needs a local player, since mc.player is used without a check. A null
        // result disables the save and copy buttons in init.
        aimed = TrackTools.pickTrack(TrackAccess.CLIENT_GRAPH, new Vec(eye.x, eye.y, eye.z),
                new Vec(look.x, look.y, look.z).normalize(), 48, 1.5);
    }

    /** game/bradatix-bauplaene. */
    public static Path folder() {
        // Not created here. Each caller that writes to or opens the folder calls createDirectories
        // first; listFiles treats a missing folder as empty.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("bradatix-bauplaene");
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int y = 26;
        Button save = Button.builder(Component.translatable("gui.bradatix.blueprint.save"),
                b -> save()).bounds(cx - 155, y, 150, 20).build();
        // The button only mirrors the null check; save() and copyCode() still check aimed
        // themselves.
        save.active = aimed != null;
        addRenderableWidget(save);
        Button copy = Button.builder(Component.translatable("gui.bradatix.blueprint.copy"),
                b -> copyCode()).bounds(cx + 5, y, 150, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.blueprint.copy.desc"))).build();
        copy.active = aimed != null;
        addRenderableWidget(copy);
        y += 24;
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.blueprint.paste_code"),
                b -> pasteCode()).bounds(cx - 155, y, 150, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.blueprint.paste_code.desc"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.blueprint.folder"),
                b -> {
                    try {
                        // A failure to create the folder is swallowed, and opening the path is
                        // still attempted.
                        Files.createDirectories(folder());
                    } catch (IOException ignored) {
                    }
                    Blaze3D.openPath(folder());
                }).bounds(cx + 5, y, 150, 20).build());

        // Built-in example designs.
        y = 100;
        // col picks the cell. col % 2 chooses the left or right column, 160 apart, and col / 2
        // chooses the row, 22 apart. The fifth design (col 4) therefore sits alone in the left
        // column of the third row, at y 144.
        int col = 0;
        for (CoasterDesigns.Design d : List.of(CoasterDesigns.FAMILY, CoasterDesigns.LOOPER,
                CoasterDesigns.WOODIE, CoasterDesigns.DRAGON, CoasterDesigns.MOUSE)) {
            addRenderableWidget(Button.builder(Component.translatable(CoasterDesigns.titleKey(d)),
                    b -> paste(example(d))).bounds(cx - 155 + (col % 2) * 160, y + (col / 2) * 22, 150, 20).build());
            col++;
        }

        // Saved files, two columns.
        y = 184;
        List<Path> files = listFiles();
        // This is how many 22-pixel rows fit between y 184 and 40 pixels above the bottom, with at
        // least one. For example, height 300 gives (300 - 184 - 40) / 22 = 3 rows, so at most 6
        // files get buttons and the rest are not shown.
        int rows = Math.max(1, (height - y - 40) / 22);
        for (int i = 0; i < Math.min(files.size(), rows * 2); i++) {
            Path f = files.get(i);
            // Only a trailing ".txt" is removed for the label; the button keeps the full path f.
            String name = f.getFileName().toString().replaceFirst("\\.txt$", "");
            int bx = cx - 155 + (i % 2) * 160;
            int by = y + (i / 2) * 22;
            addRenderableWidget(Button.builder(Component.literal(name), b -> {
                try {
                    // The file is read on click, so edits made after the screen opened are used.
                    // If the read fails, nothing is sent, the screen stays open and shows why.
                    paste(Files.readString(f, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    status = Component.literal(e.getMessage());
                }
            }).bounds(bx, by, 150, 20).build());
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.done"), b -> onClose())
                .bounds(cx - 50, height - 26, 100, 20).build());
    }

    /**
     * Lists only names ending in ".txt", sorted by path. A missing folder or any listing error
     * yields an empty list. It is called from init and again on every render pass.
     */
    private static List<Path> listFiles() {
        try (Stream<Path> s = Files.list(folder())) {
            return s.filter(p -> p.toString().endsWith(".txt")).sorted().toList();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Builds the design at the origin into a fresh, empty graph, not the client's world graph. It
     * then sets one fixed look on every segment connected to the station, so the look travels with
     * the blueprint, and finally encodes the blueprint extracted from the station segment. FAMILY,
     * like any design not named in the chain, falls to the last look.
     */
    private static String example(CoasterDesigns.Design d) {
        TrackGraph graph = new TrackGraph();
        CoasterDesigns.Built built = CoasterDesigns.build(graph, d, Vec.ZERO, false);
        TrackLook look = d == CoasterDesigns.LOOPER ? new TrackLook(TrackLook.BOX, 11, TrackLook.NATURAL, 13, true)
                : d == CoasterDesigns.WOODIE ? new TrackLook(TrackLook.WOOD, 1, TrackLook.NATURAL, TrackLook.NATURAL)
                : d == CoasterDesigns.DRAGON ? new TrackLook(TrackLook.QUAD, 13, 15, 7)
                : d == CoasterDesigns.MOUSE ? new TrackLook(TrackLook.STEEL, 4, 1, 8)
                : new TrackLook(TrackLook.STEEL, 1, TrackLook.NATURAL, 12);
        for (int id : TrackTools.connectedSegments(graph, built.stationSegment())) {
            // Each segment is swapped for its withLook result through replaceSegment; only the
            // graph's stored segment changes.
            graph.replaceSegment(graph.segment(id).withLook(look));
        }
        return Blueprint.encode(Blueprint.extract(graph, built.stationSegment()));
    }

    private void save() {
        if (aimed == null) {
            status = Component.translatable("gui.bradatix.blueprint.save.none");
            return;
        }
        String code = Blueprint.encode(Blueprint.extract(TrackAccess.CLIENT_GRAPH, aimed.segment()));
        try {
            Files.createDirectories(folder());
            // Tries the translated file name for n = 1, 2, 3 and so on, taking the first one that
            // does not exist yet. If files 1 and 2 are present, the third try is written. The name
            // depends on the current language's translation of the key.
            int n = 1;
            Path file;
            do {
                file = folder().resolve(Component.translatable("gui.bradatix.blueprint.file", n++).getString() + ".txt");
            } while (Files.exists(file));
            Files.writeString(file, code, StandardCharsets.UTF_8);
            status = Component.translatable("gui.bradatix.blueprint.saved", file.getFileName().toString());
        } catch (IOException e) {
            status = Component.literal(e.getMessage());
        }
        // Runs init again so the new file appears as a button. It also runs after a failed write,
        // which keeps status visible.
        rebuildWidgets();
    }

    private void copyCode() {
        if (aimed == null) {
            status = Component.translatable("gui.bradatix.blueprint.save.none");
            return;
        }
        String code = Blueprint.encode(Blueprint.extract(TrackAccess.CLIENT_GRAPH, aimed.segment()));
        minecraft.keyboardHandler.setClipboard(code);
        // The message reports the code's length in characters.
        status = Component.translatable("gui.bradatix.blueprint.copied", code.length());
    }

    private void pasteCode() {
        // Surrounding whitespace is trimmed before the check. When decode returns null, the screen
        // stays open with a message and nothing is sent.
        String code = minecraft.keyboardHandler.getClipboard().trim();
        if (Blueprint.decode(code) == null) {
            status = Component.translatable("gui.bradatix.blueprint.no_code");
            return;
        }
        paste(code);
    }

    /**
     * Sends the string it is given as-is and closes at once; whatever the server does with it, the
     * outcome is not shown here.
     */
    private void paste(String code) {
        ClientPlayNetworking.send(new CoasterNetwork.PasteBlueprint(code));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int cx = width / 2;
        graphics.centeredText(font, title, cx, 8, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("gui.bradatix.blueprint.hint"), cx, 74, 0xFFB0B0B0);
        graphics.text(font, Component.translatable("gui.bradatix.blueprint.examples"), cx - 155, 89, 0xFFFFE070);
        graphics.text(font, Component.translatable("gui.bradatix.blueprint.mine"), cx - 155, 150, 0xFFFFE070);
        // Listing the folder again each frame makes the empty note match the folder's current
        // state. The note is drawn at y 142, under the examples.
        if (listFiles().isEmpty()) {
            graphics.text(font, Component.translatable("gui.bradatix.blueprint.empty"), cx - 155, 142, 0xFFB0B0B0);
        }
        if (status != null) {
            graphics.centeredText(font, status, cx, height - 40, 0xFFA0FFA0);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the screen is open.
        return false;
    }
}

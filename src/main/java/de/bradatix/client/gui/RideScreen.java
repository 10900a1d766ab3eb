/*
 * Lets the player rename, turn and move a ride. Each button sends a fixed action string to the
 * server and changes nothing locally, including "terrain" and "undo". The name box holds at most
 * 32 characters, and its text is sent only when Rename is clicked. Section headings are drawn at
 * fixed y values that sit 11 px above each widget row placed by init().
 */
package de.bradatix.client.gui;

import de.bradatix.net.CoasterNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Ride menu: rename, turn and move the ride. Each button sends an action to
 * the server; "Undo" rewinds from the same screen.
 */
public class RideScreen extends Screen {

    private EditBox name;

    public RideScreen() {
        super(Component.translatable("gui.bradatix.ride.title"));
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int y = 40;

        name = new EditBox(font, cx - 150, y, 196, 20, Component.translatable("gui.bradatix.ride.name"));
        name.setMaxLength(32);
        name.setHint(Component.translatable("gui.bradatix.ride.name"));
        addRenderableWidget(name);
        // Sends the box text as typed, which may be empty.
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.ride.rename"),
                        b -> send("rename:" + name.getValue()))
                .bounds(cx + 50, y, 100, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.ride.rename.desc")))
                .build());

        y += 44;
        // Per the button keys, the first field of "move:" is a turn in degrees, and the next three
        // are single-block steps for west/east, down/up and north/south.
        button("left90", cx - 150, y, "move:-90,0,0,0");
        button("left15", cx - 76, y, "move:-15,0,0,0");
        button("right15", cx + 2, y, "move:15,0,0,0");
        button("right90", cx + 76, y, "move:90,0,0,0");

        y += 44;
        // Arranged as a cross: north above, west and east in the middle, south below. The up,
        // terrain and down buttons share the column to the right.
        button("north", cx - 110, y, "move:0,0,0,-1");
        button("up", cx + 40, y, "move:0,0,1,0");
        button("west", cx - 150, y + 24, "move:0,-1,0,0");
        button("east", cx - 70, y + 24, "move:0,1,0,0");
        button("south", cx - 110, y + 48, "move:0,0,0,1");
        button("down", cx + 40, y + 48, "move:0,0,-1,0");

        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.ride.terrain"),
                        b -> send("terrain"))
                .bounds(cx + 40, y + 24, 110, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.ride.terrain.desc")))
                .build());

        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.undo"),
                        b -> send("undo"))
                .bounds(cx - 150, height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.done"), b -> onClose())
                .bounds(cx + 50, height - 28, 100, 20).build());
    }

    private void button(String key, int x, int y, String action) {
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.ride." + key),
                        b -> send(action))
                .bounds(x, y, 74, 20).build());
    }

    private static void send(String action) {
        ClientPlayNetworking.send(new CoasterNetwork.MenuAction(action));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        int cx = width / 2;
        g.centeredText(font, title, cx, 10, 0xFFFFFFFF);
        // The y values 29, 73 and 117 must track the row positions 40, 84 and 128 in init().
        g.text(font, Component.translatable("gui.bradatix.ride.name"), cx - 150, 29, 0xFFFFE070);
        g.text(font, Component.translatable("gui.bradatix.ride.turn"), cx - 150, 73, 0xFFFFE070);
        g.text(font, Component.translatable("gui.bradatix.ride.move"), cx - 150, 117, 0xFFFFE070);
        g.centeredText(font, Component.translatable("gui.bradatix.ride.hint"),
                cx, height - 44, 0xFFB0B0B0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

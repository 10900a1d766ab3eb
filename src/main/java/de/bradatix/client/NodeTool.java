/*
 * Finds the track node the player is looking at in the client track graph and opens a non-pausing
 * screen for it that keeps only the node's id. The screen never edits the graph itself: each
 * button sends a text MenuAction to the server ("node:…", "nodecut:…", "nodecontinue:…" or
 * "undo"). Each frame, the screen looks the node up again to show its current coordinates.
 */
package de.bradatix.client;

import de.bradatix.item.CoasterItems;
import de.bradatix.math.Vec;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackNode;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side half of the node tool: picks the track node the player looks at and
 * opens the {@link NodeScreen} for it.
 */
public final class NodeTool {

    private NodeTool() {}

    /** Whether the local player holds a node tool. */
    public static boolean holding(Minecraft mc) {
        return mc.player != null
                && (mc.player.getMainHandItem().is(CoasterItems.NODE_TOOL)
                        || mc.player.getOffhandItem().is(CoasterItems.NODE_TOOL));
    }

    /** The node closest to the player's gaze, or null. */
    public static TrackNode aimed(Minecraft mc) {
        if (mc.player == null) {
            return null;
        }
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1);
        Vec e = new Vec(eye.x, eye.y, eye.z);
        Vec d = new Vec(look.x, look.y, look.z);
        TrackNode best = null;
        double bestScore = Double.MAX_VALUE;
        for (TrackNode node : TrackAccess.CLIENT_GRAPH.nodes()) {
            // v runs from the eye to the node; its dot product with the unit view vector is how
            // far ahead of the player the node lies along the gaze.
            Vec v = node.pose().pos().sub(e);
            double along = v.dot(d);
            // Only nodes between 0.5 and 40 blocks ahead are considered, which also drops anything
            // behind the player.
            if (along < 0.5 || along > 40) {
                continue;
            }
            // Perpendicular distance of the node from the gaze ray; nodes more than 1.2 blocks off
            // the line are skipped.
            double off = v.sub(d.mul(along)).length();
            if (off > 1.2) {
                continue;
            }
            // The offset dominates, with a small penalty for distance. For example, a node 10
            // blocks ahead and 0.5 off scores 0.7, which beats one 30 ahead and 0.2 off at 0.8.
            // Because of the strict comparison, ties keep the node found first.
            double score = off + along * 0.02;
            if (score < bestScore) {
                bestScore = score;
                best = node;
            }
        }
        return best;
    }

    /** Opens the adjustment screen for the aimed node, if any. */
    public static void open(Minecraft mc) {
        TrackNode n = aimed(mc);
        if (n == null) {
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable(
                        "msg.bradatix.node_none"));
            }
            return;
        }
        // Only the id is passed, so the screen keeps working with whatever node carries that id
        // later.
        mc.gui.setScreen(new NodeScreen(n.id()));
    }

    /** The node adjustment screen: moves the node vertically and horizontally, cuts
     * the track at it or continues building from it. */
    private static final class NodeScreen extends Screen {
        private final int node;
        /** Height of the screen content. */
        private static final int CONTENT = 222;

        NodeScreen(int node) {
            super(Component.translatable("gui.bradatix.node.title"));
            this.node = node;
        }

        /**
         * Centers the CONTENT-high block vertically but never above y=4; with a window 200 high,
         * (200-222)/2 = -11 is clamped to 4.
         */
        private int top() {
            return Math.max(4, (height - CONTENT) / 2);
        }

        @Override
        protected void init() {
            int cx = width / 2;
            int top = top();
            int y = top + 32;
            // Height steps are +1, +0.25, -0.25 and -1 block on Y only; the four 74-wide buttons
            // span cx-150 to cx+150.
            button("up1", cx - 150, y, 0, 1, 0);
            button("up", cx - 76, y, 0, 0.25, 0);
            button("down", cx + 2, y, 0, -0.25, 0);
            button("down1", cx + 76, y, 0, -1, 0);
            y = top + 68;
            // Horizontal moves are laid out as a compass cross using Minecraft axes: north is -Z,
            // south +Z, west -X and east +X.
            button("gui.bradatix.ride.north", cx - 110, y, 0, 0, -1, true);
            button("gui.bradatix.ride.west", cx - 150, y + 22, -1, 0, 0, true);
            button("gui.bradatix.ride.east", cx - 70, y + 22, 1, 0, 0, true);
            button("gui.bradatix.ride.south", cx - 110, y + 44, 0, 0, 1, true);
            // Undo carries no node id, unlike the other actions.
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.bradatix.menu.undo"),
                    b -> ClientPlayNetworking.send(new CoasterNetwork.MenuAction("undo")))
                    .bounds(cx + 30, y + 22, 100, 20)
                    .build());
            // Cut: asks the server to split the track before or after this node.
            y = top + 138;
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.bradatix.node.cut_before"),
                    b -> cut("before"))
                    .bounds(cx - 150, y, 146, 20)
                    .tooltip(Tooltip.create(
                            Component.translatable("gui.bradatix.node.cut.desc")))
                    .build());
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.bradatix.node.cut_after"),
                    b -> cut("after"))
                    .bounds(cx + 4, y, 146, 20)
                    .tooltip(Tooltip.create(
                            Component.translatable("gui.bradatix.node.cut.desc")))
                    .build());
            // Continue building from this node and close the screen.
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.bradatix.node.continue"),
                    b -> {
                        // The node id is appended so the server knows where to resume building;
                        // the screen then closes.
                        ClientPlayNetworking.send(new CoasterNetwork.MenuAction(
                                "nodecontinue:" + node));
                        onClose();
                    })
                    .bounds(cx - 150, y + 22, 300, 20)
                    .tooltip(Tooltip.create(
                            Component.translatable("gui.bradatix.node.continue.desc")))
                    .build());
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.bradatix.menu.done"),
                    b -> onClose())
                    .bounds(cx - 50, top + CONTENT - 20, 100, 20)
                    .build());
        }

        /**
         * side is passed through literally, so only "before" or "after" reach the server from this
         * screen, e.g. "nodecut:7,after".
         */
        private void cut(String side) {
            ClientPlayNetworking.send(new CoasterNetwork.MenuAction(
                    "nodecut:" + node + "," + side));
            onClose();
        }

        /** A button moving the node by the given offset; the label key is relative to the node screen. */
        private void button(String labelKey, int x, int y,
                double dirX, double dirY, double dirZ) {
            // Prefixes the key, so "up" becomes "gui.bradatix.node.up".
            button("gui.bradatix.node." + labelKey, x, y, dirX, dirY, dirZ, true);
        }

        /** Same with a full translation key. */
        private void button(String labelKey, int x, int y,
                double dirX, double dirY, double dirZ, boolean fullKey) {
            // The doubles are concatenated with Java's default formatting, so a quarter step down
            // for node 7 sends "node:7,0.0,-0.25,0.0".
            addRenderableWidget(Button.builder(
                    Component.translatable(labelKey),
                    b -> ClientPlayNetworking.send(new CoasterNetwork.MenuAction(
                            "node:" + node + "," + dirX + "," + dirY + "," + dirZ)))
                    .bounds(x, y, 74, 20)
                    .build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
            super.extractRenderState(g, mx, my, delta);
            int cx = width / 2;
            int top = top();
            g.centeredText(font, title, cx, top, 0xFFFFFFFF);
            g.text(font, Component.translatable("gui.bradatix.node.height"),
                    cx - 150, top + 22, 0xFFFFE070);
            g.text(font, Component.translatable("gui.bradatix.node.move"),
                    cx - 150, top + 58, 0xFFFFE070);
            // Reading the client graph every frame lets moves that reach the client show up
            // without reopening; if the node is gone, the coordinate line is simply not drawn.
            TrackNode n = TrackAccess.CLIENT_GRAPH.node(node);
            if (n != null) {
                Vec p = n.pose().pos();
                // Locale.ROOT keeps a dot as the decimal separator. Y gets two decimals so quarter
                // steps stay visible: 64.25 would show as 64.3 with one.
                g.centeredText(font, Component.literal(String.format(
                        Locale.ROOT, "%.1f / %.2f / %.1f", p.x(), p.y(), p.z())),
                        cx, top + 11, 0xFFB0B0B0);
            }
            g.centeredText(font, Component.translatable("gui.bradatix.node.hint"),
                    cx, top + CONTENT - 36, 0xFFB0B0B0);
        }

        @Override
        public boolean isPauseScreen() {
            // The world keeps ticking while the screen is open, so trains and the graph keep
            // updating.
            return false;
        }
    }
}

// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.main;

import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenDriver;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The single-player game driven by the player's typed actions, one per line: each line is echoed
 * ("> line"), run, and followed by what the player got from it (chat, action bar, sounds nearby).
 */
public class PlayerInput {

    /** One action, given the words after its name. */
    public interface Action {
        void run(String[] args) throws Exception;
    }

    private record Entry(String usage, Action action) {
    }

    private final Map<String, Entry> actions = new LinkedHashMap<>();
    private final Minecraft mc = Minecraft.getInstance();
    private LocalPlayer localPlayer;
    private int localSeen;
    private Screen screenSeen;
    private final List<String> chat = new ArrayList<>();
    private final Path dir;
    private final String name;
    private final PrintStream out;
    private MinecraftServer server;
    private ServerPlayer player;
    private int chatSeen, overlaySeen;
    private String actionBar = "";
    private boolean running = true;

    /** Starts the game with the mods (loader), opens the world in {@code dir} and lets the player in. */
    public PlayerInput(Path dir, String name, PrintStream out) {
        this.dir = dir;
        this.name = name;
        this.out = out;
        ModLoader.launchClient();
        action("/<command>", a -> { });
        action("give <item id> [count]", a -> hold(InteractionHand.MAIN_HAND, a));
        action("hand <item id> [count]", a -> hold(InteractionHand.OFF_HAND, a));
        action("tp <x> <y> <z> [yaw pitch]", a -> {
            player.stopRiding();
            player.setPos(coord(a[0], player.getX()), coord(a[1], player.getY()), coord(a[2], player.getZ()));
            if (a.length > 3) {
                player.setYRot(Float.parseFloat(a[3]));
                player.setXRot(Float.parseFloat(a[4]));
            }
            out.printf("At %.2f %.2f %.2f, yaw %.1f pitch %.1f, aiming at %s%n", player.getX(), player.getY(),
                    player.getZ(), player.getYRot(), player.getXRot(), aimed());
        });
        action("look <x> <y> <z>", a -> {
            Vec3 d = new Vec3(coord(a[0], player.getX()), coord(a[1], player.getY()), coord(a[2], player.getZ()))
                    .subtract(player.getEyePosition());
            player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
            player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
            out.println("Aiming at " + aimed());
        });
        action("use [sneak]", a -> click("Use on ", a, mc::pressUse));
        action("attack [sneak]", a -> click("Attack on ", a, mc::pressAttack));
        action("tick [n]", a -> {
            int n = a.length > 0 ? Integer.parseInt(a[0]) : 1;
            mc.runTicks(n);
            out.println(n + " ticks run.");
        });
        action("key <key mapping name>", a -> {
            KeyMapping key = KeyMapping.get(a[0]);
            if (key == null) throw new IllegalArgumentException("no key mapping " + a[0] + "; there are "
                    + KeyMapping.all().stream().map(KeyMapping::getName).toList());
            key.click();
            mc.runTick();
            out.println("Pressed " + a[0] + " (1 tick run).");
        });
        action("frame", a -> mc.renderFrame().lines().forEach(out::println));
        action("hud", a -> {
            out.println(mc.gui.hud.isHidden() ? "The HUD is hidden." : "The HUD shows:");
            for (GuiGraphicsExtractor.Drawn d : mc.renderFrame().gui().drawn()) {
                if (d.kind().equals("text") && d.source() instanceof Identifier id) out.println("[hud " + id + "] " + d.text());
            }
        });
        action("sounds", a -> {
            List<SoundManager.Heard> playing = mc.getSoundManager().playing();
            Vec3 ears = mc.getSoundManager().listener();
            out.printf("Listening at %.2f %.2f %.2f.%n", ears.x, ears.y, ears.z);
            out.println(playing.isEmpty() ? "No sound is playing within hearing." : "Playing within hearing:");
            playing.forEach(h -> out.println("[playing] " + h));
        });
        action("clipboard [text]", a -> {
            if (a.length > 0) mc.keyboardHandler.setClipboard(String.join(" ", a));
            out.println("Clipboard: " + mc.keyboardHandler.getClipboard());
        });
        action("screen", a -> ScreenDriver.describe(screen()).forEach(out::println));
        action("click <label>", a -> {
            if (!ScreenDriver.click(screen(), String.join(" ", a))) out.println("Nothing happened: it is inactive.");
        });
        action("type <text>", a -> out.println("Text field: \"" + ScreenDriver.type(screen(), String.join(" ", a)).getValue() + "\""));
        action("slide <label> <value 0..1>", a -> out.println("Now: " + ScreenDriver.slide(screen(),
                String.join(" ", Arrays.copyOf(a, a.length - 1)), Double.parseDouble(a[a.length - 1])).getMessage().getString()));
        action("scroll <label> <notches>", a -> out.println("Now: " + ScreenDriver.scroll(screen(),
                String.join(" ", Arrays.copyOf(a, a.length - 1)), Integer.parseInt(a[a.length - 1])).getMessage().getString()));
        action("close", a -> ScreenDriver.close(screen()));
        action("chat", a -> {
            chat.forEach(line -> out.println("[chat] " + line));
            out.println("[action bar] " + actionBar);
        });
        action("save", a -> {
            server.save();
            out.println("Saved the world.");
        });
        action("reload", a -> {
            leave();
            open();
        });
        action("dimension <id>", a -> {
            ServerLevel to = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(a[0])));
            if (to == null) throw new IllegalArgumentException("no dimension " + a[0]);
            server.changeDimension(player, to);
            out.println("Now in " + to.dimension().identifier());
        });
        action("respawn", a -> {
            joined(server.respawn(player));
            out.println("Respawned.");
        });
        action("quit", a -> {
            leave();
            running = false;
        });
        action("help", a -> usage());
        open();
    }

    /** Adds (or replaces) an action; the usage's first word is its name. */
    public void action(String usage, Action action) {
        actions.put(usage.split(" ")[0], new Entry(usage, action));
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Runs every line until "quit" or the end of input; the end of input quits too. */
    public void run(Reader in) {
        try (BufferedReader lines = new BufferedReader(in)) {
            for (String line; running && (line = lines.readLine()) != null; ) {
                run(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (running) run("quit");
    }

    /** Runs one typed line; false once the player has quit. Blank lines and "#" comments are skipped. */
    public boolean run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#") || !running) return running;
        out.println("> " + line);
        String[] words = line.split("\\s+");
        Entry entry = actions.get(words[0]);
        try {
            if (line.startsWith("/")) {
                server.getCommands().performCommand(CommandSourceStack.forPlayer(player), line);
            } else if (entry == null) {
                usage();
            } else {
                entry.action.run(Arrays.copyOfRange(words, 1, words.length));
            }
        } catch (Exception e) {
            out.println("! " + e + (entry != null ? "  usage: " + entry.usage : ""));
        }
        report();
        return running;
    }

    private void usage() {
        out.println("Actions: " + String.join(", ", actions.values().stream().map(Entry::usage).toList()));
    }

    private void open() {
        server = new MinecraftServer(dir);
        joined(server.addPlayer(name));
        Path run = dir.toAbsolutePath().getParent();
        mc.start(server, player, (run != null ? run : dir).toFile());
        out.printf("World %s: %s in %s at %.1f %.1f %.1f (creative, op). Type help for the actions.%n", dir,
                name, player.level().dimension().identifier(), player.getX(), player.getY(), player.getZ());
    }

    private void leave() {
        server.save();
        mc.disconnect();
        server.removePlayer(player);
        out.println("Saved the world and left it.");
    }

    private void joined(ServerPlayer p) {
        player = p;
        chatSeen = overlaySeen = 0;
    }

    /** Prints the chat and action-bar lines (the server's and the client's) and the sounds heard since the last report. */
    private void report() {
        List<Component> lines = player.chatLog();
        for (; chatSeen < lines.size(); chatSeen++) {
            chat.add(lines.get(chatSeen).getString());
            out.println("[chat] " + chat.getLast());
        }
        lines = player.overlayLog();
        for (; overlaySeen < lines.size(); overlaySeen++) {
            actionBar = lines.get(overlaySeen).getString();
            out.println("[action bar] " + actionBar);
        }
        if (mc.player != localPlayer) {
            localPlayer = mc.player;
            localSeen = 0;
        }
        lines = localPlayer == null ? List.of() : localPlayer.overlayLog();
        for (; localSeen < lines.size(); localSeen++) {
            actionBar = lines.get(localSeen).getString();
            out.println("[action bar] " + actionBar);
        }
        if (mc.gui.screen() != screenSeen) {
            screenSeen = mc.gui.screen();
            out.println(screenSeen == null ? "[screen] closed" : "[screen] " + screenSeen.getTitle().getString() + " (type screen to read it)");
        }
        Map<String, Integer> heard = new LinkedHashMap<>();
        for (SoundManager.Heard h : mc.getSoundManager().takeHeard()) heard.merge(h.sound().toString(), 1, Integer::sum);
        heard.forEach((sound, n) -> out.println("[sound] " + sound + (n > 1 ? " x" + n : "")));
    }

    private void hold(InteractionHand hand, String[] a) {
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(a[0]))
                .orElseThrow(() -> new IllegalArgumentException("no item " + a[0]));
        ItemStack stack = new ItemStack(item, a.length > 1 ? Integer.parseInt(a[1]) : 1);
        player.setItemInHand(hand, stack);
        out.println((hand == InteractionHand.MAIN_HAND ? "Main hand: " : "Off hand: ") + stack.getHoverName().getString()
                + " (" + BuiltInRegistries.ITEM.getKey(item) + ")");
    }

    /** The open screen, once the client has taken what the server sent (a screen shows answers between ticks). */
    private Screen screen() {
        if (mc.getConnection() != null) mc.getConnection().handlePackets();
        if (mc.gui.screen() == null) throw new IllegalStateException("no screen is open");
        return mc.gui.screen();
    }

    /** Right- or left-click, sneaking if the first word says so. */
    private void click(String what, String[] a, Runnable click) {
        if (a.length > 0 && !a[0].equals("sneak")) throw new IllegalArgumentException(a[0]);
        out.println(what + aimed() + (a.length > 0 ? ", sneaking" : ""));
        player.setShiftKeyDown(a.length > 0);
        try {
            click.run();
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    /** What the player's crosshair is on. */
    private String aimed() {
        HitResult hit = server.pick(player);
        if (hit instanceof EntityHitResult e) {
            Entity entity = e.getEntity();
            return "entity " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " #" + entity.getId();
        }
        if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) {
            return "block " + BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(b.getBlockPos()).getBlock())
                    + " at " + b.getBlockPos().toShortString() + " (" + b.getDirection().getName() + " side)";
        }
        return "nothing";
    }

    /** A coordinate: a number, or "~" / "~n" relative to {@code base}. */
    private static double coord(String word, double base) {
        return word.startsWith("~") ? base + (word.length() > 1 ? Double.parseDouble(word.substring(1)) : 0)
                : Double.parseDouble(word);
    }
}

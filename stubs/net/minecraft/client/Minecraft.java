// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FrameRecord;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The game's client: the player's view of the integrated server's world (a mirrored
 * {@link ClientLevel} and a {@link LocalPlayer}), the HUD and screens, keys, sounds and the frame.
 *
 * <p>{@link #runTick()} is one turn of the game loop: server tick, packets to the client's receivers,
 * the mirror (the camera and the ears follow the player's moves before its sounds are heard),
 * {@code START_CLIENT_TICK}, client entity ticks, sounds, {@code END_CLIENT_TICK}, then the camera and
 * the ears follow the camera entity. A frame ({@link #renderFrame()}) is drawn when the
 * player looks: drawing the world takes ten times as long as a tick.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    /** What the crosshair is on, or null outside a world. */
    public HitResult hitResult;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public File gameDirectory = new File(".");
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private Entity cameraEntity;
    /** Whether the attack button is held down: each tick then continues the attack. */
    public boolean attackHeld;
    private static final int DESTROY_DELAY = 5;
    private int destroyDelay;

    /** What one frame drew: the world (null outside one) and the GUI, and the colour texture the window shows. */
    public record Frame(FrameRecord world, GuiGraphicsExtractor gui, GpuTextureView shown) {
        /** The world's printout, then every GUI item (the HUD's with the element that drew it). */
        public List<String> lines() {
            List<String> out = world == null ? new ArrayList<>() : new ArrayList<>(world.lines());
            for (GuiGraphicsExtractor.Drawn d : gui.drawn()) out.add("  gui " + d + (d.source() instanceof Identifier id ? " [" + id + "]" : ""));
            out.add("  window shows " + shown.texture().label());
            return out;
        }
    }

    private Minecraft() {}

    public static Minecraft getInstance() { return INSTANCE; }

    /** Joins the integrated server's world as {@code player}; files go under {@code gameDirectory}. */
    public void start(MinecraftServer server, ServerPlayer player, File gameDirectory) {
        disconnect();
        this.gameDirectory = gameDirectory;
        connection = new ClientPacketListener(server, player);
        enter(player);
        connection.handlePackets();
    }

    /** A client level for the player's level and a local player in it. */
    private void enter(ServerPlayer sp) {
        if (level != null) level.close();
        connection.setServerPlayer(sp);
        level = new ClientLevel(this, sp.level());
        player = new LocalPlayer(level, sp.getScoreboardName());
        cameraEntity = player;
        level.mirror();
        hitResult = MinecraftServer.pick(player);
    }

    /** Leaves the world (DISCONNECT fires while the level is still there). */
    public void disconnect() {
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        level.close();
        connection = null;
        level = null;
        player = null;
        cameraEntity = null;
        hitResult = null;
        gui.setScreen(null);
        soundManager.stopAll();
    }

    /** The connection to the server, null outside a world. */
    public ClientPacketListener getConnection() { return connection; }

    /** Single player pauses while a pause screen is open. */
    public boolean isPaused() {
        return gui.screen() != null && gui.screen().isPauseScreen();
    }

    /** One turn of the game loop (see the class comment); a pause screen stops the world. */
    public void runTick() {
        runTasks();
        boolean paused = isPaused();
        if (connection != null) {
            if (!paused) connection.server().tick();
            connection.handlePackets();
            follow();
        }
        if (level != null && !paused) level.mirror();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (level != null && !paused) level.tickEntities();
        if (player != null) {
            hitResult = MinecraftServer.pick(player);
            ServerPlayer sp = connection.serverPlayer();
            sp.setYRot(player.getYRot());
            sp.setXRot(player.getXRot());
        }
        if (player != null) continueAttack(attackHeld && gui.screen() == null);
        gui.tick();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (level != null && getCameraEntity() != null) setupCamera();
    }

    public void runTicks(int n) {
        for (int i = 0; i < n; i++) runTick();
    }

    /** Keeps up with the server's player: a new object after respawning, a new level after changing dimension, gone when it left. */
    private void follow() {
        ServerPlayer sp = connection.serverPlayer();
        if (!connection.server().getPlayers().contains(sp)) {
            sp = connection.server().getPlayers().stream().filter(p -> p.getUUID().equals(player.getUUID())).findFirst().orElse(null);
            if (sp == null) {
                disconnect();
                return;
            }
        }
        if (sp != connection.serverPlayer() || sp.level() != level.server()) enter(sp);
    }

    /** Draws one frame: the world from the camera entity, the HUD and the open screen. */
    public Frame renderFrame() {
        runTasks();
        catchUp();
        FrameRecord world = null;
        if (level != null && getCameraEntity() != null) {
            Camera camera = setupCamera();
            world = LevelRenderer.renderLevel(this, camera.position(), camera.rotation(), camera.fov(),
                    (float) GameRenderer.WIDTH / GameRenderer.HEIGHT, camera.isDetached(), 1.0F);
        }
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        gui.render(g, DeltaTracker.ONE);
        // the window shows the main target's colour
        return new Frame(world, g, gameRenderer.mainRenderTarget().getColorTextureView());
    }

    /** The camera follows the camera entity and the ears follow the camera. */
    public Camera setupCamera() {
        Camera camera = gameRenderer.getMainCamera();
        camera.setup(getCameraEntity(), false, 1.0F);
        soundManager.updateSource(camera);
        return camera;
    }

    /** The use key pressed: the client takes in what the server did, then right-clicks. */
    public void pressUse() {
        if (catchUp()) startUseItem();
    }

    /** The attack key pressed: the client takes in what the server did, then left-clicks. */
    public void pressAttack() {
        if (catchUp()) startAttack();
    }

    /** Right-click: on the client first (so client-only tools act and open their screens), then on the server. */
    public void startUseItem() {
        useOnClient(hitResult);
        connection.server().use(connection.serverPlayer());
    }

    /** The client's half of a right-click: entity, block, then item use, main hand first, as the server does it. */
    private void useOnClient(HitResult hit) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            InteractionResult result = InteractionResult.PASS;
            if (hit instanceof EntityHitResult e) {
                result = player.interactOn(e.getEntity(), hand, e.getLocation().subtract(e.getEntity().position()));
            } else if (hit instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK) {
                result = ServerPlayerGameMode.useItemOn(player, level, stack, hand, b);
                if (result == InteractionResult.FAIL) return;
            }
            if (!result.consumesAction() && !stack.isEmpty()) result = ServerPlayerGameMode.useItem(player, level, stack, hand);
            if (result.consumesAction()) {
                player.swing(hand, stack.getAttackAnimation(), true);
                return;
            }
        }
    }

    /** Left-click: an entity is hit, in creative a block breaks at once (the client's guess, then the server). */
    public void startAttack() {
        if (hitResult instanceof EntityHitResult e) player.attack(e.getEntity());
        else if (hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK && player.getAbilities().instabuild)
            ServerPlayerGameMode.destroyBlock(player, b.getBlockPos());
        player.swing(InteractionHand.MAIN_HAND, player.getMainHandItem().getAttackAnimation(), true);
        connection.server().attack(connection.serverPlayer());
    }

    /** The attack button held: in creative the aimed block breaks every {@value #DESTROY_DELAY} ticks. */
    private void continueAttack(boolean leftClick) {
        if (!leftClick || --destroyDelay > 0) return;
        destroyDelay = DESTROY_DELAY;
        if (hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK && player.getAbilities().instabuild) {
            ServerPlayerGameMode.destroyBlock(player, b.getBlockPos());
            connection.server().attack(connection.serverPlayer());
        }
    }

    /** Before a click or a frame: the client takes in the server's packets and what it did since the last tick (the player moved or turned); false outside a world. */
    private boolean catchUp() {
        if (connection != null) {
            connection.handlePackets();
            follow();
        }
        if (connection == null) return false;
        level.mirror();
        hitResult = MinecraftServer.pick(player);
        return true;
    }

    /** Runs the task on the client thread at the next tick or frame. */
    public void execute(Runnable task) { tasks.add(task); }

    private void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public Entity getCameraEntity() { return cameraEntity; }

    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    public TextureManager getTextureManager() { return textureManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public ModelManager getModelManager() { return modelManager; }

    public AtlasManager getAtlasManager() { return atlasManager; }
}

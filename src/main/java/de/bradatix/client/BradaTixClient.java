/*
 * The client entry point wires up the mod's client side once at startup. It registers the
 * track-sync receivers, entity renderers, the world render hook, HUD elements and per-tick
 * handlers. It also fills the callback fields on CoasterItems so that using the mod's items opens
 * the matching screens. A rebindable menu key opens the build menu only while one of those items
 * is held. Another tick handler drops the sprite and track render caches whenever no world is
 * loaded.
 */
package de.bradatix.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.bradatix.BradaTix;
import de.bradatix.CoasterEntities;
import de.bradatix.client.gui.BlueprintScreen;
import de.bradatix.client.gui.BuildMenuScreen;
import de.bradatix.client.gui.CarKindScreen;
import de.bradatix.client.gui.DesignScreen;
import de.bradatix.client.gui.TrainScreen;
import de.bradatix.client.render.GuestRenderer;
import de.bradatix.client.render.Sprites;
import de.bradatix.client.render.TrackRenderer;
import de.bradatix.client.render.WorldRenderHook;
import de.bradatix.item.CoasterItems;
import de.bradatix.net.CoasterNetwork;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;

public class BradaTixClient implements ClientModInitializer {
    /** The menu key, bindable in Controls. */
    public static KeyMapping openMenuKey;

    @Override
    public void onInitializeClient() {
        // Registers the receivers for track snapshots, park info and editor state, plus the reset
        // on disconnect.
        ClientTrackStore.init();

        // Train entities get a renderer that draws nothing.
        EntityRendererRegistry.register(CoasterEntities.TRAIN, NoopRenderer::new);
        EntityRendererRegistry.register(CoasterEntities.GUEST, GuestRenderer::new);
        LevelRenderEvents.COLLECT_SUBMITS.register(WorldRenderHook::render);

        // Each callback ignores its player argument and acts on the local Minecraft instance.
        CoasterItems.openMenu = player -> openMenu();
        CoasterItems.openTrainChoice =
                player -> Minecraft.getInstance().gui.setScreen(new TrainScreen());
        CoasterItems.openBlueprints =
                player -> Minecraft.getInstance().gui.setScreen(new BlueprintScreen());
        CoasterItems.openNodeTool =
                player -> NodeTool.open(Minecraft.getInstance());

        CoasterItems.openDesigner =
                player -> Minecraft.getInstance().gui.setScreen(new DesignScreen());
        // The car-kind screen opens only when no other screen is showing, so it never replaces one
        // the player has open. hanging() == 1 means true, and any other value means false.
        ClientPlayNetworking.registerGlobalReceiver(CoasterNetwork.AskCarKind.TYPE, (payload, context) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.gui.screen() == null) {
                mc.gui.setScreen(new CarKindScreen(payload.hanging() == 1));
            }
        });

        HudElementRegistry.addLast(BradaTix.id("ride_hud"), RideHud::render);
        HudElementRegistry.addLast(BradaTix.id("photo_flash"), PhotoCamera::renderFlash);
        ClientTickEvents.END_CLIENT_TICK.register(PhotoCamera::tick);
        ClientTickEvents.END_CLIENT_TICK.register(OnRideMode::tick);
        ClientTickEvents.END_CLIENT_TICK.register(RideHud::tick);
        // Registered on the start of the client tick, while the other ride handlers run at its
        // end.
        ClientTickEvents.START_CLIENT_TICK.register(RideCamera::tick);
        ClientTickEvents.END_CLIENT_TICK.register(TrainSounds::tick);

        // the main menu is a rebindable key + the held tool's right-click
        openMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.bradatix.menu", InputConstants.Type.KEYBOARD,
                5, KeyMapping.Category.MISC));
        OnRideMode.register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // consumeClick is drained in a loop, so every press queued since the last tick is
            // handled. A press made while no tool is held is consumed and discarded.
            while (openMenuKey.consumeClick()) {
                // client.player is null while no world is joined.
                if (client.player != null && CoasterItems.ALL
                        .contains(client.player.getMainHandItem().getItem())) {
                    openMenu(); // holding a tool acts like right-click
                }
            }
        });

        // while no world is loaded, drop the sprite and track render caches
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // This runs on every tick for as long as no world is loaded, not just once after
            // leaving.
            if (client.level == null) {
                Sprites.clear();
                TrackRenderer.invalidate();
            }
        });
    }

    /** Opens the build menu. */
    public static void openMenu() {
        // Replaces whatever screen is currently shown.
        Minecraft.getInstance().gui.setScreen(new BuildMenuScreen());
    }
}

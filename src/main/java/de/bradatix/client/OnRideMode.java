/*
 * Lets the player toggle a ride mode with a key (R by default) that hides the HUD through
 * PhotoCamera while sitting in a coaster train. Leaving the train switches it off and shows the
 * HUD again.
 */
package de.bradatix.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.bradatix.train.CoasterTrainEntity;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Fahrtmodus: während der Fahrt per Taste umschaltbar; solange aktiv, ist das HUD
 * ausgeblendet.
 */
public final class OnRideMode {

    public static KeyMapping key;
    private static boolean active;

    private OnRideMode() {}

    /**
     * Must run before tick does anything; until then key is null and presses are ignored.
     */
    public static void register() {
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.bradatix.onride",
                InputConstants.Type.KEYBOARD, InputConstants.KEY_R, KeyMapping.Category.MISC));
    }

    public static void tick(Minecraft mc) {
        boolean riding = mc.player != null && mc.player.getVehicle() instanceof CoasterTrainEntity;
        // Draining every queued click means presses made off a train are thrown away instead of
        // toggling on boarding; two presses in one tick cancel out.
        while (key != null && key.consumeClick()) {
            if (!riding) {
                continue;
            }
            active = !active;
            PhotoCamera.setHudHidden(mc, active);
            if (active) {
                mc.player.sendOverlayMessage(Component.translatable(
                        "msg.bradatix.onride_on"));
            }
        }
        // Fahrt vorbei: Modus und HUD wiederherstellen.
        if (active && !riding) {
            active = false;
            PhotoCamera.setHudHidden(mc, false);
        }
    }
}

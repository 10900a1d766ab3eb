// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** The player of this client, in the client level; its sounds play here and its action-bar lines show on the HUD. */
public class LocalPlayer extends Player {
    /** The arm swinging and the ticks its swing lasts. */
    public InteractionHand swingingArm;
    public int swingTime;

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /** Swings an arm (for {@code duration} ticks); the server is told when {@code sendToServer}. */
    public void swing(InteractionHand hand, int duration, boolean sendToServer) {
        swingingArm = hand;
        swingTime = duration;
    }

    @Override
    public void tick() {
        super.tick();
        if (swingTime > 0) swingTime--;
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level().playLocalSound(getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch, false);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        super.sendOverlayMessage(message);
        Minecraft.getInstance().gui.setOverlayMessage(message);
    }
}

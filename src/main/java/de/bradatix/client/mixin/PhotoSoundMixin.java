package de.bradatix.client.mixin;

import de.bradatix.client.PhotoCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the sound listener update while the photo lens is up, so the listener stays where
 * it was instead of following the photo camera.
 */
@Mixin(SoundManager.class)
public abstract class PhotoSoundMixin {

    @Inject(method = "updateSource", at = @At("HEAD"), cancellable = true)
    private void bradatix$keepEars(Camera camera, CallbackInfo ci) {
        // Cancelled at HEAD, so nothing in updateSource runs while the lens is active. The
        // listener keeps its last position and orientation.
        if (PhotoCamera.lensActive()) ci.cancel();
    }
}

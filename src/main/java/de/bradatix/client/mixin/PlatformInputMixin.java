package de.bradatix.client.mixin;

import de.bradatix.client.PlatformBuilder;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands clicks aimed at a train's platform cars to the platform builder: use places the held
 * block in the aimed cell, attack takes the aimed cell off, and a held attack leaves the world
 * behind the platform alone.
 */
@Mixin(Minecraft.class)
public abstract class PlatformInputMixin {

    /** A click the platform took goes no further. */
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void bradatix$placeOnPlatform(CallbackInfo ci) {
        if (PlatformBuilder.onUse((Minecraft) (Object) this)) ci.cancel();
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void bradatix$takeOffPlatform(CallbackInfo ci) {
        if (PlatformBuilder.onAttack((Minecraft) (Object) this)) ci.cancel();
    }

    /** While the platform is under the crosshair, holding attack does not break the block behind it. */
    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void bradatix$spareTheWorld(boolean leftClick, CallbackInfo ci) {
        if (leftClick && PlatformBuilder.blocksWorldAttack((Minecraft) (Object) this)) ci.cancel();
    }
}

package de.bradatix.client.mixin;

import de.bradatix.client.PhotoCamera;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the photo lens draw a frame unseen: before the frame the main target is copied (or, with a
 * copy made, the shot is taken), and while the lens draws the window shows the copy.
 */
@Mixin(Minecraft.class)
public abstract class PhotoFrameMixin {

    @Inject(method = "renderFrame", at = @At("HEAD"))
    private void bradatix$copyFrame(CallbackInfoReturnable<Minecraft.Frame> cir) {
        PhotoCamera.beforeRender(((Minecraft) (Object) this).gameRenderer.mainRenderTarget());
    }

    /** The main target's colour, as the window is about to show it, swapped for the copy during a shot. */
    @Redirect(method = "renderFrame", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;getColorTextureView()Lcom/mojang/renderpearl/api/textures/GpuTextureView;"))
    private GpuTextureView bradatix$showCopy(RenderTarget main) {
        return PhotoCamera.blitSource(main);
    }
}

package de.bradatix.mixin;

import de.bradatix.park.TrackKeepOut;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Laufwege von Mobs meiden gesperrte Bereiche um Bahnen: solche Felder
 * gelten fuer die Wegfindung als unpassierbar.
 */
@Mixin(WalkNodeEvaluator.class)
public abstract class TrackAvoidPathMixin extends NodeEvaluator {

	/**
	 * Runs first and can cancel, so a blocked cell returns here before the vanilla evaluation;
	 * every other cell falls through to vanilla unchanged.
	 */
	@Inject(method = "getPathType(Lnet/minecraft/world/level/pathfinder/PathfindingContext;III)Lnet/minecraft/world/level/pathfinder/PathType;", at = @At("HEAD"), cancellable = true)
	private void bradatix$avoidTracks(PathfindingContext context, int x, int y, int z, CallbackInfoReturnable<PathType> cir) {
		// Without a mob or outside a server level the zones are never consulted, so the vanilla
		// result stands.
		if (mob == null || !(mob.level() instanceof ServerLevel level)) return;
		if (!TrackKeepOut.blocked(level, x, y, z)) return;
		// steckt der Mob selbst schon in der Zone, wird sie nicht zur Mauer,
		// sonst bliebe er darin haengen
		BlockPos at = mob.blockPosition();
		if (TrackKeepOut.blocked(level, at.getX(), at.getY(), at.getZ())) return;
		// A rail type that the walk evaluator does not route through, so the zone acts as a wall.
		cir.setReturnValue(PathType.UNPASSABLE_RAIL);
	}
}

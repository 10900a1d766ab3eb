// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of the kinds the stand-in deals. */
public class DamageSources {

    /** A melee hit by a player. */
    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player);
    }

    /** A melee hit by a mob. */
    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob);
    }

    /** Damage without a cause. */
    public DamageSource generic() {
        return new DamageSource("generic");
    }

    /** Falling out of the world. */
    public DamageSource fellOutOfWorld() {
        return new DamageSource("outOfWorld");
    }
}

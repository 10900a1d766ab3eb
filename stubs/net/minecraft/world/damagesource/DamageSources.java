// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of the kinds the stand-in deals. */
public class DamageSources {

    /** A melee hit by a player. */
    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player);
    }
}

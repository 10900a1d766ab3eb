// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.npc.villager.VillagerData;

/** A villager: its data picks the clothes; unhappy villagers shake their heads. */
public class VillagerRenderState extends HoldingEntityRenderState {
    public boolean isUnhappy;
    public VillagerData villagerData;
}

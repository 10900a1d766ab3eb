// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.geom.ModelPart;

/** The young villager's model (baked from the baby layers). */
public class BabyVillagerModel extends VillagerModel {
    public BabyVillagerModel(ModelPart root) {
        super(root);
    }
}

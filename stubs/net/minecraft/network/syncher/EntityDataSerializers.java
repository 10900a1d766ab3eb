// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network.syncher;

import com.mojang.math.Transformation;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.npc.villager.VillagerData;

/** The serializers of synched entity values. */
public final class EntityDataSerializers {

    private EntityDataSerializers() {
    }

    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType();
    /** Text; copied, since a mutable component could otherwise change under the other side. */
    public static final EntityDataSerializer<Component> COMPONENT = EntityDataSerializer.copying(Component::copy);
    public static final EntityDataSerializer<VillagerData> VILLAGER_DATA = EntityDataSerializer.forValueType();
    /** Stand-in: a display's whole transformation as one value (the game splits it in parts). */
    public static final EntityDataSerializer<Transformation> TRANSFORMATION = EntityDataSerializer.forValueType();
    /** Stand-in: a display's brightness override, null for none (the game packs it in an int). */
    public static final EntityDataSerializer<Brightness> BRIGHTNESS = EntityDataSerializer.forValueType();
}

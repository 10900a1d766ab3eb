// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A count of one item. Empty when the item is air or the count is 0 or less. */
public final class ItemStack {
    /** The one shared empty stack; never changed. */
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** {@code {id: "ns:path", count: n}}; air or a count of 0 reads as {@link #EMPTY}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<String, T> out = new LinkedHashMap<>();
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null) return DataResult.error(() -> "Unregistered item " + stack.getItem());
            out.put("id", ops.createString(id.toString()));
            out.put("count", ops.createInt(stack.getCount()));
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T idValue = map.get("id");
                if (idValue == null) return DataResult.error(() -> "No key id");
                return ops.getStringValue(idValue).flatMap(text -> {
                    Identifier id = Identifier.tryParse(text);
                    Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
                    if (item.isEmpty()) return DataResult.error(() -> "Unknown item " + text);
                    T countValue = map.get("count");
                    if (countValue == null) return DataResult.success(new ItemStack(item.get()));
                    return ops.getNumberValue(countValue).map(n -> n.intValue() <= 0 || item.get() == Items.AIR
                            ? EMPTY : new ItemStack(item.get(), n.intValue()));
                });
            });
        }
    };

    private final @Nullable Item item;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    /** The item, or air for an empty stack. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this == EMPTY) return;
        this.count = count;
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Uses up {@code amount} items unless {@code user} is a player in creative. */
    public void consume(int amount, @Nullable LivingEntity user) {
        if (user instanceof Player player && player.getAbilities().instabuild) return;
        shrink(amount);
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    /** How many ticks an arm swings with this in hand. */
    public int getAttackAnimation() {
        return 6;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() || count <= 0 ? EMPTY : new ItemStack(item, count);
    }

    /** Right-click on a block with this stack: the item's {@code useOn}. */
    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    /** Right-click in the air with this stack: the item's {@code use}. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    /** Same item (the stand-in has no components). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (!a.isEmpty() || b.isEmpty());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}

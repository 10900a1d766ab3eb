// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** One state of a block: the block plus a value for each of its properties. */
public class BlockState extends StateHolder<Block, BlockState> {
    /**
     * {@code {Name: "ns:path", Properties: {name: value, ...}}}; Properties is left out when the
     * block has none. Decoding fails for an unknown block, property or value.
     */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (id == null) return DataResult.error(() -> "Unregistered block " + state.getBlock());
            Map<String, T> out = new LinkedHashMap<>();
            out.put("Name", ops.createString(id.toString()));
            if (!state.getValues().isEmpty()) {
                Map<String, T> props = new LinkedHashMap<>();
                for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                    props.put(e.getKey().getName(), ops.createString(valueName(e.getKey(), e.getValue())));
                }
                out.put("Properties", ops.createMap(props));
            }
            return DataResult.success(ops.createMap(out));
        }

        // Decoding here is strict: an unknown property, a non-string value or a value the property
        // cannot parse fails the whole state. Minecraft's codec instead ignores property keys the
        // block does not define and falls back to the default value for a property it cannot read.
        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T name = map.get("Name");
                if (name == null) return DataResult.error(() -> "No key Name");
                return ops.getStringValue(name).flatMap(text -> {
                    Identifier id = Identifier.tryParse(text);
                    Optional<Block> block = id == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(id);
                    if (block.isEmpty()) return DataResult.error(() -> "Unknown block " + text);
                    BlockState state = block.get().defaultBlockState();
                    T props = map.get("Properties");
                    if (props == null) return DataResult.success(state);
                    DataResult<Map<String, T>> entries = ops.getMap(props);
                    if (entries.isError()) return DataResult.error(() -> "Properties: " + entries.errorMessage().orElse("?"));
                    for (Map.Entry<String, T> e : entries.getOrThrow().entrySet()) {
                        Property<?> property = block.get().getStateDefinition().getProperty(e.getKey());
                        if (property == null) {
                            return DataResult.error(() -> "Unknown property " + e.getKey() + " of " + text);
                        }
                        DataResult<String> value = ops.getStringValue(e.getValue());
                        if (value.isError()) return DataResult.error(() -> "Property " + e.getKey() + " is not a string");
                        Optional<BlockState> next = withNamedValue(state, property, value.getOrThrow());
                        if (next.isEmpty()) {
                            return DataResult.error(() -> "Bad value " + value.getOrThrow() + " for " + e.getKey() + " of " + text);
                        }
                        state = next.get();
                    }
                    return DataResult.success(state);
                });
            });
        }
    };

    int globalId = -1;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    /** Assigned by {@link Block} when the state enters the global id list. */
    public void setGlobalId(int id) {
        if (globalId != -1) throw new IllegalStateException("State " + this + " already has id " + globalId);
        globalId = id;
    }

    public int getGlobalId() {
        return globalId;
    }

    private static <T extends Comparable<T>> Optional<BlockState> withNamedValue(BlockState state, Property<T> property,
            String value) {
        return property.getValue(value).map(v -> state.setValue(property, v));
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    /** Whether a placement may replace this state (air and replaceable blocks). */
    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    /** A solid full cube without being a power source itself: passes strong power on. */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return owner.properties().hasCollision && owner.properties().canOcclude && !isAir() && !isSignalSource()
                && !getCollisionShape(level, pos).isEmpty();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return owner.getShape(this, level, pos);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos);
    }

    public SoundType getSoundType() {
        return owner.getSoundType(this);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public boolean isSignalSource() {
        return owner.isSignalSource(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, @Nullable Orientation orientation,
            boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, orientation, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
            BlockHitResult hitResult) {
        return owner.useItemOn(stack, this, level, hitResult.getBlockPos(), player, hand, hitResult);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return owner.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }
}

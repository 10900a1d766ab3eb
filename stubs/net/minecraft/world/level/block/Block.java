// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jspecify.annotations.Nullable;

/**
 * A block type. Its states are built in the constructor from
 * {@link #createBlockStateDefinition}; each state gets a numeric id in one global list, filled in
 * the order blocks are constructed (the same order on server and client, which share the process).
 */
public class Block extends BlockBehaviour implements ItemLike {
    /** Notify the six neighbours ({@code neighborChanged}). */
    public static final int UPDATE_NEIGHBORS = 1;
    /** Send the change to clients. */
    public static final int UPDATE_CLIENTS = 2;
    /** Re-render at once. */
    public static final int UPDATE_IMMEDIATE = 8;
    /** The change comes from a piston move. */
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    /** Do not call {@code onPlace}. */
    public static final int UPDATE_SKIP_ON_PLACE = 512;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_ALL_IMMEDIATE = UPDATE_ALL | UPDATE_IMMEDIATE;

    private static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private final ResourceKey<Block> id;
    private final String descriptionId;

    /**
     * @throws IllegalStateException if the properties carry no id ({@code Properties.setId})
     */
    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        if (properties.id() == null) throw new IllegalStateException("Block id not set");
        this.id = properties.id();
        Identifier ident = id.identifier();
        this.descriptionId = "block." + ident.getNamespace() + "." + ident.getPath().replace('/', '.');
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
        synchronized (BLOCK_STATE_REGISTRY) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                state.setGlobalId(BLOCK_STATE_REGISTRY.size());
                BLOCK_STATE_REGISTRY.add(state);
            }
        }
    }

    /** The numeric id of a state (0 for null). */
    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        int id = state.getGlobalId();
        return id < 0 ? 0 : id;
    }

    /** The state with that numeric id; air's default state for an unknown id. */
    public static BlockState stateById(int id) {
        synchronized (BLOCK_STATE_REGISTRY) {
            if (id >= 0 && id < BLOCK_STATE_REGISTRY.size()) return BLOCK_STATE_REGISTRY.get(id);
        }
        return Blocks.AIR.defaultBlockState();
    }

    /** Adds this block's properties; called once from the constructor. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** The state to place for this context, or null to refuse; the default state by default. */
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Called after a placement by an entity (a player) set this block. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** Called before a player breaks this block; plays the break sound to the others around. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            SoundType sound = getSoundType(state);
            level.playSound(player, pos, sound.getBreakSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        }
        return state;
    }

    public SoundType getSoundType(BlockState state) {
        return soundType;
    }

    /** The block item placing this block, or air. */
    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    /** {@code block.<namespace>.<path>}. */
    public String getDescriptionId() {
        return descriptionId;
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The id given in the properties. */
    public ResourceKey<Block> getResourceKey() {
        return id;
    }

    @Override
    public String toString() {
        return "Block{" + id.identifier() + "}";
    }
}

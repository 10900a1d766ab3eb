// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Anything that lives in a level besides blocks: position, rotation, bounding box, synched data,
 * tags, riding, removal, damage hooks and saving. The level ticks it every game tick.
 */
public abstract class Entity {

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Bit flags the client sees; bit 1 is "shift key down". */
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    protected static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    /** Most tags an entity may carry. */
    public static final int MAX_ENTITY_TAG_COUNT = 1024;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;

    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    /** Position and rotation at the start of the current tick, for interpolation. */
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public float yHeadRotO;
    private double deltaX;
    private double deltaY;
    private double deltaZ;
    private boolean onGround;
    private AABB bb;
    private EntityDimensions dimensions;

    /** Ticks this entity has lived. */
    public int tickCount;
    /** Moves through blocks without collision (and, for mobs, without falling). */
    public boolean noPhysics;
    private boolean noGravity;
    private boolean invulnerable;

    private Entity vehicle;
    private List<Entity> passengers = List.of();
    private final Set<String> tags = new LinkedHashSet<>();
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    /** Defines the defaults of this class's synched values. */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** Called after a synched value changed (on either side). */
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    /** Called after the client mirror assigned a batch of values. */
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- identity -----------------------------------------------------------------------------

    /** Network id, unique in this process. */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity to another level object (the level's store is the caller's business). */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** The entity's name: its type's name unless a subclass knows better. */
    public Component getName() {
        return type.getDescription();
    }

    public RandomSource getRandom() {
        return level.getRandom();
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    // ---- position and rotation ----------------------------------------------------------------

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    /** Moves the feet to the point and refits the bounding box. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBoundingBox();
    }

    /** Places the entity with the given rotation, with no interpolation from where it was. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    /** Teleports the feet to the point (no interpolation). */
    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    /** Remembers the current position and rotation as the previous ones. */
    public void setOldPosAndRot() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        yHeadRotO = yHeadRot;
    }

    /** Yaw in degrees: 0 looks toward +Z, 90 toward -X. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    /** Pitch in degrees, positive looking down, within -90..90. */
    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
        }
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        if (Float.isFinite(yHeadRot)) {
            this.yHeadRot = yHeadRot;
        }
    }

    /** Yaw between the last tick and this one. */
    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    /** Pitch between the last tick and this one. */
    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    /** Unit look vector at {@code partialTick}. */
    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    /** Unit look vector now. */
    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** The unit vector of a pitch and yaw in degrees (yaw 0 = +Z, yaw 90 = -X, pitch 90 = down). */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public Vec3 getDeltaMovement() {
        return new Vec3(deltaX, deltaY, deltaZ);
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        this.deltaX = dx;
        this.deltaY = dy;
        this.deltaZ = dz;
    }

    public void setDeltaMovement(Vec3 delta) {
        setDeltaMovement(delta.x, delta.y, delta.z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    // ---- size ---------------------------------------------------------------------------------

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    /** The box of the type's size around the current position. */
    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(x, y, z);
    }

    /** How much the box grows for aiming at this entity. */
    public float getPickRadius() {
        return 0.0F;
    }

    // ---- ticking ------------------------------------------------------------------------------

    /** One game tick; subclasses add their behaviour after {@code super.tick()}. */
    public void tick() {
        baseTick();
    }

    /** The work every entity does each tick: remember the last position, count the tick. */
    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
    }

    /** A passenger's tick: its own tick, then its vehicle places it. */
    public void rideTick() {
        setDeltaMovement(0.0, 0.0, 0.0);
        tick();
        Entity v = vehicle;
        if (v != null && !isRemoved()) {
            v.positionRider(this);
        }
    }

    // ---- riding -------------------------------------------------------------------------------

    /** Gets on {@code vehicle} if it accepts this entity. */
    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    /**
     * Gets on {@code vehicle}; with {@code force} the vehicle is not asked
     * ({@link #canAddPassenger}). Leaves the current vehicle first.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == null || vehicle == this.vehicle || vehicle.isRemoved() || isRemoved()) {
            return false;
        }
        for (Entity e = vehicle; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) {
            return false;
        }
        if (isPassenger()) {
            removeVehicle();
        }
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /** Whether this entity may ride {@code vehicle} at all. */
    protected boolean canRide(Entity vehicle) {
        return true;
    }

    /** Gets off the vehicle, if any. Living entities then step to the dismount location. */
    public void stopRiding() {
        removeVehicle();
    }

    /** Leaves the vehicle without moving. */
    public void removeVehicle() {
        Entity v = vehicle;
        if (v != null) {
            vehicle = null;
            v.removePassenger(this);
        }
    }

    /** Adds a rider that has already set this entity as its vehicle. */
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        List<Entity> list = new ArrayList<>(passengers);
        list.add(passenger);
        passengers = Collections.unmodifiableList(list);
    }

    /** Drops a rider that has already left this vehicle. */
    protected void removePassenger(Entity passenger) {
        if (passenger.vehicle == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        List<Entity> list = new ArrayList<>(passengers);
        list.remove(passenger);
        passengers = Collections.unmodifiableList(list);
    }

    /** Whether {@code passenger} may get on. */
    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    /** Every rider gets off. */
    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) {
            passengers.get(i).stopRiding();
        }
    }

    /** Places a rider; called for each rider every tick. */
    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    /** Places a rider with {@code moveFunction}: by default on top of this entity. */
    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        if (!hasPassenger(passenger)) {
            return;
        }
        Vec3 attach = passenger.getVehicleAttachmentPoint(this);
        moveFunction.accept(passenger, x - attach.x, y + getBbHeight() - attach.y, z - attach.z);
    }

    /** Where on this entity's body (relative to its feet) it sits on a vehicle. */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return new Vec3(0.0, 0.0, 0.0);
    }

    /** Where a rider stands after getting off: by default on top of this entity. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, y + getBbHeight(), z);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    /** The riders, in boarding order (an unmodifiable snapshot). */
    public List<Entity> getPassengers() {
        return passengers;
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    /** Moves an entity to a point; {@code Entity::setPos} is the usual one. */
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // ---- removal ------------------------------------------------------------------------------

    /** Removes the entity from its level for {@code reason}. */
    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    /** Marks the entity removed: it leaves its vehicle, its riders get off, the level drops it. */
    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        removeVehicle();
        ejectPassengers();
        if (level != null) {
            level.removeEntityFromStore(this);
        }
    }

    /** Removes the entity for good. */
    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** Why an entity leaves its level. */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        /** Whether the entity is gone for good (not just unloaded or moved). */
        public boolean shouldDestroy() {
            return destroy;
        }

        /** Whether the entity is still written to the save. */
        public boolean shouldSave() {
            return save;
        }
    }

    // ---- tags ---------------------------------------------------------------------------------

    /** The entity's tags (saved with it). */
    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < MAX_ENTITY_TAG_COUNT && tags.add(tag);
    }

    // ---- interaction and damage ---------------------------------------------------------------

    /** A player right-clicks this entity at {@code location} (relative to its position). */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    /** Damage on the server; true if it took effect. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** Whether damage from {@code source} is ignored. Creative players get through. */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved() || invulnerable && !source.isCreativePlayer();
    }

    /** Whether players can aim at (and so click) this entity. */
    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    /** Whether a camera this far away (squared) draws the entity. */
    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = Math.max(getBbWidth(), getBbHeight()) * 64.0;
        if (Double.isNaN(size) || size < 64.0) {
            size = 64.0;
        }
        return distance < size * size;
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    protected boolean getSharedFlag(int bit) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & (1 << bit)) != 0;
    }

    protected void setSharedFlag(int bit, boolean on) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (on ? flags | (1 << bit) : flags & ~(1 << bit)));
    }

    // ---- sounds and drops ---------------------------------------------------------------------

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    /** Plays a sound at the entity, heard by every nearby player. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (sound != null && !isSilent()) {
            Player none = null;
            level.playSound(none, x, y, z, sound, getSoundSource(), volume, pitch);
        }
    }

    public boolean isSilent() {
        return false;
    }

    /** Drops a stack as an item entity at the entity's feet; null for an empty stack. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack.copy());
        level.addFreshEntity(item);
        return item;
    }

    // ---- saving -------------------------------------------------------------------------------

    /** The saved id of this entity's type, or null if its type is not saved. */
    public String getEncodeId() {
        return type.canSerialize() ? EntityType.getKey(type).toString() : null;
    }

    /** Whether {@link #saveAsPassenger} would write this entity. */
    public boolean canBeSaved() {
        return getEncodeId() != null && (removalReason == null || removalReason.shouldSave());
    }

    /** Writes a root entity with its riders; a passenger is written by its vehicle instead. */
    public boolean save(ValueOutput output) {
        return !isPassenger() && saveAsPassenger(output);
    }

    /** Writes the type id and everything else, riders included; false if not saved. */
    public boolean saveAsPassenger(ValueOutput output) {
        if (!canBeSaved()) {
            return false;
        }
        output.putString("id", getEncodeId());
        saveWithoutId(output);
        return true;
    }

    /** Writes position, rotation, UUID, tags, the subclass data and the riders. */
    public void saveWithoutId(ValueOutput output) {
        ValueOutput pos = output.child("Pos");
        pos.putDouble("x", x);
        pos.putDouble("y", y);
        pos.putDouble("z", z);
        ValueOutput rotation = output.child("Rotation");
        rotation.putFloat("yaw", yRot);
        rotation.putFloat("pitch", xRot);
        rotation.putFloat("head", yHeadRot);
        output.putString("UUID", uuid.toString());
        output.putBoolean("OnGround", onGround);
        if (noGravity) {
            output.putBoolean("NoGravity", true);
        }
        if (invulnerable) {
            output.putBoolean("Invulnerable", true);
        }
        if (!tags.isEmpty()) {
            ValueOutput.TypedOutputList<String> list = output.list("Tags", Codec.STRING);
            tags.forEach(list::add);
        }
        addAdditionalSaveData(output);
        if (!passengers.isEmpty()) {
            ValueOutput.ValueOutputList list = output.childrenList("Passengers");
            for (Entity p : passengers) {
                if (!p.saveAsPassenger(list.addChild())) {
                    list.discardLast();
                }
            }
            if (list.isEmpty()) {
                output.discard("Passengers");
            }
        }
    }

    /** Reads what {@link #saveWithoutId} wrote (riders are read by {@link EntityType#loadEntity}). */
    public void load(ValueInput input) {
        input.child("Pos").ifPresent(pos -> setPos(
                pos.getDoubleOr("x", 0.0), pos.getDoubleOr("y", 0.0), pos.getDoubleOr("z", 0.0)));
        input.child("Rotation").ifPresent(rotation -> {
            setYRot(rotation.getFloatOr("yaw", 0.0F));
            setXRot(rotation.getFloatOr("pitch", 0.0F));
            setYHeadRot(rotation.getFloatOr("head", yRot));
        });
        String savedUuid = input.getStringOr("UUID", "");
        if (!savedUuid.isEmpty()) {
            try {
                uuid = UUID.fromString(savedUuid);
            } catch (IllegalArgumentException ignored) {
                // keep the fresh UUID
            }
        }
        onGround = input.getBooleanOr("OnGround", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        tags.clear();
        input.listOrEmpty("Tags", Codec.STRING).forEach(tags::add);
        readAdditionalSaveData(input);
        setPos(x, y, z);
        setOldPosAndRot();
    }

    /** Reads the subclass's own data. */
    protected void readAdditionalSaveData(ValueInput input) {
    }

    /** Writes the subclass's own data. */
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), getName().getString(), id,
                level == null || level.dimension() == null ? "~NULL~" : level.dimension().identifier().toString(),
                x, y, z);
    }
}

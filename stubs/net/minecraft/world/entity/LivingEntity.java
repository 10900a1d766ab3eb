// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * An entity with health, attributes, hands and a body that walks: on the server it runs its AI
 * step each tick and then moves by its walking input, with gravity and block collisions.
 */
public abstract class LivingEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    /** Downward acceleration per tick, in blocks per tick squared. */
    private static final double GRAVITY = 0.08;
    /** Highest ledge walked onto without a jump, in blocks. */
    private static final double MAX_STEP = 1.0;

    private final AttributeMap attributes;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;
    /** Body yaw, for rendering. */
    public float yBodyRot;
    public float yBodyRotO;
    /** Walking speed in blocks per tick (set by the move control). */
    private float speed;
    /** Forward walking input, 0..1 of {@link #getSpeed()} (set by the move control). */
    public float zza;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.hasSupplier(type)
                ? DefaultAttributes.getSupplier(type)
                : createLivingAttributes().build();
        this.attributes = new AttributeMap(supplier);
        setHealth(getMaxHealth());
        this.yBodyRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    /** Max health 20 and walking speed 0.7, the base of every living entity's attributes. */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    // ---- attributes and health ----------------------------------------------------------------

    public double getAttributeValue(Attribute attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(getMaxHealth(), health)));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    /**
     * Takes damage unless {@link #isInvulnerableTo} says no: health goes down by {@code amount},
     * and at zero the entity dies and is removed.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Dies: the entity is removed as killed. */
    public void die(DamageSource source) {
        if (!isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    // ---- hands --------------------------------------------------------------------------------

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHandItem : offHandItem;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHandItem = stack;
        } else {
            offHandItem = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    // ---- sounds -------------------------------------------------------------------------------

    /** Volume of this entity's own sounds. */
    protected float getSoundVolume() {
        return 1.0F;
    }

    /** Pitch of this entity's voice: about 1, varying a little each time. */
    public float getVoicePitch() {
        return (getRandom().nextFloat() - getRandom().nextFloat()) * 0.2F + 1.0F;
    }

    /** Plays {@code sound} with this entity's volume and voice; null does nothing. */
    public void makeSound(SoundEvent sound) {
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    // ---- riding -------------------------------------------------------------------------------

    /** Gets off and steps to the spot the vehicle offers. */
    @Override
    public void stopRiding() {
        Entity v = getVehicle();
        super.stopRiding();
        if (v != null && getVehicle() == null) {
            Vec3 to = v.getDismountLocationForPassenger(this);
            dismountTo(to.x, to.y, to.z);
        }
    }

    /** Moves to where the entity got off. */
    public void dismountTo(double x, double y, double z) {
        teleportTo(x, y, z);
    }

    // ---- movement -----------------------------------------------------------------------------

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        if (!isRemoved() && !level().isClientSide()) {
            aiStep();
        }
    }

    /** The server's per-tick life: think, then move. */
    public void aiStep() {
        serverAiStep();
        if (!isRemoved() && !isPassenger() && !noPhysics) {
            travel();
        }
        yBodyRot = getYRot();
    }

    /** Thinking on the server (mobs decide where to go here). */
    protected void serverAiStep() {
    }

    /**
     * Walks forward along the yaw by {@code speed * zza}, steps up ledges of up to one block, falls
     * with gravity and lands on solid blocks.
     */
    protected void travel() {
        if (collidesAt(getX(), getY(), getZ()) && !collidesAt(getX(), Math.floor(getY()) + 1.0, getZ())) {
            // stuck in a block (placed or spawned into it): pop up onto it
            setPos(getX(), Math.floor(getY()) + 1.0, getZ());
        }
        double step = getSpeed() * zza;
        double yaw = Math.toRadians(getYRot());
        moveHorizontally(-Math.sin(yaw) * step, Math.cos(yaw) * step);
        if (!isNoGravity()) {
            fall();
        }
        if (getY() < level().getMinY() - 64) {
            // out of the world
            discard();
        }
    }

    private void moveHorizontally(double dx, double dz) {
        if (dx != 0.0) {
            moveAlong(dx, 0.0);
        }
        if (dz != 0.0) {
            moveAlong(0.0, dz);
        }
    }

    private void moveAlong(double dx, double dz) {
        double nx = getX() + dx;
        double nz = getZ() + dz;
        if (!collidesAt(nx, getY(), nz)) {
            setPos(nx, getY(), nz);
            return;
        }
        if (!onGround()) {
            return;
        }
        double top = Math.floor(getY() + 1.0E-7) + 1.0;
        if (top - getY() <= MAX_STEP + 1.0E-7
                && !collidesAt(getX(), top, getZ()) && !collidesAt(nx, top, nz)) {
            setPos(nx, top, nz);
        }
    }

    private void fall() {
        double vy = getDeltaMovement().y;
        vy = (vy - GRAVITY) * 0.98;
        if (collidesAt(getX(), getY() - 1.0E-3, getZ())) {
            // standing on something
            setOnGround(true);
            setDeltaMovement(0.0, 0.0, 0.0);
            return;
        }
        double remaining = vy;
        while (remaining < 0.0) {
            double part = Math.max(remaining, -0.5);
            double ny = getY() + part;
            if (collidesAt(getX(), ny, getZ())) {
                setPos(getX(), Math.floor(ny + 1.0E-7) + 1.0, getZ());
                setOnGround(true);
                setDeltaMovement(0.0, 0.0, 0.0);
                return;
            }
            setPos(getX(), ny, getZ());
            remaining -= part;
        }
        setOnGround(false);
        setDeltaMovement(0.0, vy, 0.0);
    }

    /** Whether the entity's box with its feet at the point overlaps a block with a collision shape. */
    protected boolean collidesAt(double px, double py, double pz) {
        double hw = getBbWidth() / 2.0;
        double eps = 1.0E-7;
        int x0 = (int) Math.floor(px - hw + eps);
        int x1 = (int) Math.floor(px + hw - eps);
        int y0 = (int) Math.floor(py + eps);
        int y1 = (int) Math.floor(py + Math.max(getBbHeight(), 0.1) - eps);
        int z0 = (int) Math.floor(pz - hw + eps);
        int z1 = (int) Math.floor(pz + hw - eps);
        Level level = level();
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- saving -------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", getHealth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }
}

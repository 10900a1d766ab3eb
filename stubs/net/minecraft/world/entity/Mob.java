// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A living entity with a mind: each server tick it runs {@link #customServerAiStep}, then its
 * navigation (which steers the move control along a path) and its move control (which sets the
 * walking input); it also says its ambient sound now and then.
 */
public abstract class Mob extends LivingEntity {

    protected PathNavigation navigation;
    protected MoveControl moveControl;
    /** Counts up to the next ambient sound; reset to minus the interval after one plays. */
    public int ambientSoundTime;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.moveControl = new MoveControl(this);
    }

    /** Mob attributes: the living ones plus a follow range of 16 blocks. */
    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    private boolean noAi;

    // ---- AI -----------------------------------------------------------------------------------

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && !level().isClientSide() && getRandom().nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    /** A mob without AI stands still: no own AI, no navigation. */
    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /** The mob's own AI, then navigation, then the move control. */
    @Override
    protected void serverAiStep() {
        if (noAi) {
            return;
        }
        if (level() instanceof ServerLevel server) {
            customServerAiStep(server);
        }
        if (isRemoved()) {
            return;
        }
        if (isPassenger()) {
            moveControl.stopMoving();
            return;
        }
        navigation.tick();
        moveControl.tick();
    }

    /** The mob's own thinking each server tick. */
    protected void customServerAiStep(ServerLevel level) {
    }

    // ---- sounds -------------------------------------------------------------------------------

    /** The sound said now and then, or null for silence. */
    protected SoundEvent getAmbientSound() {
        return null;
    }

    /** Ticks between ambient sounds, roughly. */
    public int getAmbientSoundInterval() {
        return 80;
    }

    public void playAmbientSound() {
        makeSound(getAmbientSound());
    }

    // ---- interaction --------------------------------------------------------------------------

    /** A right-click reaches the mob's own handler. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!isAlive()) {
            return InteractionResult.PASS;
        }
        return mobInteract(player, hand);
    }

    /** What the mob does when a player right-clicks it. */
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- persistence --------------------------------------------------------------------------

    /** Marks the mob to be kept when no player is near. */
    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    /** Whether the mob may despawn at this squared distance from the nearest player. */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    // ---- saving -------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
        output.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", persistenceRequired);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", canPickUpLoot);
        noAi = input.getBooleanOr("NoAI", noAi);
    }
}

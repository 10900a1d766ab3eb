// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A player: name, inventory, abilities, sneaking, and the messages sent to them (kept in
 * {@link #chatLog()} and {@link #overlayLog()}). A player moves only when told to (by the input),
 * never by walking physics; sneaking while riding gets them off.
 */
public abstract class Player extends LivingEntity {

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final List<Component> chatLog = new ArrayList<>();
    private final List<Component> overlayLog = new ArrayList<>();

    public Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        // offline-mode UUID: the same name always gets the same UUID
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Player attributes: the living ones with walking speed 0.1 and attack damage 1. */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    /** The plain name. */
    public String getScoreboardName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Sneaking: the "secondary use" of items and blocks. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    // ---- hands --------------------------------------------------------------------------------

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND
                ? inventory.getSelectedItem()
                : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setSelectedItem(stack);
        } else {
            inventory.setItem(Inventory.SLOT_OFFHAND, stack);
        }
    }

    // ---- messages -----------------------------------------------------------------------------

    /** A chat line for this player. */
    public void sendSystemMessage(Component message) {
        chatLog.add(message);
    }

    /** An action-bar line for this player. */
    public void sendOverlayMessage(Component message) {
        overlayLog.add(message);
    }

    /** The chat lines sent to this player, oldest first (the live list; a reader may clear it). */
    public List<Component> chatLog() {
        return chatLog;
    }

    /** The action-bar lines sent to this player, oldest first (the live list). */
    public List<Component> overlayLog() {
        return overlayLog;
    }

    // ---- actions ------------------------------------------------------------------------------

    /** Right-click on an entity: its {@code interact} (mobs: {@code mobInteract}) decides. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        if (isSpectator() || entity.isRemoved()) {
            return InteractionResult.PASS;
        }
        return entity.interact(this, hand, location);
    }

    /** Left-click on an entity: a melee hit for the player's attack damage, on the server. */
    public void attack(Entity target) {
        if (target == this || target.isRemoved() || !(level() instanceof ServerLevel server)) {
            return;
        }
        target.hurtServer(server, damageSources().playerAttack(this),
                (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    // ---- life ---------------------------------------------------------------------------------

    /** Players do not walk by themselves: their position comes from their input. */
    @Override
    public void aiStep() {
        yBodyRot = getYRot();
    }

    /** Sneaking while riding gets the player off (on the server). */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            tick();
            return;
        }
        super.rideTick();
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable;
    }

    /** A dead player stays in the level until the server respawns them. */
    @Override
    public void die(DamageSource source) {
    }
}

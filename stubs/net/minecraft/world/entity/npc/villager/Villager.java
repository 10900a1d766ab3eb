// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity.npc.villager;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A villager: its {@link VillagerData} (type, profession, level) is synched to the client. The
 * stand-in villager has no brain and no trades: it stands where it is unless a subclass moves it.
 */
public class Villager extends AgeableMob {

    private static final EntityDataAccessor<Integer> DATA_UNHAPPY_COUNTER =
            SynchedEntityData.defineId(Villager.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA =
            SynchedEntityData.defineId(Villager.class, EntityDataSerializers.VILLAGER_DATA);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_UNHAPPY_COUNTER, 0);
        builder.define(DATA_VILLAGER_DATA, VillagerData.createDefault());
    }

    /** Villager attributes: the mob ones with walking speed 0.5. */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.FOLLOW_RANGE, 48.0);
    }

    public VillagerData getVillagerData() {
        return entityData.get(DATA_VILLAGER_DATA);
    }

    public void setVillagerData(VillagerData data) {
        entityData.set(DATA_VILLAGER_DATA, data);
    }

    /** Ticks left of the head shake after a refused trade; above 0 the client shows it. */
    public int getUnhappyCounter() {
        return entityData.get(DATA_UNHAPPY_COUNTER);
    }

    public void setUnhappyCounter(int ticks) {
        entityData.set(DATA_UNHAPPY_COUNTER, ticks);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && getUnhappyCounter() > 0) {
            setUnhappyCounter(getUnhappyCounter() - 1);
        }
    }

    /** No ambient sound in the stand-in. */
    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    /** The stand-in villager does not trade. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** The stand-in villager has no brain: it does nothing of its own. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        VillagerData data = getVillagerData();
        ValueOutput saved = output.child("VillagerData");
        data.type().unwrapKey().ifPresent(k -> saved.putString("type", k.identifier().toString()));
        data.profession().unwrapKey().ifPresent(k -> saved.putString("profession", k.identifier().toString()));
        saved.putInt("level", data.level());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.child("VillagerData").ifPresent(saved -> {
            VillagerData data = getVillagerData();
            Optional<Holder.Reference<VillagerType>> type = Optional
                    .ofNullable(Identifier.tryParse(saved.getStringOr("type", "")))
                    .flatMap(BuiltInRegistries.VILLAGER_TYPE::get);
            Optional<Holder.Reference<VillagerProfession>> profession = Optional
                    .ofNullable(Identifier.tryParse(saved.getStringOr("profession", "")))
                    .flatMap(BuiltInRegistries.VILLAGER_PROFESSION::get);
            if (type.isPresent()) {
                data = data.withType(type.get());
            }
            if (profession.isPresent()) {
                data = data.withProfession(profession.get());
            }
            setVillagerData(data.withLevel(saved.getIntOr("level", data.level())));
        });
    }
}

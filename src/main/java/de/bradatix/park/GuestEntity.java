/*
 * Drives a park visitor through a cycle of queueing at a coaster, walking to a train, riding it,
 * and walking on to the next ride or to the exit. The phase field selects what customServerAiStep
 * does each server tick. board, finishRide, leaveTo, strollTo and goHome change the phase, and
 * walkTo does all movement with periodic re-pathing and a push when stuck. Queue membership lives
 * in the shared ParkGuests state: it is joined in queueAt, in the QUEUE step and at the end of a
 * walk, and left in board and goHome. Personality values are rolled lazily, feed ride ratings and
 * the choice of the next coaster, and are saved with the route so a reloaded guest resumes its
 * walk.
 */
package de.bradatix.park;

import de.bradatix.CoasterEntities;
import de.bradatix.CoasterSounds;
import de.bradatix.math.Frame;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.track.TrackState;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.RideStats;
import de.bradatix.train.TrainSim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A park visitor: a villager with taste, tolerance, happiness, nausea and money that
 * queues for coasters, rides their trains and walks between them. Persistent, so guests
 * survive chunk unloads.
 */
public class GuestEntity extends Villager {
    /** Relaxed walking speed, and the hurried speed for boarding and rushing. */
    private static final double WALK = 0.36;
    private static final double HURRY = 0.60;
    /** Hurries the guest for at least the given ticks and forces a re-path. */
    public void rush(int ticks) {
        // Taking the maximum means a shorter rush request never cuts a longer one short; walkTo
        // uses HURRY while this counter, decremented once per AI step, stays above zero.
        this.rushTicks = Math.max(this.rushTicks, ticks);
        // Zeroing the countdown makes the next walkTo call issue a new navigation order, so the
        // faster speed applies at once instead of after up to 20 ticks.
        this.repath = 0;
    }

    public boolean isGoingHome() {
        return this.goingHome;
    }

    public enum Phase {
        QUEUE,
        BOARD,
        RIDE,
        LEAVE
    }

    /**
     * Selects the branch of customServerAiStep; a new guest starts in QUEUE but does nothing there
     * until coaster is set.
     */
    private Phase phase = Phase.QUEUE;
    /** Coaster currently queued for (park id). */
    private int coaster = -1;
    /** Next coaster after leaving, or -1 for a pure exit walk. */
    private int targetCoaster = -1;
    /**
     * UUID of the train being boarded, resolved through the level on every step; cleared by
     * startWalk.
     */
    private UUID train;
    private BlockPos boardTarget;
    /**
     * Waypoints of the current LEAVE walk, consumed in order through routeIdx; the walk ends when
     * routeIdx reaches the list size.
     */
    private final List<BlockPos> route = new ArrayList<>();
    private int routeIdx;
    /**
     * Calls left until walkTo re-issues navigation; zero forces a new path on the next call.
     */
    private int repath;
    /**
     * Consecutive walkTo calls with almost no horizontal movement; above 120 the guest is pushed
     * toward its goal.
     */
    private int stuckTicks;
    private int rushTicks;
    /** Route index to stand at during the walk, and for how long. */
    private int pauseIdx = -1;
    private int pauseTicks;
    /**
     * Position at the previous walkTo call, used to measure movement per call.
     */
    private double lastX;
    private double lastZ;

    /**
     * A negative value marks the personality as not yet rolled; initTaste then fills it along with
     * tolerance, money and leaveAt.
     */
    private double taste = -1;
    private double tolerance;
    private double happiness = 70;
    private double nausea;
    private int money;
    /**
     * Game time after which finishRide sends the guest home instead of to another ride.
     */
    private long leaveAt;
    /**
     * Game time the guest entered its current queue; the base for the waiting seconds used in
     * chatter and payAndBoard.
     */
    private long queuedAt;
    private double lastWait;
    private boolean goingHome;

    public GuestEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the guest from despawning
        // when no player is near.
        setPersistenceRequired();
        setCanPickUpLoot(false);
    }

    /** Recent impression that colours the guest's walking chatter (1-5) and its expiry. */
    private double lastStars = 3;
    private long moodUntil;

    @Override
    protected SoundEvent getAmbientSound() {
        // One roll is shared by the ride and walking selectors, and each maps it onto probability
        // slices, so a null result means silence this time.
        double roll = this.getRandom().nextDouble();
        if (this.getVehicle() instanceof CoasterTrainEntity t) {
            return sound(rideVoice(t, roll));
        }
        // Inside the window set by finishRide, the last star rating and nausea drive the chatter.
        boolean afterRide = this.level().getGameTime() < this.moodUntil;
        // Seconds in line at 20 ticks per second; outside QUEUE the wait is zero, so the long-wait
        // sigh only happens in line. Example: 2000 ticks queued give 100 s, past the 90 s
        // threshold.
        double waited = this.phase == Phase.QUEUE
                ? (this.level().getGameTime() - this.queuedAt) / 20.0
                : 0;
        return sound(GuestVoice.walking(afterRide, this.lastStars, this.nausea, this.happiness, waited, roll));
    }

    /** Picks a ride cue from the segment under the train's head; with more than six
     * riders each call becomes rarer. */
    private GuestVoice rideVoice(CoasterTrainEntity t, double roll) {
        // Needs the server-side track graph and a running simulation; otherwise no cue is chosen.
        if (this.level() instanceof ServerLevel level && t.sim() != null) {
            TrackGraph graph = TrackState.get(level).graph();
            TrackSegment seg = graph.segment(t.sim().head.segment());
            if (seg == null) return null;
            // Only guest passengers count toward thinning the chatter.
            int riders = 0;
            for (Entity e : t.getPassengers()) {
                if (e instanceof GuestEntity) riders++;
            }
            Frame f = graph.frameAt(t.sim().head);
            SegmentGroup group = graph.groupOf(seg.id());
            if (group != null && group.kind().carriesForward()
                    && group.kind() != SegmentGroup.Kind.TRANSFER
                    && t.sim().mode == TrainSim.Mode.HOLDING) {
                // Held inside a forward-carrying group (transfer pieces excluded): only excitement.
                double chance = 0.30 * Math.min(1, 6.0 / Math.max(1, riders));
                // Example: with 12 guests aboard the chance is 0.30 × 6/12 = 0.15; with up to six
                // riders it stays 0.30.
                return roll < chance ? GuestVoice.EXCITED : null;
            }
            // down is the downward slope along the direction of travel: a tangent y of -0.5 moving
            // forward gives 0.5, and the same piece ridden backward gives -0.5. The car counts as
            // inverted once its up vector's y drops below -0.2. riding divides the roll by min(1,
            // 6/riders), which shrinks every cue's slice alike.
            return GuestVoice.riding(new GuestVoice.Moment(
                            seg.type(),
                            t.sim().mode == TrainSim.Mode.HOLDING,
                            Math.abs(t.sim().speed),
                            -f.tangent().y() * Math.signum(t.sim().speed),
                            f.up().y() < -0.2,
                            "splash".equals(seg.element())),
                    riders, roll);
        }
        // Reached on the client or when the train has no simulation.
        return null;
    }

    private static SoundEvent sound(GuestVoice v) {
        // A null cue means no ambient sound; GRUMBLE reuses the vanilla villager refusal sound.
        if (v == null) return null;
        return switch (v) {
            case LAUGH -> CoasterSounds.GUEST_LAUGH;
            case EXCITED -> CoasterSounds.GUEST_EXCITED;
            case SCREAM -> CoasterSounds.GUEST_SCREAM;
            case CHEER -> CoasterSounds.GUEST_CHEER;
            case LOOP -> CoasterSounds.GUEST_LOOP;
            case SCARED -> CoasterSounds.GUEST_SCARED;
            case SPLASH -> CoasterSounds.GUEST_SPLASH;
            case RELIEF -> CoasterSounds.GUEST_RELIEF;
            case CLAP -> CoasterSounds.GUEST_CLAP;
            case WOW -> CoasterSounds.GUEST_WOW;
            case QUEASY -> CoasterSounds.GUEST_QUEASY;
            case SIGH -> CoasterSounds.GUEST_SIGH;
            case YUM -> CoasterSounds.GUEST_YUM;
            case GRUMBLE -> SoundEvents.VILLAGER_NO;
        };
    }

    @Override
    public float getSoundVolume() {
        return 0.6f;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Riders get a shorter interval than walkers, so ride cues come more often than walking
        // chatter.
        return isPassenger() ? 140 : 320;
    }

    public Phase phase() {
        return this.phase;
    }

    public int coaster() {
        return this.coaster;
    }

    /** Spawns one random visitor at the given position. */
    public static GuestEntity spawnVisitor(ServerLevel level, BlockPos at) {
        // create can return null, in which case nothing is spawned and the caller gets null.
        GuestEntity guest = CoasterEntities.GUEST.create(level, EntitySpawnReason.COMMAND);
        if (guest == null) return null;
        // Random profession and biome type so visitors don't all look alike.
        List<ResourceKey<VillagerProfession>> professions = List.of(
                VillagerProfession.FARMER, VillagerProfession.LIBRARIAN, VillagerProfession.CLERIC,
                VillagerProfession.FISHERMAN, VillagerProfession.CARTOGRAPHER, VillagerProfession.ARMORER,
                VillagerProfession.BUTCHER, VillagerProfession.SHEPHERD, VillagerProfession.NONE);
        List<ResourceKey<VillagerType>> kinds = List.of(
                VillagerType.PLAINS, VillagerType.DESERT, VillagerType.JUNGLE, VillagerType.SAVANNA,
                VillagerType.SNOW, VillagerType.SWAMP, VillagerType.TAIGA);
        guest.setVillagerData(guest.getVillagerData()
                .withProfession(level.registryAccess(), professions.get(level.getRandom().nextInt(professions.size())))
                .withType(level.registryAccess(), kinds.get(level.getRandom().nextInt(kinds.size()))));
        // Centres the guest on the block and gives it a random facing between 0 and 360 degrees.
        guest.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.getRandom().nextFloat() * 360, 0);
        level.addFreshEntity(guest);
        return guest;
    }

    /** Gets in line for a coaster. */
    public void queueAt(ServerLevel level, int idx) {
        this.coaster = idx;
        this.phase = Phase.QUEUE;
        // Starts the wait clock that payAndBoard turns into lastWait and getAmbientSound into
        // sighs.
        this.queuedAt = level.getGameTime();
        ParkGuests.get(level).join(idx, getUUID());
    }

    public double happiness() {
        return this.happiness;
    }

    public double taste() {
        initTaste();
        return this.taste;
    }

    public int money() {
        return this.money;
    }

    public boolean goingHome() {
        return this.goingHome;
    }

    /** Lazily rolls taste, tolerance, money and leave time on first use. */
    private void initTaste() {
        // The sentinel check lets every entry point call this freely. A save without guest_taste
        // reads back -1 and rerolls all four values, overwriting the loaded tolerance and money.
        if (this.taste >= 0) return;
        // Tame, ordinary and thrill-seeking guests in roughly 35/45/20 shares.
        double r = getRandom().nextDouble();
        // Ranges per group: tame 1 to 4, ordinary 3.5 to 6.5, thrill-seekers 6 to 9.5, so
        // neighbouring groups overlap slightly.
        this.taste = r < 0.35 ? 1 + getRandom().nextDouble() * 3
                : r < 0.8 ? 3.5 + getRandom().nextDouble() * 3 : 6 + getRandom().nextDouble() * 3.5;
        // Tolerance falls in 2 to 8 and money in 20 to 79.
        this.tolerance = 2 + getRandom().nextDouble() * 6;
        this.money = 20 + getRandom().nextInt(60);
        // Stay length is 10 to 25 minutes at 20 ticks per second: 20 × 60 × 10 = 12000 ticks at
        // least, 30000 at most.
        this.leaveAt = level().getGameTime() + 20L * 60 * (10 + getRandom().nextInt(16));
    }

    /** Pays the fare from the budget and records the queue wait; false if the guest can't afford it. */
    public boolean payAndBoard(ServerLevel level, int price) {
        initTaste();
        // Too little money leaves the budget untouched and returns false. A price equal to the
        // budget is accepted and leaves zero, which finishRide treats as a reason to go home.
        if (this.money < price) return false;
        this.money -= price;
        // The wait is in seconds, clamped at zero, and becomes the queue-wait input of the next
        // rating.
        this.lastWait = Math.max(0, (level.getGameTime() - this.queuedAt) / 20.0);
        return true;
    }

    public double lastWait() {
        return this.lastWait;
    }

    /** Rates the finished ride, updates mood, then decides the next stop or heads home. */
    public void finishRide(ServerLevel level, int rideId, RideStats lap) {
        initTaste();
        // The rating gets its own Random, seeded with one draw from the entity's generator.
        ParkRatings.Verdict v = ParkRatings.rate(
                new ParkRatings.Ride(lap.excitement(), lap.intensity(), lap.nausea(),
                        lap.inversions, lap.airtimeSeconds, this.lastWait,
                        lap.maxSpeed * 3.6, lap.drop()),
                new ParkRatings.Taste(this.taste, this.tolerance),
                new Random(getRandom().nextLong()));
        ParkEconomy.get(level).recordRating(rideId, v.stars(), v.comment(), professionKey());
        // Happiness stays within 0 to 100; nausea is only capped at 100 here and drains again in
        // customServerAiStep.
        this.happiness = Math.max(0, Math.min(100, this.happiness + v.happiness()));
        this.nausea = Math.min(100, this.nausea + v.nausea());
        this.lastStars = v.stars();
        // The chatter that follows fires one time in four, with its roll scaled into 0 to 0.3.
        // Four or more stars always yield WOW, CLAP or LAUGH, since those slices sum to 0.30, and
        // below two stars always yields GRUMBLE. Three stars, or nausea over 55, leave a
        // one-in-six chance of silence.
        this.moodUntil = level.getGameTime() + 30 * 20; // mood chatter for ~30s
        // Post-ride mood chatter, weighted by the same impression.
        if (getRandom().nextInt(4) == 0) makeSound(sound(
                GuestVoice.walking(true, v.stars(), this.nausea, this.happiness, 0,
                        getRandom().nextDouble() * 0.3)));

        // Any one of four conditions ends the visit: stay time over, happiness under 25, nausea
        // over 80, or the budget spent.
        if (level.getGameTime() > this.leaveAt || this.happiness < 25 || this.nausea > 80 || this.money <= 0) {
            goHome(level);
        } else {
            leaveTo(level, chooseRide(level));
        }
    }

    /** Weighted draw over all coasters by rating, fit to the guest's taste, queue length
     * and affordability, so crowds spread out. */
    public int chooseRide(ServerLevel level) {
        initTaste();
        ParkGuests pg = ParkGuests.get(level);
        ParkEconomy e = ParkEconomy.get(level);
        List<Integer> ids = new ArrayList<>(pg.coasterIds());
        // Without any coasters, the current one is returned unchanged.
        if (ids.isEmpty()) return this.coaster;
        // Sorting gives the cumulative draw below a fixed order by id.
        Collections.sort(ids);
        double[] w = new double[ids.size()];
        double total = 0;
        for (int i = 0; i < ids.size(); i++) {
            ParkEconomy.Ride r = e.rides().get(ids.get(i));
            // Rides with no ratings yet count as 3 stars. An unknown or unmeasured ride gets a
            // neutral fit of 0.6; otherwise fit falls by 0.2 per intensity point away from the
            // guest's taste, reaching 0 at 5 points. Example: taste 7 and intensity 4.5 give fit
            // 0.5.
            double stars = r == null || r.ratings() == 0 ? 3.0 : r.stars();
            double fit = r == null || !r.measured() ? 0.6
                    : 1 - Math.min(1, Math.abs(r.intensity() - this.taste) / 5.0);
            int waiting = pg.coaster(ids.get(i)).waiting().size();
            // Example: 4 stars, fit 0.5 and 12 waiting give (0.30 + 0.8) × 0.70 / 2 = 0.385, and
            // an empty queue would double that. The 0.30 and 0.20 floors keep poor or ill-fitting
            // rides drawable.
            w[i] = (0.30 + stars / 5.0) * (0.20 + fit) / (1 + waiting / 12.0);
            // An unaffordable ride keeps 5% of its weight rather than being excluded.
            if (r != null && r.price() > this.money) w[i] *= 0.05;
            total += w[i];
        }
        // Roulette selection subtracts weights until the pick drops to zero; returning the last id
        // covers rounding that leaves the pick a hair above zero.
        double pick = getRandom().nextDouble() * total;
        for (int i = 0; i < ids.size(); i++) {
            pick -= w[i];
            if (pick <= 0) return ids.get(i);
        }
        return ids.getLast();
    }

    /** Walks back to the entrance to despawn. */
    public void goHome(ServerLevel level) {
        ParkGuests pg = ParkGuests.get(level);
        // Leaving the queue first frees this guest's place. The route runs from the current
        // coaster to the park entrance with no stop, and goingHome makes the LEAVE step discard
        // the guest at its end.
        pg.leave(this.coaster, getUUID());
        this.goingHome = true;
        startWalk(pg.routeHome(this.coaster, ParkEconomy.get(level).entrance()), null, -1);
    }

    public String professionKey() {
        // Builds a translation key from the profession id's path, falling back to the plain
        // villager key for NONE or an unregistered profession.
        String path = getVillagerData().profession().unwrapKey()
                .map(k -> k.identifier().getPath()).orElse("none");
        return path.equals("none") ? "entity.minecraft.villager"
                : "entity.minecraft.villager." + path;
    }

    /** Leaves the queue and walks to a specific train's boarding slot. */
    public void board(ServerLevel level, CoasterTrainEntity t, BlockPos target) {
        // Leaving the queue here lets the next guest move up while this one walks to the train.
        ParkGuests.get(level).leave(this.coaster, getUUID());
        this.phase = Phase.BOARD;
        this.train = t.getUUID();
        this.boardTarget = target;
        // Forces the first walkTo call to path straight away; BOARD always moves at HURRY.
        this.repath = 0;
    }

    public void leaveTo(ServerLevel level, int next) {
        ParkGuests pg = ParkGuests.get(level);
        // Six walks in ten detour through a random stop; otherwise stop stays null and the route
        // is planned without one.
        BlockPos stop = getRandom().nextFloat() < 0.6f ? pg.randomStop(getRandom()) : null;
        startWalk(pg.route(this.coaster, next, stop), stop, next);
    }

    /** Walks from the current position via a random stop to the given coaster. */
    public void strollTo(ServerLevel level, int next) {
        ParkGuests pg = ParkGuests.get(level);
        BlockPos stop = pg.randomStop(getRandom());
        // Unlike leaveTo, the route starts from the guest's own block position rather than from a
        // coaster.
        startWalk(pg.routeFromPath(blockPosition(), next, stop), stop, next);
        // Linger at the start of the walk for a while.
        this.pauseIdx = 0;
        // Pausing at index 0 replaces the stop pause set by startWalk. The guest lingers 20 to 219
        // ticks where it stands, because the LEAVE step skips walking for index 0, and then passes
        // the stop without pausing there.
        this.pauseTicks = 20 + getRandom().nextInt(200);
    }

    private void startWalk(List<BlockPos> path, BlockPos stop, int next) {
        this.route.clear();
        this.route.addAll(path);
        this.routeIdx = 0;
        // The pause point is the stop's index in the new route, and the stand time is 60 to 199
        // ticks. Switching to LEAVE and clearing train ends any boarding, and repath 0 paths to
        // the first waypoint immediately.
        this.pauseIdx = ParkGuests.indexOf(this.route, stop);
        this.pauseTicks = 60 + getRandom().nextInt(140);
        this.targetCoaster = next;
        this.phase = Phase.LEAVE;
        this.train = null;
        this.repath = 0;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Guests don't trade.
        return InteractionResult.PASS;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Visitors survive everything but creative-mode removal.
        return !source.isCreativePlayer();
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Never despawned for distance; guests are removed by the discard calls in
        // customServerAiStep instead.
        return false;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Counts down once per AI step, so rush(ticks) lasts that many steps.
        if (this.rushTicks > 0) this.rushTicks--;
        ParkGuests pg = ParkGuests.get(level);
        // Rolls the personality before anything reads it, including for loaded or freshly spawned
        // guests.
        initTaste();
        // Nausea drains 0.02 per step, or 0.4 per second at 20 steps per second: from 80 it takes
        // 4000 steps, 200 s, to clear.
        if (this.nausea > 0) this.nausea = Math.max(0, this.nausea - 0.02);
        switch (this.phase) {
            case QUEUE -> {
                // A guest with no coaster idles in place.
                if (this.coaster < 0) return;
                if (pg.coaster(this.coaster) == null) {
                    // Queued coaster no longer exists: pick another, or vanish if none are left.
                    List<Integer> ids = new ArrayList<>(pg.coasterIds());
                    if (ids.isEmpty()) {
                        this.discard();
                    } else {
                        // The new coaster is not joined here; the next step finds no position and
                        // joins then.
                        this.coaster = ids.get(getRandom().nextInt(ids.size()));
                    }
                    return;
                }
                int pos = pg.position(this.coaster, getUUID());
                // A guest without a place, for example after a reload, joins, and join's returned
                // position is used directly.
                if (pos < 0) pos = pg.join(this.coaster, getUUID());
                // Walks to its spot in line with a tight 0.6-block reach; with no spot the guest
                // stays put this step.
                BlockPos spot = pg.spot(this.coaster, pos);
                if (spot != null) walkTo(spot, 0.6);
            }
            case BOARD -> {
                // The train is looked up by UUID on every step. If it is gone or the target is
                // missing, the guest goes back to QUEUE, where it joins the line again.
                Entity t = this.train == null ? null : level.getEntity(this.train);
                if (!(t instanceof CoasterTrainEntity ct) || this.boardTarget == null) {
                    this.phase = Phase.QUEUE; // train gone: back in line
                    return;
                }
                // Until the guest is within 1.2 blocks horizontally and 2.5 vertically, this step
                // only walks.
                if (!walkTo(this.boardTarget, 1.2)) return;
                getNavigation().stop();
                // Mounting is forced; if it fails, the phase stays BOARD and mounting is retried
                // next step.
                if (startRiding(ct, true, true)) {
                    this.phase = Phase.RIDE;
                }
            }
            case RIDE -> {
                // A guest dismounted while still in RIDE returns to the same coaster's line,
                // rejoining on the next QUEUE step.
                if (!isPassenger()) this.phase = Phase.QUEUE;
            }
            case LEAVE -> {
                // When the route is finished, guests heading home vanish and the rest queue for
                // targetCoaster with a fresh wait clock.
                if (this.routeIdx >= this.route.size()) {
                    if (this.goingHome) {
                        this.discard();
                    } else {
                        this.coaster = this.targetCoaster;
                        this.phase = Phase.QUEUE;
                        this.queuedAt = level.getGameTime();
                        pg.join(this.coaster, getUUID());
                    }
                    return;
                }
                // The pause happens only at pauseIdx and only while stand time remains; once
                // pauseTicks reaches 0, the walk continues from the same waypoint.
                if (this.routeIdx == this.pauseIdx && this.pauseTicks > 0) {
                    // The planner's stop: walk here, then act the place — slow turns,
                    // the odd food snack — until the stand-time runs out.
                    if (this.pauseIdx != 0 && !walkTo(this.route.get(this.routeIdx), 1.5)) return;
                    // Navigation is stopped on each paused step so a pending path doesn't carry
                    // the guest away.
                    getNavigation().stop();
                    this.pauseTicks--;
                    // Every 40 stand ticks the head turns by -60 to +59 degrees from the body yaw.
                    if (this.pauseTicks % 40 == 0) {
                        setYHeadRot(getYRot() + getRandom().nextInt(120) - 60);
                    }
                    // Occasionally snack when a park vendor villager is nearby.
                    if (this.pauseTicks == 30 && getRandom().nextInt(3) == 0
                            && !level.getEntitiesOfClass(Villager.class,
                                    getBoundingBox().inflate(7, 2, 7),
                                    x -> !(x instanceof GuestEntity)
                                            && x.entityTags().contains("bradatix_park"))
                            .isEmpty()) {
                        // The snack check runs only on the step where pauseTicks has just dropped
                        // to 30, with a one-in-three chance, so a pause that starts at 30 ticks or
                        // fewer never snacks. It needs a non-guest villager tagged for the park
                        // within 7 blocks horizontally and 2 vertically.
                        makeSound(CoasterSounds.GUEST_YUM);
                    }
                    return;
                }
                // Reaching a waypoint within 2 blocks advances routeIdx, and resetting repath
                // makes the next waypoint path at once.
                if (walkTo(this.route.get(this.routeIdx), 2.0)) {
                    this.routeIdx++;
                    this.repath = 0;
                }
            }
        }
    }

    /** Moves toward the point; true once within reach. A guest stuck for too long is
     * nudged toward it. */
    private boolean walkTo(BlockPos p, double reach) {
        // Offsets aim at the block centre; the reach test is horizontal, with a separate 2.5-block
        // vertical tolerance.
        double dx = p.getX() + 0.5 - getX();
        double dz = p.getZ() + 0.5 - getZ();
        if (dx * dx + dz * dz <= reach * reach && Math.abs(p.getY() - getY()) < 2.5) return true;
        // Re-path every 20 ticks, or when navigation finished before the goal.
        if (--this.repath <= 0 || getNavigation().isDone()) {
            // Speed is HURRY while boarding or rushing and WALK otherwise. It is fixed when the
            // path is issued, so a change takes effect at the next re-path.
            double speed = this.phase == Phase.BOARD ? HURRY
                    : (this.rushTicks > 0 ? HURRY : WALK);
            if (!getNavigation().moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, speed)) {
                // When no path can be built, the move control is aimed straight at the point
                // instead.
                getMoveControl().setWantedPosition(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, speed);
            }
            this.repath = 20;
        }
        // Stuck detection: barely moving for ~6 s -> nudge along the line.
        double moved = Math.abs(getX() - this.lastX) + Math.abs(getZ() - this.lastZ);
        // Movement is the horizontal Manhattan distance since the previous walkTo call, so the
        // stuck count is per call rather than per tick.
        this.lastX = getX();
        this.lastZ = getZ();
        // More than 120 still calls in a row, about 6 s at one call per tick, push the guest up to
        // 1.5 blocks straight toward the point and snap its height to the point's Y. Example: 4
        // blocks away the guest moves 1.5; 1 block away it lands on the point.
        if (moved < 0.01 && ++this.stuckTicks > 120) {
            double len = Math.sqrt(dx * dx + dz * dz);
            double step = Math.min(len, 1.5);
            snapTo(getX() + dx / len * step, p.getY(), getZ() + dz / len * step, getYRot(), 0);
            this.stuckTicks = 0;
        } else if (moved >= 0.01) {
            // Any real movement restarts the stuck count.
            this.stuckTicks = 0;
        }
        return false;
    }

    /** One-line state for debugging. */
    public String debugState() {
        // Reports phase, position, route progress, the next waypoint or "-", navigation state and
        // vehicle, formatted with the root locale so decimals always use a dot.
        return String.format(Locale.ROOT,
                "%s pos=(%.1f %.1f %.1f) route=%d/%d next=%s nav=%s vehicle=%s",
                this.phase, getX(), getY(), getZ(), this.routeIdx, this.route.size(),
                this.routeIdx < this.route.size() ? this.route.get(this.routeIdx).toShortString() : "-",
                getNavigation().isDone() ? "fertig" : "läuft", getVehicle());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saves phase by enum name and the route as a BlockPos list, so a walk resumes at the same
        // waypoint; board target and train are written only when set.
        output.putString("guest_phase", this.phase.name());
        output.putInt("guest_coaster", this.coaster);
        output.putInt("guest_target", this.targetCoaster);
        output.store("guest_route", BlockPos.CODEC.listOf(), List.copyOf(this.route));
        output.putInt("guest_route_idx", this.routeIdx);
        output.putInt("guest_pause_idx", this.pauseIdx);
        output.putInt("guest_pause_ticks", this.pauseTicks);
        if (this.boardTarget != null) output.store("guest_board", BlockPos.CODEC, this.boardTarget);
        if (this.train != null) output.store("guest_train", UUIDUtil.CODEC, this.train);
        // Taste is saved even when it is the -1 sentinel, so an unrolled guest stays unrolled
        // after loading.
        output.putDouble("guest_taste", this.taste);
        output.putDouble("guest_tolerance", this.tolerance);
        output.putDouble("guest_happiness", this.happiness);
        output.putDouble("guest_nausea", this.nausea);
        output.putInt("guest_money", this.money);
        output.putLong("guest_leave_at", this.leaveAt);
        output.putLong("guest_queued_at", this.queuedAt);
        output.putDouble("guest_last_wait", this.lastWait);
        output.putBoolean("guest_going_home", this.goingHome);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        try {
            // An unknown phase name falls back to QUEUE instead of failing the load.
            this.phase = Phase.valueOf(input.getStringOr("guest_phase", Phase.QUEUE.name()));
        } catch (IllegalArgumentException ignored) {
            this.phase = Phase.QUEUE;
        }
        this.coaster = input.getIntOr("guest_coaster", -1);
        this.targetCoaster = input.getIntOr("guest_target", -1);
        // The route is cleared first so reading into an existing entity doesn't append to an old
        // walk.
        this.route.clear();
        input.read("guest_route", BlockPos.CODEC.listOf()).ifPresent(this.route::addAll);
        this.routeIdx = input.getIntOr("guest_route_idx", 0);
        this.pauseIdx = input.getIntOr("guest_pause_idx", -1);
        this.pauseTicks = input.getIntOr("guest_pause_ticks", 0);
        this.boardTarget = input.read("guest_board", BlockPos.CODEC).orElse(null);
        this.train = input.read("guest_train", UUIDUtil.CODEC).orElse(null);
        // Tolerance 4 and money 40 only take effect when taste was saved, since a default taste of
        // -1 rerolls both.
        this.taste = input.getDoubleOr("guest_taste", -1);
        this.tolerance = input.getDoubleOr("guest_tolerance", 4);
        this.happiness = input.getDoubleOr("guest_happiness", 70);
        this.nausea = input.getDoubleOr("guest_nausea", 0);
        this.money = input.getIntOr("guest_money", 40);
        // A missing leaveAt of 0 means the stay is already over, so the next finished ride sends
        // the guest home, unless taste was also missing and initTaste rolls a new leave time.
        this.leaveAt = input.getLongOr("guest_leave_at", 0);
        this.queuedAt = input.getLongOr("guest_queued_at", 0);
        this.lastWait = input.getDoubleOr("guest_last_wait", 0);
        this.goingHome = input.getBooleanOr("guest_going_home", false);
        // A train is entity runtime state; after a load the guest re-joins a queue.
        if (this.phase == Phase.BOARD) this.phase = Phase.QUEUE;
    }
}

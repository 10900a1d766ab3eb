package de.bradatix.park;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.bradatix.BradaTix;
import de.bradatix.train.RideStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The park as the guests experience it: every coaster's statistics,
 * measured from a real lap, and the park's money.
 */
public final class ParkEconomy extends SavedData {
    /**
     * Cap on the opinions kept per ride. recordRating trims the list down to this after each new
     * one.
     */
    public static final int COMMENTS = 3;

    /** One guest's opinion, kept for the coaster screen. */
    public record Comment(String key, int stars, String profession) {
        static final Codec<Comment> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(Comment::key),
                Codec.INT.fieldOf("stars").forGetter(Comment::stars),
                Codec.STRING.fieldOf("profession").forGetter(Comment::profession)
        ).apply(i, Comment::new));
    }

    /** One coaster's statistics, as measured from a real lap. */
    public static final class Ride {
        String nameKey;
        int number;
        /** Player-given name; null = use the type name. */
        String customName;
        /** False until the first lap measures it; the price runs on a
         *  default until then. */
        boolean measured;
        /** The measured profile. */
        double excitement;
        double intensity;
        double nausea;
        double airtime;
        /** Inversions per lap; saves without them decode to zero. */
        int inversions;
        /** Boardings counted. */
        long riders;
        /** Rider ratings: sum and count. */
        long starsSum;
        long starsCount;
        /** What this coaster has earned. */
        long income;
        /** Summed wait seconds and their count, for the wait average. */
        double waitSum;
        long waitCount;
        /** The three newest opinions, newest first. */
        final List<Comment> comments = new ArrayList<>();

        Ride(String nameKey, int number) { this.nameKey = nameKey; this.number = number; }

        public String nameKey() { return nameKey; }
        public int number() { return number; }
        public String customName() { return customName; }
        public boolean measured() { return measured; }
        public double excitement() { return excitement; }
        public double intensity() { return intensity; }
        public double nausea() { return nausea; }
        public long riders() { return riders; }
        public long ratings() { return starsCount; }
        /**
         * Zero stands for "no ratings yet" instead of dividing by zero. A sum of 9 over 2 ratings
         * gives 4.5.
         */
        public double stars() { return starsCount == 0 ? 0 : (double) starsSum / starsCount; }
        /**
         * Zero while no boarding has logged a wait.
         */
        public double averageWait() { return waitCount == 0 ? 0 : waitSum / waitCount; }
        public long income() { return income; }
        public List<Comment> comments() { return List.copyOf(comments); }

        /** What one boarding costs, from the measured ride (ParkRatings) —
         *  until the first lap documents the ride, it runs at a modest guess. */
        public int price() { return ParkRatings.price(measured ? excitement : 3); }

        /** Flat persisted shape; comments nest as records. */
        private record Data(String nameKey, int number, boolean measured,
                            List<Double> values, int inversions, List<Long> counts, double waitSum,
                            List<Comment> comments, String customName) {}

        /**
         * "values" and "counts" are positional. The decoder and encoder below must keep the same
         * order: excitement, intensity, nausea, airtime, then riders, starsSum, starsCount,
         * income, waitCount.
         */
        static final Codec<Ride> CODEC = RecordCodecBuilder.<Data>create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Data::nameKey),
                Codec.INT.optionalFieldOf("number", 0).forGetter(Data::number),
                Codec.BOOL.optionalFieldOf("measured", false).forGetter(Data::measured),
                Codec.DOUBLE.listOf().fieldOf("values").forGetter(Data::values),
                Codec.INT.optionalFieldOf("inversions", 0).forGetter(Data::inversions),
                Codec.LONG.listOf().fieldOf("counts").forGetter(Data::counts),
                Codec.DOUBLE.optionalFieldOf("wait_sum", 0.0).forGetter(Data::waitSum),
                Comment.CODEC.listOf().optionalFieldOf("comments", List.of()).forGetter(Data::comments),
                Codec.STRING.optionalFieldOf("custom_name", "").forGetter(Data::customName)
        ).apply(i, Data::new)).xmap(
                d -> {
                    Ride r = new Ride(d.nameKey, d.number);
                    // The codec stores a missing custom name as "", so an empty string reads back
                    // as null. rename never stores a blank name, so nothing is lost.
                    r.customName = d.customName.isEmpty() ? null : d.customName;
                    r.measured = d.measured;
                    List<Double> v = d.values;
                    // A list shorter than four leaves the whole profile at zero, not just the
                    // missing tail.
                    if (v.size() >= 4) {
                        r.excitement = v.get(0);
                        r.intensity = v.get(1);
                        r.nausea = v.get(2);
                        r.airtime = v.get(3);
                    }
                    r.inversions = d.inversions;
                    List<Long> c = d.counts;
                    // Likewise, fewer than five counts leave every counter at zero.
                    if (c.size() >= 5) {
                        r.riders = c.get(0);
                        r.starsSum = c.get(1);
                        r.starsCount = c.get(2);
                        r.income = c.get(3);
                        r.waitCount = c.get(4);
                    }
                    r.waitSum = d.waitSum;
                    // Copied into the ride's own mutable list, because recordRating adds to and
                    // removes from it.
                    r.comments.addAll(d.comments);
                    return r;
                },
                r -> new Data(r.nameKey, r.number, r.measured,
                        List.of(r.excitement, r.intensity, r.nausea, r.airtime),
                        r.inversions,
                        List.of(r.riders, r.starsSum, r.starsCount, r.income, r.waitCount),
                        r.waitSum,
                        List.copyOf(r.comments), r.customName == null ? "" : r.customName));
    }

    /** Keyed by ride id. */
    private final Map<Integer, Ride> rides = new HashMap<>();
    private long money;
    private long visitors;
    private int customCounter;
    /** Where visitors arrive, and where the park's central board stands. */
    private BlockPos entrance, centralBoard;
    private float centralYaw;
    /** Visitor demand in percent, kept within 0–200. */
    private int visitorPercent = 100;

    /**
     * Persisted shape. Ride ids become string map keys, and absent positions become empty
     * Optionals.
     */
    private record Data(Map<String, Ride> rides, long money, long visitors, int customCounter,
                        Optional<BlockPos> entrance, Optional<BlockPos> centralBoard,
                        float centralYaw, int visitorPercent) {}

    private static final Codec<ParkEconomy> CODEC = RecordCodecBuilder.<Data>create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Ride.CODEC).fieldOf("rides").forGetter(Data::rides),
            Codec.LONG.optionalFieldOf("money", 0L).forGetter(Data::money),
            Codec.LONG.optionalFieldOf("visitors", 0L).forGetter(Data::visitors),
            Codec.INT.optionalFieldOf("custom_counter", 0).forGetter(Data::customCounter),
            BlockPos.CODEC.optionalFieldOf("entrance").forGetter(Data::entrance),
            BlockPos.CODEC.optionalFieldOf("central_board").forGetter(Data::centralBoard),
            Codec.FLOAT.optionalFieldOf("central_yaw", 0f).forGetter(Data::centralYaw),
            Codec.INT.optionalFieldOf("visitor_percent", 100).forGetter(Data::visitorPercent)
    ).apply(i, Data::new)).xmap(d -> {
        ParkEconomy e = new ParkEconomy();
        // Keys are parsed back as decimal ride ids. A non-numeric key throws NumberFormatException
        // and the load fails.
        d.rides.forEach((k, v) -> e.rides.put(Integer.parseInt(k), v));
        e.money = d.money;
        e.visitors = d.visitors;
        e.customCounter = d.customCounter;
        // An absent position loads as null, matching "null until set".
        e.entrance = d.entrance.orElse(null);
        e.centralBoard = d.centralBoard.orElse(null);
        e.centralYaw = d.centralYaw;
        e.visitorPercent = d.visitorPercent;
        return e;
    }, e -> {
        Map<String, Ride> m = new HashMap<>();
        e.rides.forEach((k, v) -> m.put(String.valueOf(k), v));
        return new Data(m, e.money, e.visitors, e.customCounter,
                Optional.ofNullable(e.entrance),
                Optional.ofNullable(e.centralBoard),
                e.centralYaw, e.visitorPercent);
    });

    /**
     * ParkEconomy::new supplies the empty ledger when the level has no saved file.
     */
    public static final SavedDataType<ParkEconomy> TYPE =
            new SavedDataType<>(BradaTix.id("park_economy"), ParkEconomy::new, CODEC, DataFixTypes.SAVED_DATA_SCHEDULED_EVENTS);

    public int visitorPercent() { return visitorPercent; }

    /** Set the demand slider, clamped to 0–200%. */
    public void setVisitorPercent(int percent) {
        // 250 becomes 200, and -5 becomes 0.
        this.visitorPercent = Math.max(0, Math.min(200, percent));
        setDirty();
    }

    /** The level's park ledger, created empty (money 0) when absent. */
    public static ParkEconomy get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The ride's ledger, or a fresh one the first time it is asked about. */
    public Ride ride(int id) {
        // Any lookup of an unknown id creates and persists a ledger, reads included. Ids 0–7 take
        // the preset name with number 0. Every other id takes the custom name with the next
        // counter value, starting at 1 because the counter is incremented before use.
        return rides.computeIfAbsent(id, k -> {
            // Only runs when a ledger is actually created.
            setDirty();
            return k >= 0 && k < PARK_RIDES.length
                    ? new Ride(PARK_RIDES[k], 0)
                    : new Ride("ride.bradatix.custom", ++customCounter);
        });
    }

    // Translation keys of the preset rides, by ride id.
    public static final String[] PARK_RIDES = {
            "coaster.bradatix.family", "coaster.bradatix.looper", "coaster.bradatix.woodie", "coaster.bradatix.dragon",
            "coaster.bradatix.electron", "coaster.bradatix.taurus", "coaster.bradatix.flume", "coaster.bradatix.mouse"
    };

    public Map<Integer, Ride> rides() { return rides; }

    /** The park's own coaster now has a station: create or reset its ledger
     *  under the design's name (number 0) — a custom name is left alone. */
    public void registerParkRide(int id, String nameKey) {
        // An existing ledger keeps its statistics and custom name. Only the name key and number
        // are overwritten, so a former custom entry becomes number 0.
        Ride r = rides.computeIfAbsent(id, k -> new Ride(nameKey, 0));
        r.nameKey = nameKey;
        r.number = 0;
        setDirty();
    }

    /** Name the ride; a blank clears back to the type name. */
    public void rename(int id, String name) {
        // Only outer whitespace is stripped: "  Big One " is stored as "Big One".
        ride(id).customName = name == null || name.isBlank() ? null : name.strip();
        setDirty();
    }

    /** A ride was torn out: forget its statistics. */
    public void removeRide(int id) {
        // Marks dirty only if something was removed.
        if (rides.remove(id) != null) setDirty();
    }

    /** A real lap measured these statistics: they become the ride's
     *  profile and set its price. */
    public void recordLap(int id, RideStats lap) {
        Ride r = ride(id);
        // From now on price() uses the measured excitement instead of the default.
        r.measured = true;
        r.excitement = lap.excitement();
        r.intensity = lap.intensity();
        r.nausea = lap.nausea();
        r.airtime = lap.airtimeSeconds;
        r.inversions = lap.inversions;
        setDirty();
    }

    /** Service log: one boarding happened. The price is booked to the ride's
     *  income and the park's money, the wait to the ride's wait average. */
    public void recordBoarding(int id, int price, double waitSeconds) {
        Ride r = ride(id);
        r.riders++;
        // Income and money are updated together, so they move by the same amount per boarding.
        r.income += price;
        r.waitSum += waitSeconds;
        r.waitCount++;
        money += price;
        setDirty();
    }

    /** Service log: a guest left their rating — see Ride (stars average,
     *  three newest comments kept). */
    public void recordRating(int id, int stars, String comment, String profession) {
        Ride r = ride(id);
        r.starsSum += stars;
        r.starsCount++;
        // Newest goes to the front. The loop drops the oldest until at most COMMENTS remain.
        r.comments.addFirst(new Comment(comment, stars, profession));
        while (r.comments.size() > COMMENTS) r.comments.removeLast();
        setDirty();
    }

    public long money() { return money; }
    public long visitors() { return visitors; }

    /** A guest has arrived: counted, and an admission of 5 booked. */
    public void recordVisitor() {
        visitors++;
        // Admission is a fixed 5 per arriving guest.
        money += ParkRatings.ENTRANCE_FEE;
        setDirty();
    }

    /** Where new guests arrive, and the central board's position and
     *  facing. Null until set. */
    public BlockPos entrance() { return entrance; }
    public BlockPos centralBoard() { return centralBoard; }
    public float centralYaw() { return centralYaw; }

    public void setEntrance(BlockPos entrance) {
        this.entrance = entrance;
        setDirty();
    }

    public void setCentralBoard(BlockPos pos, float yaw) {
        this.centralBoard = pos;
        this.centralYaw = yaw;
        setDirty();
    }

    /** Entrance and central board at once. */
    public void setPark(BlockPos entrance, BlockPos centralBoard, float yaw) {
        this.entrance = entrance;
        this.centralBoard = centralBoard;
        this.centralYaw = yaw;
        setDirty();
    }

    /** The park's grade: the average of its rated rides' stars, 0 while
     *  nothing has been rated. */
    public double averageStars() {
        // This averages the rides' averages, so every rated ride weighs the same. A ride at 5.0
        // from 100 ratings and one at 1.0 from a single rating give 3.0.
        double sum = 0;
        int rated = 0;
        for (Ride r : rides.values()) {
            if (r.starsCount == 0) continue;
            sum += r.stars();
            rated++;
        }
        return rated == 0 ? 0 : sum / rated;
    }
}

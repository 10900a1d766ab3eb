package de.bradatix.park;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.random.RandomGenerator;

/**
 * The pure rating model. Guests have their own thrill taste; a ride's
 * {@link Verdict} comes from its excitement, how well its intensity fits
 * that taste, nausea and wait time. Comments are weighted
 * probabilistically — never a fixed string per sub-value.
 */
public final class ParkRatings {

    private ParkRatings() {}

    /** Comment variants per category. */
    public static final int VARIANTS = 4;

    /** Seconds of waiting guests tolerate. */
    public static final double PATIENCE = 60.0;

    /** Per-person entrance fee in coins. */
    public static final int ENTRANCE_FEE = 5;

    /** Coaster data for one ride. */
    public record Ride(double excitement, double intensity, double nausea,
                       int inversions, double airtime, double waitSeconds,
                       /** km/h — > 80 triggers a "fast" comment at 4+ stars. */
                       double speedKmh,
                       /** Drop in blocks — > 30 triggers a "high" comment
                        *  at 4+ stars. */
                       double drop) {

        public Ride(double excitement, double intensity, double nausea,
                    int inversions, double airtime, double waitSeconds) {
            // With speed and drop at 0, the "fast" and "high" comments never come up.
            this(excitement, intensity, nausea, inversions, airtime, waitSeconds, 0, 0);
        }
    }

    /** A guest's ride tastes, on the 0-10 intensity scale. */
    public record Taste(double intensity, double nauseaTolerance) {}

    /** Outcome of one guest riding one coaster. */
    public record Verdict(int stars, String comment, double happiness, double nausea) {}

    /**
     * Rates one ride for one guest with a fixed seed.
     */
    public static Verdict rate(Ride r, Taste t) {
        // The fixed seed means the same ride and taste always give the same verdict and comment.
        return rate(r, t, new Random(0));
    }

    public static Verdict rate(Ride r, Taste t, RandomGenerator random) {
        // Fit is 1 for a perfect match and 0 once intensity is 5 or more off.
        double fit = 1.0 - Math.min(1.0, Math.abs(r.intensity() - t.intensity()) / 5.0);
        double sick = Math.max(0.0, r.nausea() - t.nauseaTolerance()) / 5.0;
        // The first 60 seconds cost nothing, and the penalty is full at 180 seconds.
        double waited = Math.max(0.0, r.waitSeconds() - PATIENCE) / 120.0;
        // The score tops out at 1.0 with excitement 10 and a perfect fit. Example: excitement 8, a
        // perfect fit and no sickness or wait give 0.89, and 1 + 4 × 0.89 = 4.56 rounds to 5
        // stars.
        double score = 0.55 * (r.excitement() / 10.0) + 0.45 * fit
            - 0.35 * Math.min(1.0, sick) - 0.30 * Math.min(1.0, waited);
        int stars = (int) Math.max(1, Math.min(5, Math.round(1.0 + 4.0 * score)));

        // Comprehensible wording: the comment names what the ride actually
        // showed. Each fitting reason enters the pool with a weight
        // (multiple matches possible); sub-value wording is reserved for
        // 4+ stars.
        Map<String, Double> said = new LinkedHashMap<>();
        if (sick > 0.3) {
            said.put("sick", 1.5 + 2.0 * Math.min(1.0, sick));
        }
        if (r.intensity() > t.intensity() + 3.0) {
            said.put("too_wild", 2.0);
        }
        if (r.intensity() < t.intensity() - 3.5) {
            said.put("too_tame", 2.0);
        }
        if (waited > 0.3) {
            said.put("long_wait", 1.5 + 2.0 * Math.min(1.0, waited));
        }
        if (stars >= 4) {
            if (r.airtime() > 1.5) {
                said.put("airtime", 1.5);
            }
            if (r.inversions() >= 3) {
                said.put("upside_down", 1.5);
            }
            // Speed and height may pull the comment — but only on good
            // rides and only beyond impressive thresholds.
            if (r.speedKmh() > 80) {
                said.put("fast", 1.2);
            }
            if (r.drop() > 30) {
                said.put("high", 1.2);
            }
        }
        // The star-level entry is always added, so the pool is never empty and the "meh" default
        // below is always overwritten.
        said.put(stars >= 5 ? "wow" : stars == 4 ? "good"
            : stars == 3 ? "ok" : "meh", 1.5);
        double total = 0.0;
        for (double w : said.values()) {
            total += w;
        }
        // Weighted pick in insertion order. With sick at 3.5 and ok at 1.5, a draw of 4 passes
        // sick and lands on ok.
        double pick = random.nextDouble() * total;
        String comment = "meh";
        for (var e : said.entrySet()) {
            comment = e.getKey();
            pick -= e.getValue();
            if (pick <= 0) {
                break;
            }
        }
        // Keys are "category.variant" — one entry per category × 4
        // randomized variants.
        comment = comment + "." + (1 + random.nextInt(VARIANTS));
        // 1 star gives -12 happiness, 3 stars give 0 and 5 stars give +12.
        double happiness = (stars - 3) * 6.0;
        double nausea = r.nausea() * 4.0 - t.nauseaTolerance() * 1.5;
        return new Verdict(stars, comment, happiness, Math.max(0.0, nausea));
    }

    /** Coins a guest pays for one ride (1-8). */
    public static int price(double excitement) {
        // Excitement 5 gives round(4.5) = 5 coins. The cap of 8 is reached from about 9.3.
        return (int) Math.max(1, Math.min(8, Math.round(1.0 + excitement * 0.7)));
    }

    /**
     * The park rating (0-1000). Guest happiness dominates, the average
     * ride rating counts too, and every coaster adds to the park's appeal
     * even before it has comments (capped, so spamming trivial rides still
     * won't do it).
     */
    public static int parkRating(double avgHappiness, double avgStars, int rides) {
        // Without ratings the stars count as 2.5, and rides add at most 200. Happiness 70, no
        // stars and 3 rides give 280 + 200 + 60 = 540.
        double r = avgHappiness * 4.0
            + (avgStars <= 0 ? 2.5 : avgStars) * 80.0
            + Math.min(10, rides) * 20.0;
        return (int) Math.max(0, Math.min(1000, Math.round(r)));
    }

    /**
     * Visitor count for the park rating: a base from the number of rides
     * (more rides → more appeal) scaled with how good the park rates.
     */
    public static int visitorTarget(int rides, int parkRating) {
        if (rides <= 0) {
            return 0;
        }
        // The base caps at 200 from 11 rides on. The factor runs from 0.5 at rating 0 to 1.0 at
        // 1000, so 3 rides at rating 500 give 78 × 0.75 = 58.5, rounded to 59.
        double base = Math.min(200, 30 + rides * 16);
        return (int) Math.round(base * (0.5 + parkRating / 2000.0));
    }

    /** Star string for averages: two full of five → "★★☆☆☆". */
    public static String stars(double avg) {
        int full = (int) Math.max(0, Math.min(5, Math.round(avg)));
        return "★".repeat(full) + "☆".repeat(5 - full);
    }

    /** {@code m:ss} for a wait time in seconds. */
    public static String minutes(double seconds) {
        // Negative input shows 0:00, and 125.4 seconds gives "2:05".
        long s = Math.max(0, Math.round(seconds));
        return (s / 60) + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /**
     * One page of a ranking list. When it is longer than {@code perPage},
     * the board pages through it — each page shown for {@code ticksPerPage}
     * game ticks — so a big park's full ranking is readable on a single
     * sign board instead of being cut off after the first rows.
     */
    public record Page<T>(List<T> items, int number, int count, int firstRank) {}

    /** The slice of {@code all} for the current page (see {@link Page}). */
    public static <T> Page<T> page(List<T> all, int perPage, long tick, int ticksPerPage) {
        // Ceiling division with at least one page. 20 items at 8 per page give 3 pages, the third
        // holding items 16-19 with firstRank 16.
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        int index = (int) ((tick / Math.max(1, ticksPerPage)) % pages);
        int from = index * perPage;
        return new Page<>(all.subList(Math.min(from, all.size()),
            Math.min(from + perPage, all.size())), index + 1, pages, from);
    }
}

/*
 * Defines the palette's track elements, each with a string key and a category, and builds track
 * for them. For each element it gives the adjustable parameters, either slider ranges or on/off
 * toggles, each with a default. The build method turns a start pose plus user values into a Build:
 * slot poses, a band tension and one segment type per pose. Values are first sanitized against
 * params(), so p[i] always follows the order of that element's parameter list. The result then
 * comes from an Elements generator, from MovingElements.preview for moving pieces, or from poses
 * built by hand for REVERSE and the lift hill.
 */
package de.bradatix.element;

import de.bradatix.math.Pose;
import de.bradatix.math.Vec;
import de.bradatix.track.MovingElements;
import de.bradatix.track.SegmentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein <b>UI-Element</b>: die Bausteine der Palette, jeder mit Schlüssel, Kategorie, Parametern
 * (min/max/Schritt) und seinem <b>Geometrie-Generator</b>.
 */
public enum ElementKind {

    // BASICS
    STRAIGHT("straight", Category.BASICS),
    CURVE_LEFT("curve_left", Category.BASICS),
    CURVE_RIGHT("curve_right", Category.BASICS),
    SLOPE_UP("slope_up", Category.BASICS),
    SLOPE_DOWN("slope_down", Category.BASICS),

    // SECTIONS (aktive Sektionen)
    STATION("station", Category.SECTIONS),
    LIFT_HILL("lift_hill", Category.SECTIONS),
    LAUNCH("launch", Category.SECTIONS),
    LAUNCH_BACK("launch_back", Category.SECTIONS),
    BRAKE("brake", Category.SECTIONS),
    SPLASH("splash", Category.SECTIONS),

    // HÜGEL
    CAMEL_HILL("camel_hill", Category.HILLS),
    AIRTIME_HILL("airtime_hill", Category.HILLS),
    TOP_HAT("top_hat", Category.HILLS),

    // HELIX & SPIRALE
    HELIX_LEFT("helix_left", Category.HELIX),
    HELIX_RIGHT("helix_right", Category.HELIX),
    OVERBANK("overbank", Category.HELIX),

    // INVERTIERT
    LOOP("loop", Category.INVERSIONS),
    CORKSCREW("corkscrew", Category.INVERSIONS),
    HEARTLINE_ROLL("heartline_roll", Category.INVERSIONS),
    ZERO_G_ROLL("zero_g_roll", Category.INVERSIONS),
    IMMELMANN("immelmann", Category.INVERSIONS),
    ZERO_G_STALL("zero_g_stall", Category.INVERSIONS),

    // SPEZIAL
    REVERSE("reverse", Category.SPECIAL),
    SPIKE("spike", Category.SPECIAL),
    TRANSFER("transfer", Category.SPECIAL), // beweglich
    TURNTABLE("turntable", Category.SPECIAL), // beweglich

    // MOUSE / BEWEGLICH
    HAIRPIN("hairpin", Category.MOUSE), // Spitzkehre
    ELEVATOR("elevator", Category.MOUSE), // beweglich: Aufzug mit Absturz
    TILT("tilt", Category.MOUSE), // beweglich: Kippstück
    TILT_SIDE("tilt_side", Category.MOUSE), // beweglich: seitlich kippendes Stück
    DROP_TRACK("drop_track", Category.MOUSE), // beweglich: Fallstück
    SEESAW("seesaw", Category.MOUSE), // Wippe
    SPIN_FREE("spin_free", Category.MOUSE), // Selbstdrehung frei
    SPIN_LOCK("spin_lock", Category.MOUSE); // Selbstdrehung blockiert

    public enum Category {BASICS, SECTIONS, HILLS, HELIX, INVERSIONS, SPECIAL, MOUSE}

    /** Bewegliche Elemente (Transfer, Drehscheibe, Aufzug, Kipp- und Fallstücke). */
    public boolean movable() {
        // Only these six constants return true; SEESAW, SPIN_FREE and SPIN_LOCK share the MOUSE
        // category but return false, so category alone does not decide movability.
        return this == TRANSFER || this == TURNTABLE || this == ELEVATOR
                || this == TILT || this == TILT_SIDE || this == DROP_TRACK;
    }

    /**
     * The string matched by byKey and passed to MovingElements.preview for the moving kinds.
     */
    public final String key;
    public final Category category;

    ElementKind(String key, Category category) {
        this.key = key;
        this.category = category;
    }

    /** Element zum Schlüssel (null, wenn der Schlüssel unbekannt ist). */
    public static ElementKind byKey(String key) {
        // Linear scan over all constants; an unknown key, or a null key (equals(null) is false),
        // falls through to null.
        for (ElementKind k : values()) {
            if (k.key.equals(key)) return k;
        }
        return null;
    }

    /** Fertig gebautes Element: Slot-Frames + Band-Tension + Segmenttypen je Slot. */
    public record Build(List<Pose> poses, double tension, List<SegmentType> types) {
        /**
         * Stamps the same segment type once per pose, so types always has exactly as many entries
         * as poses.
         */
        static Build of(Elements.Result r, SegmentType type) {
            List<SegmentType> t = new ArrayList<>();
            for (int i = 0; i < r.poses().size(); i++) t.add(type);
            return new Build(r.poses(), r.tension(), t);
        }
    }

    /**
     * Ein Parameter des Elements: Schieberegler min-max in Schritten oder
     * ein An-Aus-Schalter (dann ist max = 1).
     */
    public record Param(String key, double min, double max, double def, double step, boolean toggle) {
        static Param of(String key, double min, double max, double def, double step) {
            return new Param(key, min, max, def, step, false);
        }

        static Param toggle(String key, boolean def) {
            // A toggle is a 0..1 range with step 1, so clamp rounds any input to 0 or 1; build
            // reads it with "> 0.5".
            return new Param(key, 0, 1, def ? 1 : 0, 1, true);
        }

        /** Wert auf das Raster + den Bereich gezwungen ({@code NaN} landet auf dem Default). */
        public double clamp(double v) {
            // NaN would survive Math.max/min, so it is mapped to the default first.
            if (Double.isNaN(v)) return def;
            v = Math.max(min, Math.min(max, v));
            // Snaps to the nearest step counted from min, then clamps again because rounding can
            // overshoot max when the range is not a multiple of step. Example with turns (min 0.5,
            // step 0.25): 1.3 gives (0.8/0.25)=3.2, rounds to 3, result 1.25. With min 0, max 10,
            // step 4, v=10 rounds to 12 and is cut back to 10.
            return Math.max(min, Math.min(max, min + Math.round((v - min) / step) * step));
        }
    }

    /** Die regelbaren Parameter des Elements (jeder mit Default). */
    public List<Param> params() {
        // Shared toggle with default true; OVERBANK declares its own "right" toggle defaulting to
        // false instead.
        Param right = Param.toggle("right", true);
        // The list order is the index contract: build reads p[0], p[1], … in exactly this order,
        // so reordering entries here changes which value each generator receives.
        return switch (this) {
            case STRAIGHT -> List.of(Param.of("length", 2, 60, 8, 1));
            case CURVE_LEFT, CURVE_RIGHT -> List.of(Param.of("radius", 5, 40, 12, 1),
                    Param.of("angle", 15, 180, 90, 15), Param.of("bank", 0, 80, 45, 5),
                    Param.of("rise", -12, 12, 0, 1));
            case SLOPE_UP -> List.of(Param.of("length", 4, 60, 20, 1), Param.of("height", 1, 40, 5, 1),
                    Param.toggle("chain", false));
            case SLOPE_DOWN -> List.of(Param.of("length", 4, 60, 20, 1), Param.of("height", 1, 40, 5, 1));
            case STATION -> List.of(Param.of("length", 8, 40, 16, 1));
            case LIFT_HILL -> List.of(Param.of("height", 8, 60, 22, 1));
            case LAUNCH, LAUNCH_BACK -> List.of(Param.of("length", 6, 80, 20, 2));
            case BRAKE -> List.of(Param.of("length", 4, 40, 12, 1));
            case SPLASH -> List.of(Param.of("length", 8, 30, 14, 1));
            case CAMEL_HILL -> List.of(Param.of("length", 12, 80, 28, 2),
                    Param.of("height", 2, 30, 8, 1));
            case AIRTIME_HILL -> List.of(Param.of("length", 20, 120, 52, 2),
                    Param.of("height", 4, 50, 14, 1));
            // build divides this by 3.6 before calling topHat, so the default 99 becomes 27.5.
            case TOP_HAT -> List.of(Param.of("speed", 50, 150, 99, 1));
            case HELIX_LEFT, HELIX_RIGHT -> List.of(Param.of("radius", 5, 30, 10, 1),
                    Param.of("turns", 0.5, 4, 1, 0.25), Param.of("drop", -20, 20, 6, 1),
                    Param.of("bank", 0, 80, 50, 5));
            case OVERBANK -> List.of(Param.of("radius", 8, 30, 16, 1), Param.of("bank", 60, 130, 110, 5),
                    Param.of("rise", 0, 20, 6, 1), Param.toggle("right", false));
            case LOOP -> List.of(Param.of("height", 8, 40, 15, 1));
            case CORKSCREW -> List.of(Param.of("length", 20, 80, 40, 2));
            case HEARTLINE_ROLL -> List.of(Param.of("length", 12, 60, 26, 2), right);
            case ZERO_G_ROLL -> List.of(Param.of("length", 20, 60, 34, 2), Param.of("height", 4, 20, 9, 1),
                    right);
            case IMMELMANN -> List.of(Param.of("radius", 6, 20, 9, 1), right);
            case ZERO_G_STALL -> List.of(Param.of("length", 40, 120, 80, 4), Param.of("height", 6, 24, 12, 1),
                    right);
            case REVERSE -> List.of();
            case SPIKE -> List.of(Param.of("height", 10, 60, 30, 1), Param.of("radius", 8, 24, 14, 1));
            case TRANSFER -> List.of(Param.toggle("side_right", true), Param.toggle("exit_back", false));
            // Empty lists give an empty sanitized array; build uses fixed sizes for these kinds.
            case TURNTABLE, SPIN_FREE, SPIN_LOCK -> List.of();
            case HAIRPIN -> List.of(Param.of("radius", 3, 6, 3, 0.5), Param.of("fall", 0, 3, 0, 0.5), right);
            case ELEVATOR -> List.of(Param.of("height", 8, 50, 22, 1), Param.of("tilt", 15, 60, 40, 5),
                    Param.of("length", 4, 12, 5, 1), Param.of("fall", 4, 50, 20, 1));
            case TILT -> List.of(Param.of("height", 3, 15, 5, 1), Param.of("tilt", 20, 50, 35, 5));
            case TILT_SIDE -> List.of(Param.of("bank", 20, 50, 35, 5), Param.of("angle", 45, 180, 90, 15),
                    right);
            case DROP_TRACK -> List.of(Param.of("fall", 1, 8, 3, 0.5));
            case SEESAW -> List.of(Param.of("length", 6, 12, 8, 1));
        };
    }

    /**
     * Defaults in params() order, ready to be passed as the values array.
     */
    public double[] defaults() {
        return params().stream().mapToDouble(Param::def).toArray();
    }

    /** Werte auf Raster + Bereich gezwungen (fehlende Werte landen auf dem Default). */
    public double[] sanitize(double[] values) {
        // A fresh list is built on every call; its size decides the output length regardless of
        // how long values is.
        List<Param> ps = params();
        double[] out = new double[ps.size()];
        for (int i = 0; i < out.length; i++) {
            // Missing entries (null array or too short) take the default, extra entries are
            // dropped, and every value is clamped. Example for STRAIGHT: {100} gives {60}, null
            // gives {8}.
            out[i] = ps.get(i).clamp(values != null && i < values.length ? values[i] : ps.get(i).def());
        }
        return out;
    }

    /** Baut das Element mit den Standardwerten ab {@code start}. */
    public Build build(Pose start) {
        return build(start, defaults());
    }

    /** Generator mit den Parametern des Nutzers (sanitisiert, fehlende = Defaults). */
    public Build build(Pose start, double[] values) {
        // Sanitizing first guarantees every p[i] index used below exists and lies in its range.
        double[] p = sanitize(values);
        // Horizontal heading, used only by the hand-built LIFT_HILL and REVERSE poses.
        Vec f = flat(start.dir());
        Vec o = start.pos();
        return switch (this) {
            case STRAIGHT -> Build.of(Elements.straight(start, p[0]), SegmentType.NORMAL);
            // Angle in degrees becomes a turn fraction (90 gives 0.25), and rise is negated into
            // the helix's drop argument, so a positive rise means negative drop.
            case CURVE_LEFT -> Build.of(
                    Elements.helix(start, p[0], p[1] / 360, -p[3], false, p[2]), SegmentType.NORMAL);
            case CURVE_RIGHT -> Build.of(
                    Elements.helix(start, p[0], p[1] / 360, -p[3], true, p[2]), SegmentType.NORMAL);
            case SLOPE_UP -> Build.of(
                    Elements.slope(start, p[0], Math.min(p[1], p[0] * 1.5)),
                    p[2] > 0.5 ? SegmentType.CHAIN_LIFT : SegmentType.NORMAL);
            case SLOPE_DOWN -> Build.of(
                    Elements.slope(start, p[0], -Math.min(p[1], p[0] * 1.5)), SegmentType.NORMAL);
            case STATION -> Build.of(Elements.straight(start, p[0]), SegmentType.STATION);
            case LIFT_HILL -> liftHill(start, f, o, p[0]);
            case LAUNCH -> Build.of(Elements.straight(start, p[0]), SegmentType.LSM_LAUNCH);
            case LAUNCH_BACK -> Build.of(Elements.straight(start, p[0]), SegmentType.LSM_LAUNCH);
            case BRAKE -> Build.of(Elements.straight(start, p[0]), SegmentType.BRAKE);
            case SPLASH -> Build.of(Elements.straight(start, p[0]), SegmentType.BRAKE);
            case CAMEL_HILL, AIRTIME_HILL -> Build.of(
                    Elements.airtimeHill(start, p[0], Math.min(p[1], p[0] * 0.6)), SegmentType.NORMAL);
            case TOP_HAT -> Build.of(Elements.topHat(start, p[0] / 3.6), SegmentType.NORMAL);
            case HELIX_LEFT -> Build.of(
                    Elements.helix(start, p[0], p[1], p[2], false, p[3]), SegmentType.NORMAL);
            case HELIX_RIGHT -> Build.of(
                    Elements.helix(start, p[0], p[1], p[2], true, p[3]), SegmentType.NORMAL);
            case OVERBANK -> Build.of(
                    Elements.overbank(start, p[0], p[1], p[2], p[3] > 0.5), SegmentType.NORMAL);
            case LOOP -> Build.of(
                    Elements.teardropLoop(start, p[0] * 2 / 3.0, p[0] / 3.0, 3), SegmentType.NORMAL);
            case CORKSCREW -> Build.of(Elements.heartlineCorkscrew(start, p[0], 1.2), SegmentType.NORMAL);
            case HEARTLINE_ROLL -> Build.of(
                    Elements.heartlineRoll(start, p[0], p[1] > 0.5), SegmentType.NORMAL);
            case ZERO_G_ROLL -> Build.of(
                    Elements.zeroGRoll(start, p[0], p[1], p[2] > 0.5), SegmentType.NORMAL);
            case IMMELMANN -> Build.of(
                    Elements.immelmann(start, p[0], p[1] > 0.5), SegmentType.NORMAL);
            case ZERO_G_STALL -> Build.of(
                    Elements.zeroGStall(start, p[0], p[1], p[2] > 0.5), SegmentType.NORMAL);
            // Two fixed poses 12 and 24 units ahead along the flat heading, 3 and 9 units up,
            // pointing forward with an upward component, both REVERSER with tension 1; start's own
            // direction and roll are not used.
            case REVERSE -> new Build(List.of(
                    new Pose(o.add(f.mul(12)).add(Vec.UP.mul(3)), f.add(Vec.UP.mul(0.45)), Vec.UP),
                    new Pose(o.add(f.mul(24)).add(Vec.UP.mul(9)), f.add(Vec.UP.mul(0.55)), Vec.UP)),
                    1, List.of(SegmentType.REVERSER, SegmentType.REVERSER));
            case SPIKE -> Build.of(Elements.spike(start, p[0], p[1]), SegmentType.NORMAL);
            // Fixed length 14; the two transfer toggles do not affect this geometry.
            case TRANSFER -> Build.of(Elements.straight(start, 14), SegmentType.STATION);
            case TURNTABLE -> Build.of(Elements.straight(start, 10), SegmentType.STATION);
            case HAIRPIN -> Build.of(
                    Elements.helix(start, p[0], 0.5, p[1], p[2] > 0.5, 0), SegmentType.NORMAL);

            case ELEVATOR, TILT, TILT_SIDE, DROP_TRACK -> {
                // The sanitized values go to the preview by key; every returned pose is marked
                // NORMAL with tension 1.
                List<Pose> poses = MovingElements.preview(key, start, p);
                List<SegmentType> types = new ArrayList<>();
                for (int i = 0; i < poses.size(); i++) types.add(SegmentType.NORMAL);
                yield new Build(poses, 1, types);
            }
            case SEESAW -> Build.of(Elements.straight(start, p[0]), SegmentType.BRAKE);
            // Fixed 2-unit straight; these kinds have no parameters.
            case SPIN_FREE, SPIN_LOCK -> Build.of(Elements.straight(start, 2), SegmentType.NORMAL);
        };
    }

    /** Lifthügel: drei Ketten-Slots bis zur Kuppe, danach Abfahrt und Auslauf. */
    private static Build liftHill(Pose start, Vec f, Vec o, double h) {
        Vec up = Vec.UP;
        // The climb heading is equal parts forward and up, i.e. 45 degrees when f is a unit
        // vector.
        Vec climb = f.add(up).normalize();
        double run = h - 4;
        double cx = 10 + run;
        // The descent heading goes 0.75 forward for each unit down.
        Vec down = f.mul(0.75).sub(up).normalize();
        List<Pose> poses = List.of(
                Pose.level(o.add(f.mul(6)).add(up.mul(2)), climb, 0),
                Pose.level(o.add(f.mul(6 + run)).add(up.mul(h - 2)), climb, 0),
                Pose.level(o.add(f.mul(cx)).add(up.mul(h)), f, 0),
                Pose.level(o.add(f.mul(cx + h * 0.45)).add(up.mul(h * 0.5)), down, 0),
                Pose.level(o.add(f.mul(cx + h * 0.45 + h * 1.1)), f, 0),
                Pose.level(o.add(f.mul(cx + h * 0.45 + h * 1.1 + 6)), f, 0));
        // Six entries, one per pose: the three climbing slots up to the crest are chain, the
        // descent and run-out are normal.
        List<SegmentType> types = List.of(SegmentType.CHAIN_LIFT, SegmentType.CHAIN_LIFT,
                SegmentType.CHAIN_LIFT, SegmentType.NORMAL, SegmentType.NORMAL, SegmentType.NORMAL);
        return new Build(poses, 1, types);
    }

    /** Horizontale Richtung; fällt bei senkrechter Richtung auf +Z zurück. */
    private static Vec flat(Vec dir) {
        // Drops the vertical part and normalizes; the +Z fallback triggers only when normalize
        // returns the Vec.ZERO instance itself, since == compares identity.
        Vec h = new Vec(dir.x(), 0, dir.z()).normalize();
        return h == Vec.ZERO ? new Vec(0, 0, 1) : h;
    }

}

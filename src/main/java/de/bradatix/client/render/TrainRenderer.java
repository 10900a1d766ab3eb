/*
 * Builds the client-side mesh for a coaster train by turning each car's interpolated track frames
 * into textured boxes added to a shared Mesh. build reads the car type, style and options, stores
 * the options and a monorail flag in static fields, then for each car creates a body frame and a
 * rail frame and sends them to one helper per car type (platform cars take their own path). Those
 * helpers draw chassis, shell, seats, restraints and style-specific nose, tail and trim pieces
 * through the Car record's frame-relative box calls. The static fields are only valid after build
 * has set them, so each helper depends on being called from inside build.
 */
package de.bradatix.client.render;

import de.bradatix.math.Frame;
import de.bradatix.math.Vec;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CarOptions;
import de.bradatix.train.CarStyle;
import de.bradatix.train.CarType;
import de.bradatix.train.CoasterTrainEntity;
import de.bradatix.train.PlatformCargo;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.LightCoordsUtil;

/** Meshes every car of a train. Local frame: +z = the car's nose. */
public final class TrainRenderer {
    /**
     * Default tint used by the short Car.box overload and by a few direct Mesh.box calls when a
     * part should carry no extra tint.
     */
    private static final int W = 0xFFFFFFFF;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private TrainRenderer() {}

    /** Per-car frame: box offsets are given along right/up/tangent from pos. The body frame
     *  carries the car body, the rail frame carries the parts that stay on the track. */
    private record Car(Vec pos, Vec right, Vec up, Vec tangent, int light, Mesh m) {
        /**
         * Turns a local offset into a world position as pos + right*x + up*y + tangent*z, then
         * draws an oriented box on the car's axes with the car's sampled light. For example, (0,
         * 0.33, 0) lands 0.33 along up from pos, with no sideways or forward shift.
         */
        void box(double x, double y, double z, double hr, double hu, double hf, TextureAtlasSprite s, int tint) {
            m.box(pos.add(right.mul(x)).add(up.mul(y)).add(tangent.mul(z)),
                    right, up, tangent, hr, hu, hf, s, tint, light);
        }
        /**
         * Same as the full overload but with the default tint W, for parts whose sprite colour
         * should stay unchanged.
         */
        void box(double x, double y, double z, double hr, double hu, double hf, TextureAtlasSprite s) {
            box(x, y, z, hr, hu, hf, s, W);
        }
    }

    /**
     * Entry point for one train per frame; pt is the partial tick passed to every frame and fold
     * query, so the cars move smoothly between game ticks.
     */
    public static void build(ClientLevel level, CoasterTrainEntity train, float pt, Mesh m) {
        TrackGraph graph = TrackAccess.CLIENT_GRAPH;
        // A train without track has no frames to sample, so nothing is meshed; the graph lookup
        // above it has no side effects on the mesh.
        if (!train.hasTrack()) return;
        CarType type = train.carType();
        CarStyle style = train.style();
        int cars = train.cars();
        // Stored in a static field so that seats, halfWidth, seatSprite and accent can read it
        // without taking it as a parameter; it must be set before any car helper runs.
        opts = train.options();
        TrackSegment under = graph.segment(train.frameSegment());
        // Monorail look is chosen once from the segment under the train's frame reference and then
        // applies to every car's chassis, even if later cars sit on a different segment.
        mono = under != null && under.look() != null && under.look().mono();
        for (int i = 0; i < cars; i++) {
            Frame railFrame = train.frameOfCar(graph, i, pt);
            Frame f = train.bodyFrame(graph, i, pt);
            // Light is sampled once per car at a point above the body origin: for types that hang
            // below, at seatOffset + 0.6 along up, otherwise at 0.8, so the sample lies inside the
            // occupied space rather than the rail. Both frames reuse this value.
            int light = TrackRenderer.light(level, f.pos().add(f.up().mul(type.hangsBelow() ? type.seatOffset + 0.6 : 0.8)));
            Car body = new Car(f.pos(), f.right(), f.up(), f.tangent(), light, m);
            Car rail = new Car(railFrame.pos(), railFrame.right(), railFrame.up(), railFrame.tangent(), light, m);
            boolean front = i == 0;
            boolean back = i == cars - 1;
            // Only the lead car of a rescued train carries the blinking beacon.
            if (front && train.rescued()) warningLight(level, body, rail, type);
            if (front && opts.headlight()) headlight(body, type);
            // Platform cars replace the whole type-specific body, so the continue skips the
            // switch; the beacon and headlight above are still drawn on a front platform car.
            if (train.hasPlatform(i)) {
                platform(body, rail, type, train.color(), front);
                continue;
            }
            switch (type) {
                case SITDOWN -> {
                    // Log style on a sitdown train becomes a boat hull; any other style uses the
                    // regular sitdown shell without the turntable.
                    if (style == CarStyle.LOG) logBoat(body, train.color(), front, back);
                    else sitdown(body, rail, style, train.color(), front, back, false);
                }
                case SPINNING -> sitdown(body, rail, style, train.color(), front, back, true);
                case INVERTED -> hanging(body, rail, style, train.color(), front, back, false, 0f);
                case FLYING -> hanging(body, rail, style, train.color(), front, back, true, train.flyFold(pt));
                case SUSPENDED -> suspended(body, rail, style, train.color(), front, back);
                case WING -> wing(body, style, train.color(), front, back);
            }
        }
    }

    /**
     * Draws a post and a lamp on the lead car at full light so the beacon stays visible in the
     * dark. Hanging types mount it on the rail frame at 0.3 up, others on the body frame at 1.05
     * up.
     */
    private static void warningLight(ClientLevel level, Car body, Car rail, CarType type) {
        // getGameTime counts ticks, so integer division by 5 and mod 2 gives lit for ticks 0 to 4,
        // unlit for 5 to 9, and so on: a toggle every five ticks.
        boolean lit = (level.getGameTime() / 5) % 2 == 0;
        // Packs block and sky light both at the maximum level of 15, which overrides the sampled
        // car light.
        int bright = LightCoordsUtil.pack(15, 15);
        Car beacon = type.hangsBelow()
                ? new Car(rail.pos, rail.right, rail.up, rail.tangent, bright, rail.m)
                : new Car(body.pos, body.right, body.up, body.tangent, bright, body.m);
        double by = type.hangsBelow() ? 0.3 : 1.05;
        beacon.box(0, by + 0.08, 0.6, 0.05, 0.12, 0.05, Sprites.get("black_concrete"));
        TextureAtlasSprite lamp = Sprites.get(lit ? "redstone_block" : "red_concrete");
        // The lit and unlit states change both the sprite and the tint, so the blink shows even
        // where one of them alone would look alike.
        beacon.box(0, by + 0.34, 0.6, 0.17, 0.15, 0.17, lamp, lit ? 0xFFFF4040 : 0xFF802020);
    }

    /**
     * Options of the train currently being built, shared by every helper below and overwritten on
     * each build call.
     */
    private static CarOptions opts = CarOptions.DEFAULT;
    /**
     * Set in build from the segment under the train and read only by chassis.
     */
    private static boolean mono;

    /** Undercarriage on the rail frame. Monorail track gets a narrow beam with side plates
     *  and wheels instead of the plain block. */
    private static void chassis(Car rail, double y, double hu, double hf, boolean below) {
        // On regular track the undercarriage is one slab with a half-width of 0.5 at the height
        // and length the caller passes.
        if (!mono) {
            rail.box(0, y, 0, 0.5, hu, hf, Sprites.chassis(), 0xFF707070);
            return;
        }
        // The sign flips every vertical offset, so on hanging cars the beam sits below the rail
        // origin and plates and wheels mirror above it, in place of the layout used for cars above
        // the rail.
        double s = below ? -1.0 : 1.0;
        rail.box(0, s * 0.15, 0, 0.36, 0.06, hf, Sprites.chassis(), 0xFF707070);
        for (double side : new double[] {-1, 1}) {
            rail.box(side * 0.31, s * -0.06, 0, 0.05, 0.2, hf * 0.85, Sprites.chassis(), 0xFF606060);
            // Two wheels per side, placed at 55 percent of the chassis half-length forward and
            // back; with hf = 0.80 that is z = ±0.44.
            for (double z : new double[] {-hf * 0.55, hf * 0.55}) {
                rail.box(side * 0.245, s * -0.2, z, 0.025, 0.07, 0.12, Sprites.chassis(), 0xFF303030);
            }
        }
    }

    private static void headlight(Car body, CarType type) {
        int bright = LightCoordsUtil.pack(15, 15);
        // Copies the body frame with full light so the lamps look lit whatever the surroundings.
        Car lamp = new Car(body.pos, body.right, body.up, body.tangent, bright, body.m);
        // Hanging cars put the lamps near the seat row at seatOffset + 0.5; other cars put them at
        // a fixed 0.45.
        double y = type.hangsBelow() ? type.seatOffset + 0.5 : 0.45;
        for (double x : new double[] {-0.35, 0.35}) {
            // A glowing lens at z 0.98 sits slightly in front of an iron rim at 0.95, so the lens
            // face shows over the housing.
            lamp.box(x, y, 0.98, 0.09, 0.07, 0.03, Sprites.get("glowstone"), 0xFFFFF6C0);
            lamp.box(x, y, 0.95, 0.11, 0.09, 0.02, Sprites.get("iron_block"));
        }
    }

    /**
     * The four-wide option widens the shell from 0.62 to 0.95, and sitdown, log boat and the
     * hanging keel all scale from this value.
     */
    private static double halfWidth() { return opts.fourWide() ? 0.95 : 0.62; }

    private static TextureAtlasSprite seatSprite() {
        // A negative seat colour means no override and falls back to the default seat sprite; zero
        // or more picks that concrete colour.
        return opts.seatColor() >= 0 ? Sprites.concrete(opts.seatColor()) : Sprites.seat();
    }

    /** Rows of seats facing forward, or backward for reversed rows. */
    private static void seats(Car c, CarType type, double surfaceY, TextureAtlasSprite arm) {
        // Rows and seats per row come from the options for the given type, so each caller passes
        // the type whose layout it wants rather than the train's own type.
        for (int r = 0; r < opts.rows(type); r++) {
            for (int k = 0; k < opts.perRow(type); k++) {
                // dir mirrors every z offset: a backward row puts the seat pad at -0.05 and the
                // back at +0.45 from the row centre instead of the other way round.
                double dir = opts.facesBackward(type, r) ? -1.0 : 1.0;
                double x = opts.lateral(type, k), z = opts.seatZ(type, r);
                double hw = opts.fourWide() ? 0.18 : 0.2;
                // Only seat model 0 has geometry; for any other model value no seat boxes are
                // drawn, but the restraint boxes below still are.
                switch (opts.seatModel()) {
                    case 0 -> { // classic thin seat + low back
                        c.box(x, surfaceY - 0.03, z + 0.05 * dir, hw, 0.05, 0.22, seatSprite());
                        // Back-to-back rows pull the backrest in from 0.45 to 0.26 behind the row
                        // centre, so two facing-away rows can share less length.
                        c.box(x, surfaceY + 0.27, z - (opts.backToBack() ? 0.26 : 0.45) * dir, hw, 0.30, 0.06, seatSprite());
                    }
                }
                // restraint presets
                if (opts.shoulder()) {
                    c.box(x, surfaceY + 0.72, z - 0.30 * dir, hw - 0.03, 0.05, 0.16, arm);
                    c.box(x, surfaceY + 0.45, z - 0.12 * dir, hw - 0.05, 0.25, 0.04, arm);
                } else {
                    c.box(x, surfaceY + 0.30, z + 0.22 * dir, hw - 0.04, 0.03, 0.04, arm);
                }
            }
        }
    }

    /**
     * Picks the main shell sprite: fixed block sprites for the named styles, and concrete of the
     * train colour for any other style.
     */
    private static TextureAtlasSprite body(CarStyle style, int color) {
        return switch (style) {
            case MINE -> Sprites.get("spruce_planks");
            case BARREL -> Sprites.get("barrel_side");
            case ROCKET -> Sprites.get("light_gray_concrete");
            case TESLA -> Sprites.get("white_concrete");
            default -> Sprites.concrete(color);
        };
    }

    private static TextureAtlasSprite accent(CarStyle style, int color) {
        // An accent colour of zero or more overrides every style; a negative value leaves the
        // choice to the style.
        if (opts.accent() >= 0) return Sprites.concrete(opts.accent());
        return switch (style) {
            case MINE, BARREL -> Sprites.get("iron_block");
            case ROCKET -> Sprites.concrete(color);
            case TESLA -> Sprites.concrete(color);
            case DRAGON -> Sprites.get("yellow_concrete");
            default -> Sprites.nose();
        };
    }

    /** Sitdown + spinning share this; spinners get a turntable plate under the body. */
    private static void sitdown(Car c, Car rail, CarStyle style, int color, boolean front, boolean back, boolean spin) {
        // The chassis is drawn with below = false, so a monorail beam sits above the rail origin.
        chassis(rail, 0.14, 0.07, 0.80, false);
        if (spin) {
            // Spinners get a square turntable plate, then a second one just above it on axes
            // turned 45 degrees about up: normalize(right + tangent) and normalize(tangent -
            // right).
            rail.box(0, 0.24, 0, 0.72, 0.04, 0.72, Sprites.get("gray_concrete"));
            Vec t1 = rail.right.add(rail.tangent).normalize(), t2 = rail.tangent.sub(rail.right).normalize();
            rail.m.box(rail.pos.add(rail.up.mul(0.25)), t1, rail.up, t2, 0.72, 0.04, 0.72, Sprites.get("gray_concrete"), W, rail.light);
        }
        TextureAtlasSprite bodySprite = body(style, color);
        double hw = halfWidth();
        // Two-row cars lengthen the shell from 0.90 to 1.06 half-length.
        double hl = opts.twoRows() ? 1.06 : 0.90;
        c.box(0, 0.33, 0, hw, 0.09, hl, bodySprite);
        // Each side wall is 0.06 thick and centred 0.06 in from hw, so its outer face lands at ±hw
        // if the sizes are half-extents; the end walls shrink by 0.12 to fit between them.
        c.box(hw - 0.06, 0.62, 0, 0.06, 0.26, hl, bodySprite);
        c.box(-hw + 0.06, 0.62, 0, 0.06, 0.26, hl, bodySprite);
        c.box(0, 0.62, -hl + 0.06, hw - 0.12, 0.26, 0.06, bodySprite);
        // The lead car of a non-spinning train leaves the front wall open for the nose; spinners
        // always close it because most spinning styles get no nose.
        if (!front || spin) c.box(0, 0.62, hl - 0.06, hw - 0.12, 0.26, 0.06, bodySprite);
        seats(c, CarType.SITDOWN, 0.50, accent(style, color));
        trim(c, style, color, 0.90);
        // Spinning cars only get a nose in MOUSE style, pulled back to hl - 0.02; other front cars
        // get it at 0.95.
        if (front && (!spin || style == CarStyle.MOUSE)) front(c, style, color, 0.62, spin ? hl - 0.02 : 0.95, false);
        if (back) tail(c, style, color, 0.62, -0.95);
    }

    /** Wooden log-flume boat: log hull, open top with seats. */
    private static void logBoat(Car c, int color, boolean front, boolean back) {
        TextureAtlasSprite log = Sprites.get("spruce_log");
        TextureAtlasSprite strippedLog = Sprites.get("stripped_spruce_log");
        // The hull is 95 percent of the normal half-width, so a four-wide log boat is 0.9025 wide
        // rather than 0.95.
        double hw = halfWidth() * 0.95;
        double hl = opts.twoRows() ? 1.06 : 0.92;
        // hull shell (log ring)
        c.box(0, 0.22, 0, hw, 0.10, hl, log);            // floor
        c.box(hw - 0.07, 0.48, 0, 0.07, 0.20, hl, log);  // side logs
        c.box(-hw + 0.07, 0.48, 0, 0.07, 0.20, hl, log);
        c.box(0, 0.48, hl - 0.07, hw - 0.14, 0.20, 0.07, log); // nose/tail ring logs
        c.box(0, 0.48, -hl + 0.07, hw - 0.14, 0.20, 0.07, log);
        // The floor boards are inset 0.14 on each axis so they sit inside the log ring rather than
        // crossing it.
        c.box(0, 0.33, 0, hw - 0.14, 0.02, hl - 0.14, strippedLog); // floor boards
        seats(c, CarType.SITDOWN, 0.42, Sprites.get("spruce_planks"));
        if (front) {
            // The bow is placed relative to hl, so it moves forward with the longer two-row hull.
            c.box(0, 0.40, hl + 0.18, hw * 0.65, 0.18, 0.18, log);   // bow: log + pointed peak
            c.box(0, 0.45, hl + 0.40, hw * 0.30, 0.12, 0.08, Sprites.concrete(color));
        }
        if (back) c.box(0, 0.40, -hl - 0.12, hw * 0.75, 0.16, 0.12, log);
    }

    /** Flat-deck top surface, local y. */
    public static double platformTop(CarType type) { return PlatformCargo.platformTop(type); }

    private static void platform(Car c, Car rail, CarType type, int color, boolean front) {
        double top = platformTop(type);
        // s flips offsets about the deck top: on hanging trains the deck grows downward and rims,
        // pad and rings sit on its lower side.
        double s = type.hangsBelow() ? -1.0 : 1.0; // deck hangs down on hanging trains
        chassis(rail, 0.14, 0.07, 0.80, type.hangsBelow());
        if (type.hangsBelow()) {
            // The strut runs from 0.07 to top + 0.12 along up: its centre is the midpoint and its
            // half-height half the distance. For a top of -1.0 the centre is -0.405 and the
            // half-height 0.475.
            rail.box(0, (0.07 + top + 0.12) / 2, 0, 0.12, Math.abs(0.07 - top - 0.12) / 2, 0.18, Sprites.chassis(), 0xFF909090);
        }
        TextureAtlasSprite deck = Sprites.get("smooth_stone");
        TextureAtlasSprite rim = Sprites.concrete(color);
        // The deck's centre is offset 0.06 from top by s, so its surface lines up with top
        // whichever way the car hangs.
        c.box(0, top - s * 0.06, 0, 0.76, 0.06, 0.98, deck);
        c.box(0.71, top + s * 0.03, 0, 0.04, 0.05, 0.98, rim);
        c.box(-0.71, top + s * 0.03, 0, 0.04, 0.05, 0.98, rim);
        c.box(0, top + s * 0.03, 0.94, 0.67, 0.05, 0.04, rim);
        c.box(0, top + s * 0.03, -0.94, 0.67, 0.05, 0.04, rim);
        c.box(0, top + s * 0.01, 0, 0.38, 0.015, 0.38, Sprites.get("polished_blackstone")); // cargo pad
        for (double bx : new double[] {-0.32, 0.32}) {
            for (double bz : new double[] {-0.32, 0.32}) {
                c.box(bx, top + s * 0.04, bz, 0.04, 0.03, 0.04, Sprites.get("iron_block")); // tie-down rings
            }
        }
        // bumper guard on the front
        if (front) c.box(0, top - s * 0.02, 1.04, 0.5, 0.08, 0.06, Sprites.nose());
    }

    private static void hanging(Car c, Car rail, CarStyle style, int color, boolean front, boolean back, boolean fold, float foldT) {
        // Hang depth comes from the fixed FLYING or INVERTED seat offset, picked by fold.
        double s = fold ? CarType.FLYING.seatOffset : CarType.INVERTED.seatOffset; // hang depth
        chassis(rail, 0.12, 0.08, 0.70, true);
        // hanger struts: rail -> car
        rail.box(0, (s + 0.6) / 2, 0, 0.12, Math.abs(s + 0.6) / 2 + 0.10, 0.18, Sprites.chassis(), 0xFF909090);
        TextureAtlasSprite b = body(style, color);
        // keel
        c.box(0, s + 0.6, 0, Math.max(0.80, halfWidth() + 0.10), 0.09, opts.twoRows() ? 0.70 : 0.22, b);
        if (!fold) seats(c, CarType.INVERTED, s, accent(style, color));
        else {
            // flying seats: one per side, tilting with the fold
            for (double side : new double[] {-0.33, 0.33}) {
                // foldT runs the seat pivot from 0 to 90 degrees about the car's right axis: at 0
                // the rig equals the body axes, at 1 up2 becomes the tangent and t2v becomes minus
                // up, so riders lie facing along the track.
                double ang = foldT * Math.PI / 2;
                double cs = Math.cos(ang), sn = Math.sin(ang);
                // seat frame pivots at the seat-mount y, rotating about the car's right axis
                Vec up2 = c.up.mul(cs).add(c.tangent.mul(sn));
                Vec t2v = c.tangent.mul(cs).sub(c.up.mul(sn));
                // The rig's origin is moved to the seat mount at s, so the rotation pivots there
                // rather than at the rail.
                Car rig = new Car(c.pos.add(c.up.mul(s)), c.right, up2, t2v, c.light, c.m);
                rig.box(side, -0.05, -0.05, 0.22, 0.05, 0.25, Sprites.seat());
                rig.box(side, 0.30, -0.30, 0.22, 0.32, 0.05, Sprites.seat());
                rig.box(side, 0.45, 0.02, 0.20, 0.04, 0.20, b);
                rig.box(side, -0.35, 0.05, 0.18, 0.04, 0.08, b);
            }
        }
        // Nose and tail sit 0.5 above the hang depth at ±0.40, with the smaller bottom variant of
        // the default nose.
        if (front) front(c, style, color, s + 0.5, 0.40, true);
        if (back) tail(c, style, color, s + 0.5, -0.40);
    }

    private static void suspended(Car c, Car rail, CarStyle style, int color, boolean front, boolean back) {
        // The whole open frame and the seat row are placed from this fixed seat offset.
        double s = CarType.SUSPENDED.seatOffset; // seat row below the rail
        chassis(rail, 0.12, 0.08, 0.70, true);
        // The hanger is drawn on the body frame centred at -0.60 with half-height 0.60, so with
        // half-extents it runs from the body origin down to -1.2.
        c.box(0, -0.60, 0, 0.08, 0.60, 0.08, Sprites.chassis(), 0xFF909090); // hanger
        TextureAtlasSprite b = body(style, color);
        // open frame: roof rail + floor rail + side bars, like a real suspended coaster
        c.box(0, s + 1.05, 0, 0.70, 0.06, 0.90, b);
        c.box(0, s - 0.12, 0, 0.70, 0.06, 0.90, b);
        c.box(0.66, s + 0.10, 0, 0.04, 0.20, 0.90, b);
        c.box(-0.66, s + 0.10, 0, 0.04, 0.20, 0.90, b);
        c.box(0, s + 0.10, 0.86, 0.66, 0.20, 0.04, b);
        c.box(0, s + 0.10, -0.86, 0.66, 0.20, 0.04, b);
        for (double cx : new double[] {-0.66, 0.66}) {
            for (double cz : new double[] {-0.86, 0.86}) {
                // accent is evaluated for each of the four uprights; with the same inputs it
                // returns the same sprite each time.
                c.box(cx, s + 0.62, cz, 0.04, 0.42, 0.04, accent(style, color)); // corner uprights
            }
        }
        seats(c, CarType.SUSPENDED, s, accent(style, color));
        if (front) front(c, style, color, s + 0.4, 0.95, true);
        if (back) tail(c, style, color, s + 0.4, -0.95);
    }

    private static void wing(Car c, CarStyle style, int color, boolean front, boolean back) {
        // Seats sit at ±seatSide, and the centre section spans seatSide + 0.3 to join them.
        double s = CarType.WING.seatSide;
        // Wing cars receive no rail frame, so the chassis is drawn on the body frame and follows
        // the body's orientation.
        chassis(c, 0.14, 0.07, 0.60, false);
        TextureAtlasSprite b = body(style, color);
        c.box(0, 0.12, -0.1, s + 0.3, 0.06, 0.18, b); // center section
        for (double side : new double[] {-s, s}) {
            c.box(side, 0.20, 0, 0.24, 0.05, 0.30, Sprites.seat());   // seat
            c.box(side, 0.52, -0.28, 0.24, 0.32, 0.05, Sprites.seat()); // seat back
            c.box(side, 0.68, 0.03, 0.22, 0.04, 0.20, b);             // bar
            // signum pushes each footrest a further 0.4 outward on its own side.
            c.box(side + Math.signum(side) * 0.4, 0.14, -0.2, 0.14, 0.03, 0.35, accent(style, color)); // footrest
        }
        if (front) front(c, style, color, 0.30, 0.70, false);
        if (back) tail(c, style, color, 0.30, -0.70);
    }

    /** Long-side structural detail. */
    private static void trim(Car c, CarStyle style, int color, double hf) {
        switch (style) {
            case MINE -> {
                // The bulkheads sit 0.1 inside each end of the given half-length; sitdown passes
                // 0.90, so they land at z = ±0.80.
                for (double z : new double[] {-hf + 0.1, hf - 0.1}) { // end bulkheads
                    c.box(0, 0.86, z, 0.64, 0.03, 0.04, Sprites.get("iron_block"), 0xFF808080);
                }
                c.box(0.60, 0.86, 0, 0.03, 0.03, hf, Sprites.get("iron_block"), 0xFF808080);  // top rails
                c.box(-0.60, 0.86, 0, 0.03, 0.03, hf, Sprites.get("iron_block"), 0xFF808080);
            }
            case BARREL -> { // bands around the barrel body
                for (double z : new double[] {-0.55, 0.0, 0.55}) {
                    c.box(0.60, 0.58, z, 0.04, 0.30, 0.05, Sprites.get("iron_block"), 0xFF606060);
                    c.box(-0.60, 0.58, z, 0.04, 0.30, 0.05, Sprites.get("iron_block"), 0xFF606060);
                }
            }
            case ROCKET -> {
                c.box(0.60, 0.62, 0, 0.03, 0.08, hf, Sprites.concrete(color));
                c.box(-0.60, 0.62, 0, 0.03, 0.08, hf, Sprites.concrete(color));
            }
            case TESLA -> {
                TextureAtlasSprite wire = Sprites.concrete(color);
                for (double side : new double[] {-0.61, 0.61}) { // energy arcs along the beltline
                    double z = -hf + 0.15, d = 1;
                    // Bars step 0.3 along z and alternate between 0.07 above and below the
                    // beltline to form a zigzag. With hf = 0.90, z runs -0.75, -0.45, -0.15, 0.15,
                    // 0.45, 0.75, giving six bars per side.
                    while (z < hf - 0.1) {
                        c.box(side, 0.62 + d * 0.07, z, 0.02, 0.04, 0.16, wire);
                        d = -d;
                        z += 0.3;
                    }
                }
            }
            case DRAGON -> { // gold scales along the ridge
                // Scales start 0.2 inside the rear end and step 0.35 while below hf; with hf =
                // 0.90 that is z = -0.7, -0.35, 0, 0.35, 0.7, five per side.
                for (double z = -hf + 0.2; z < hf; z += 0.35) {
                    c.box(0.60, 0.93, z, 0.03, 0.07, 0.07, Sprites.get("yellow_concrete"));
                }
                for (double z = -hf + 0.2; z < hf; z += 0.35) {
                    c.box(-0.60, 0.93, z, 0.03, 0.07, 0.07, Sprites.get("yellow_concrete"));
                }
            }
            default -> {}
        }
    }

    /** style-themed nose at local z = +bump-out; y is the car's bumper level. */
    private static void front(Car c, CarStyle style, int color, double y, double bump, boolean bottom) {
        // Every nose piece is offset from bump along z and from y vertically, so callers place the
        // whole nose with those two values.
        switch (style) {
            case MINE -> {
                c.box(0, y, bump + 0.1, 0.56, 0.24, 0.08, Sprites.get("spruce_planks"));
                c.box(0, y + 0.1, bump + 0.2, 0.10, 0.10, 0.05, Sprites.get("glowstone")); // miner's lamp
            }
            case BARREL -> c.box(0, y, bump + 0.08, 0.56, 0.26, 0.06, Sprites.get("barrel_top"));
            case ROCKET -> {
                TextureAtlasSprite fin = Sprites.concrete(color);
                c.box(0, y, bump + 0.15, 0.50, 0.25, 0.12, Sprites.get("light_gray_concrete")); // body ring
                c.box(0, y, bump + 0.35, 0.36, 0.18, 0.10, fin);
                c.box(0, y, bump + 0.52, 0.22, 0.12, 0.08, fin);
                c.box(0, y, bump + 0.66, 0.08, 0.06, 0.06, Sprites.get("red_concrete")); // nose tip
            }
            case TESLA -> {
                c.box(0, y - 0.10, bump + 0.22, 0.60, 0.14, 0.24, Sprites.concrete(color));
                for (int col = 0; col < 4; col++) { // control panel
                    for (int row = 0; row < 2; row++) {
                        // (col + row) % 2 alternates red and white in a checkerboard over the 4 by
                        // 2 panel.
                        boolean on = (col + row) % 2 == 0;
                        // Columns step 0.15 from -0.225, so the four buttons sit at -0.225,
                        // -0.075, 0.075 and 0.225, centred on the car.
                        c.box(-0.225 + col * 0.15, y + 0.06 + row * 0.10, bump + 0.12, 0.075, 0.05, 0.02,
                                Sprites.get(on ? "red_concrete" : "white_concrete"));
                    }
                }
                for (double hx : new double[] {-0.42, 0.42}) {
                    c.box(hx, y - 0.08, bump + 0.47, 0.10, 0.04, 0.02, Sprites.get("sea_lantern")); // headlamps
                }
            }
            case DRAGON -> {
                TextureAtlasSprite scale = Sprites.concrete(color);
                c.box(0, y + 0.20, bump + 0.30, 0.30, 0.26, 0.32, scale);   // snout block
                c.box(0, y + 0.08, bump + 0.75, 0.20, 0.12, 0.20, scale);   // snout tip
                c.box(0, y - 0.02, bump + 0.72, 0.18, 0.04, 0.18, Sprites.get("white_concrete")); // jaw
                for (double s : new double[] {-1, 1}) {
                    c.box(s * 0.2, y + 0.34, bump + 0.60, 0.05, 0.05, 0.02, Sprites.get("yellow_concrete")); // eye
                    c.box(s * 0.20, y + 0.56, bump + 0.15, 0.05, 0.14, 0.05, Sprites.get("white_concrete")); // horn
                    c.box(s * 0.12, y + 0.14, bump + 0.96, 0.03, 0.03, 0.01, Sprites.get("black_wool")); // nostril
                }
            }
            case RAM -> {
                TextureAtlasSprite fleece = Sprites.get("white_wool");
                TextureAtlasSprite horn = Sprites.get("brown_terracotta");
                c.box(0, y + 0.25, bump + 0.25, 0.28, 0.25, 0.30, fleece); // fleece front
                c.box(0, y + 0.15, bump + 0.62, 0.18, 0.15, 0.12, Sprites.get("pink_wool")); // muzzle
                for (double s : new double[] {-1, 1}) {
                    c.box(s * 0.20, y + 0.35, bump + 0.56, 0.04, 0.04, 0.02, Sprites.get("black_wool")); // eye
                    // spiral horn shell: curl outward and forward so the flat read is the spiral
                    c.box(s * 0.36, y + 0.46, bump + 0.20, 0.10, 0.10, 0.12, horn);
                    c.box(s * 0.46, y + 0.30, bump + 0.08, 0.08, 0.14, 0.08, horn);
                    c.box(s * 0.44, y + 0.12, bump + 0.20, 0.07, 0.07, 0.10, horn);
                }
            }
            case MOUSE -> { // mouse head
                TextureAtlasSprite fur = Sprites.concrete(color);
                TextureAtlasSprite inner = Sprites.get("pink_concrete");
                c.box(0, y + 0.10, bump + 0.20, 0.44, 0.32, 0.24, fur);          // round head
                c.box(0, y - 0.02, bump + 0.52, 0.24, 0.17, 0.12, fur);          // muzzle base
                c.box(0, y - 0.04, bump + 0.70, 0.13, 0.10, 0.08, Sprites.get("light_gray_concrete")); // lower jaw
                c.box(0, y + 0.04, bump + 0.80, 0.07, 0.06, 0.04, inner);        // nose tip (pink)
                c.box(0, y - 0.17, bump + 0.72, 0.07, 0.05, 0.02, Sprites.get("white_concrete")); // teeth
                for (double ear : new double[] {-1, 1}) {
                    c.box(ear * 0.20, y + 0.24, bump + 0.45, 0.07, 0.08, 0.02, Sprites.get("black_concrete")); // eye
                    c.box(ear * 0.22, y + 0.28, bump + 0.47, 0.025, 0.025, 0.01, Sprites.get("white_concrete")); // glare
                    c.box(ear * 0.40, y + 0.45, bump + 0.16, 0.22, 0.22, 0.05, fur);          // round ear
                    c.box(ear * 0.40, y + 0.45, bump + 0.215, 0.14, 0.14, 0.012, inner);      // inner ear
                    // whiskers (thin dark boxes splayed outward)
                    for (double wz : new double[] {-0.03, 0.05}) {
                        c.box(ear * 0.36, y + wz, bump + 0.66, 0.20, 0.012, 0.012, Sprites.get("black_concrete"));
                    }
                }
            }
            // Styles without their own nose get a plain bumper; the bottom flag used by hanging
            // types makes it narrower and flatter, 0.50 by 0.15 instead of 0.62 by 0.25.
            default -> c.box(0, y - 0.05, bump + 0.08, bottom ? 0.50 : 0.62, bottom ? 0.15 : 0.25, 0.12, Sprites.nose());
        }
    }

    /** Style-specific tail details: jet fins, tail lamps, tails. */
    private static void tail(Car c, CarStyle style, int color, double y, double bump) {
        // Tail pieces extend backward from bump, so their z offsets subtract from it; styles not
        // listed get no tail.
        switch (style) {
            case ROCKET -> {
                for (double s : new double[] {-1, 1}) {
                    // Fins sit at ±0.62, the same half-width as a standard shell, so they line up
                    // with its sides.
                    c.box(s * 0.62, y, bump - 0.1, 0.12, 0.20, 0.18, Sprites.concrete(color)); // fins
                }
                c.box(0, y - 0.10, bump - 0.1, 0.25, 0.12, 0.06, Sprites.get("orange_concrete")); // jet
            }
            case TESLA -> {
                for (double lx : new double[] {-0.42, 0.42}) {
                    c.box(lx, y - 0.05, bump - 0.02, 0.12, 0.04, 0.02, Sprites.get("redstone_lamp_on"));
                }
            }
            case DRAGON -> {
                TextureAtlasSprite scale = Sprites.concrete(color);
                c.box(0, y, bump - 0.25, 0.18, 0.12, 0.25, scale);          // tail segment 1
                c.box(0, y - 0.05, bump - 0.65, 0.10, 0.08, 0.20, scale);   // tail segment 2
                c.box(0, y + 0.08, bump - 0.85, 0.03, 0.12, 0.08, Sprites.get("yellow_concrete")); // spike
            }
            case MOUSE -> { // tail: curly pink tail curling behind
                TextureAtlasSprite inner = Sprites.get("pink_concrete");
                // The three segments step further back, out to the right and upward in turn to
                // form the curl.
                c.box(0, y - 0.20, bump - 0.22, 0.04, 0.04, 0.20, inner);
                c.box(0.08, y - 0.14, bump - 0.50, 0.04, 0.04, 0.12, inner);
                c.box(0.16, y - 0.02, bump - 0.62, 0.04, 0.10, 0.04, inner);
            }
            default -> {}
        }
    }
}

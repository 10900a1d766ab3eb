package de.bradatix.client;

import de.bradatix.CoasterSounds;
import de.bradatix.math.Frame;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.track.PlatformMove;
import de.bradatix.track.SegmentGroup;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackSegment;
import de.bradatix.train.CoasterTrainEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** Treibt die Zug-Sounds client-seitig. Pro Zug in Reichweite Roll- und Windloop nach
 * Geschwindigkeit, dazu Kettenlift, LSM, Elevator, Station-Signale, Wippe, Platsch und Schreie. */
public final class TrainSounds {
    /**
     * Static helpers only; all per-train state lives in STATES, keyed by entity id.
     */
    private TrainSounds() {
    }

    private static final class State {
    Loop roll, wind, chain, chainRumble, lsm, lap, elevator;
    double lastSeesaw;
    float rush;
    float lsmVol;
        /**
         * -1 means no segment seen yet, so the first update always counts as a segment change with
         * no previous type.
         */
        int lastSegment = -1;
    /**
     * -1 is the value dispatchIn() reports once the train has left; see the dispatch check in
     * update.
     */
    int lastDispatch = -1;
    int screamCooldown;
        double lastSpeed;
        boolean inDrop;
    int splashTicks;
        double splashSpeed;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    /** Laufende Sound-Instanzen, fuer die Diagnose. */
    public static final Set<AbstractTickableSoundInstance> LIVE = ConcurrentHashMap.newKeySet();

    /** Listet die laufenden Sounds als Event@Zug-Id; beendete werden vorher entfernt. */
    public static String describeLive() {
        StringBuilder b = new StringBuilder();
        // Finished sounds are dropped first, so the list shows only what the sound manager still
        // plays.
        LIVE.removeIf(s -> !Minecraft.getInstance().getSoundManager().isActive(s));
        for (AbstractTickableSoundInstance s : LIVE) {
            CoasterTrainEntity t = s instanceof Loop l ? l.train : s instanceof Follow f ? f.train : null;
            b.append(s.getIdentifier().getPath()).append('@')
                    .append(t == null ? "-" : t.getId() + (t.isRemoved() ? "(entfernt)" : "")).append(' ');
        }
        return b.toString();
    }

    /** Diagnose: welche Sound-Events wurden bisher gespielt. */
    public static final Set<String> HEARD = ConcurrentHashMap.newKeySet();

    /** Diagnose: wie oft wurde ein Platsch ausgelöst. */
    public static int splashes;

    public static void tick(Minecraft mc) {
        // Finished sounds leave LIVE every tick, so it does not grow with every one-shot.
        LIVE.removeIf(s -> !mc.getSoundManager().isActive(s));
        if (mc.level == null) {
            STATES.clear();
            return;
        }
        TrackGraph g = TrackAccess.CLIENT_GRAPH;
        Set<Integer> alive = new HashSet<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof CoasterTrainEntity t) || !t.hasTrack()) continue;
            // Nur Zuege im Umkreis von 96 Bloecken bekommen einen State
            if (mc.player != null && e.distanceToSqr(mc.player) > 96.0 * 96.0) continue;
            alive.add(e.getId());
            State s = STATES.computeIfAbsent(e.getId(), id -> new State());
            update(mc, g, t, s);
        }
        // A train that left range or lost its track gets its loops marked done; each loop stops
        // itself on its next tick. Without this they would keep playing, since loops only stop on
        // done or on train removal.
        STATES.keySet().removeIf(id -> {
            if (alive.contains(id)) return false;
            State s = STATES.get(id);
            for (Loop k : new Loop[]{s.roll, s.wind, s.chain, s.chainRumble, s.lsm, s.lap, s.elevator})
                if (k != null) k.done = true;
            return true;
        });
    }

    private static void update(Minecraft mc, TrackGraph g, CoasterTrainEntity t, State s) {
        TrackSegment seg = g.segment(t.frameSegment());
        if (seg == null) return;
        double v = Math.abs(t.speed());
        boolean wood = seg.look().wooden();
        boolean flume = seg.look().flume();

        // Wasser-Rush nur bei Flume: starkes Gefaelle oder Tempo heben das Ziel, auf dem Kettenlift
        // mindestens 0.55. Schnell hoch, langsam wieder herunter.
        if (flume) {
            double slopeNow = t.frameOfCar(g, 0, 1f).tangent().y();
            // The speed term goes negative below 3.5, but the slope term is never below 0, so the
            // target stays in 0..1. Example: v = 7.5 on flat water gives 0.5.
            float target = (float) Math.max(slopeNow < -0.15 ? 1.0 : 0.0, Math.min(1.0, (v - 3.5) / 8.0));
            if (seg.type() == SegmentType.CHAIN_LIFT) target = Math.max(target, 0.55f);
            // Smoothing moves 15% of the gap per tick when rising and 4% when falling. From 0
            // toward 1 that is 0.15 after one tick; from 1 toward 0 it is 0.96.
            s.rush += (target - s.rush) * (target > s.rush ? 0.15f : 0.04f);
        }
        SoundEvent rollEvent = flume ? CoasterSounds.WATER_FLOW
                : wood ? CoasterSounds.ROLL_WOOD : CoasterSounds.ROLL_STEEL;
        // The loop is rebuilt when the track look switches between wood, steel and flume. The old
        // one is only marked done and fades out on its own tick.
        if (s.roll == null || s.roll.done || s.roll.event != rollEvent) {
            if (s.roll != null) s.roll.done = true;
            // Roll-Loop je nach Bahnart; bei Flume traegt der Rush die Lautstaerke.
            s.roll = flume ? play(mc, new Loop(rollEvent, t,
                    () -> Math.min(1.0f, s.rush * (0.5f + (float) (Math.abs(t.speed()) / 20.0))),
                    () -> 0.85f + (float) Math.min(0.4, Math.abs(t.speed()) / 40.0)))
                    : play(mc, new Loop(rollEvent, t,
                    () -> Math.min(1.0f, (float) (Math.abs(t.speed()) / 14.0)),
                    () -> 0.6f + (float) Math.min(0.9, Math.abs(t.speed()) / 30.0)));
        }
        // Planschen als Dauerloop auf Flume, umso leiser, je staerker der Rush ist.
        if (flume && (s.lap == null || s.lap.done)) {
            // Volume is 0.6 at rush 0 and 0.05 at rush 1.
            s.lap = play(mc, new Loop(CoasterSounds.WATER_LAP, t, () -> 0.55f * (1f - s.rush) + 0.05f, () -> 1.0f));
        } else if (!flume && s.lap != null) {
            s.lap.done = true;
            s.lap = null;
        }
        if (s.wind == null || s.wind.done)
            s.wind = play(mc, new Loop(CoasterSounds.WIND, t,
                    () -> (float) Math.max(0.0, Math.min(1.0, (Math.abs(t.speed()) - 11.0) / 18.0)),
                    () -> 0.8f + (float) Math.min(0.5, Math.abs(t.speed()) / 60.0)));
        boolean onChain = seg.type() == SegmentType.CHAIN_LIFT && v > 0.1;
        if (onChain && (s.chain == null || s.chain.done)) {
            // Kettenlift-Loop; Flume bekommt zusaetzlich ein leises Lift-Rumpeln.
            s.chain = play(mc, flume
                    ? new Loop(CoasterSounds.FLUME_CHAIN, t, () -> 0.9f, () -> 0.95f)
                    : new Loop(CoasterSounds.CHAIN_LIFT, t, () -> 1f, () -> 1f));
            // The rumble is only started together with the flume chain and is always stopped with
            // it.
            if (flume)
                s.chainRumble = play(mc, new Loop(CoasterSounds.FLUME_LIFT, t, () -> 0.5f, () -> 0.9f));
        } else if (!onChain && s.chain != null) {
            s.chain.done = true;
            s.chain = null;
            if (s.chainRumble != null) s.chainRumble.done = true;
            s.chainRumble = null;
        }
        // Elevator: Summ-Loop, der mit der Plattform mitlaeuft, nach dem Muster der Kettenlift-Spur.
        boolean lifting = elevatorAt(t) != null;
        if (lifting && (s.elevator == null || s.elevator.done)) {
            Loop hum = new Loop(CoasterSounds.ELEVATOR_HUM, t, () -> 0.8f, () -> 1f);
            // The hum follows the platform; if elevatorAt returns null, Loop falls back to the
            // train position.
            hum.at = () -> elevatorAt(t);
            s.elevator = play(mc, hum);
        } else if (!lifting && s.elevator != null) {
            s.elevator.done = true;
            s.elevator = null;
        }
        // LSM schiebt, solange der Zug unter dem Segmenttempo liegt; die Lautstaerke blendet ein und aus.
        boolean pushing = seg.type() == SegmentType.LSM_LAUNCH && v < Math.abs(seg.speed()) - 0.3;
        // Fades in over 4 ticks and out over about 17. The whine loop lives while lsmVol > 0, so
        // it keeps sounding briefly after the push ends.
        s.lsmVol = pushing ? Math.min(1f, s.lsmVol + 0.25f) : Math.max(0f, s.lsmVol - 0.06f);
        // Funken an den Wagen und eine Wolke hinter dem letzten Wagen, zufaellig ausgeduennt
        if (pushing && mc.level != null) {
            RandomSource rnd = mc.level.getRandom();
            for (int i = 0; i < t.cars(); i++) {
                // Each car sparks with a 60% chance per tick.
                if (rnd.nextFloat() > 0.6f) continue;
                Frame cf = t.frameOfCar(g, i, 1f);
                Vec p = cf.pos().add(cf.right().mul((rnd.nextDouble() - 0.5) * 0.8)).sub(cf.up().mul(0.25));
                Vec back = cf.tangent().mul(-0.15 - rnd.nextDouble() * 0.2);
                mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK, p.x(), p.y(), p.z(),
                        back.x(), back.y() + 0.05, back.z());
            }
            if (rnd.nextFloat() < 0.35f) {
                Frame tf = t.frameOfCar(g, t.cars() - 1, 1f);
                Vec p = tf.pos().sub(tf.tangent().mul(1.2));
                mc.level.addParticle(ParticleTypes.CLOUD, p.x(), p.y(), p.z(), 0, 0.02, 0);
            }
        }
        if (s.lsmVol > 0f && (s.lsm == null || s.lsm.done))
            s.lsm = play(mc, new Loop(CoasterSounds.LSM_WHINE, t, () -> s.lsmVol,
                    () -> 0.5f + 1.5f * (float) Math.min(1.0, Math.abs(t.speed()) / 33.0)));
        else if (s.lsmVol <= 0f && s.lsm != null) {
            s.lsm.done = true;
            s.lsm = null;
        }

        // Segmentwechsel-Sounds: Launch-Anfang, Platsch oder Bremse
        if (seg.id() != s.lastSegment) {
            TrackSegment before = s.lastSegment < 0 ? null : g.segment(s.lastSegment);
            SegmentType prevType = before == null ? null : before.type();
            // Plays only on entering a launch from a different type, not when moving between two
            // consecutive launch segments.
            if (seg.type() == SegmentType.LSM_LAUNCH && prevType != SegmentType.LSM_LAUNCH)
                oneShot(mc, t, CoasterSounds.LSM_LAUNCH, 0.8f, 1f);
            // Platsch auf Segmenten mit dem Element "splash" ab Tempo 4. Sonst Bremsgeraeusch nur auf
            // Stahl, wenn der Zug deutlich schneller als die Bremse einfaehrt.
            if ("splash".equals(seg.element()) && v > 4.0 && s.splashTicks <= 0) {
                startSplash(mc, t, g, s, v);
            } else if (!flume && seg.type() == SegmentType.BRAKE && prevType != SegmentType.BRAKE
                    && v > seg.speed() + 1.0)
                oneShot(mc, t, CoasterSounds.BRAKE, 0.9f, 1f);
            s.lastSegment = seg.id();
        }
        // Station-Signale: Pling in den letzten 3 s vor dem Losfahren, Dispatch-Ton beim Abfahren —
        // nur auf Stationen, die zu keiner Gruppe gehoeren.
        int d = t.dispatchIn();
        boolean realStation = seg.type() == SegmentType.STATION && g.groupOf(seg.id()) == null;
        // With 20 ticks per second this plings at 60, 40 and 20 ticks, i.e. 3, 2 and 1 s before
        // dispatch. Comparing with lastDispatch keeps a count that holds still from plinging
        // twice.
        if (realStation && d > 0 && d <= 60 && d % 20 == 0 && d != s.lastDispatch)
            oneShot(mc, t, SoundEvents.NOTE_BLOCK_PLING.value(), 0.8f, 1f);
        // Fires on the tick the countdown turns into -1, but only if the last value seen was
        // 0..20. Without that, a train first seen already departed would play it.
        if (realStation && d == -1 && s.lastDispatch >= 0 && s.lastDispatch <= 20)
            oneShot(mc, t, CoasterSounds.DISPATCH, 1f, 1f);
        // Updated on every tick, also off stations, so the checks above always compare with the
        // previous tick.
        s.lastDispatch = d;
        // Wippe: Klacken beim Ankippen, beim Umschlagen und beim Zurueckkehren in die Ruhelage
        double[] wip = t.seesaw(g, 1f);
        double tilt = wip == null ? 0 : wip[1];
        // Three clacks: leaving rest (0 to positive), flipping from above 0.1 to below -0.02, and
        // returning to exactly 0. No return clack plays when seesaw() gives null.
        if (s.lastSeesaw == 0 && tilt > 0)
            oneShot(mc, t, CoasterSounds.TILT_CLACK, 0.9f, 0.7f);
        if (s.lastSeesaw > 0.1 && tilt < -0.02)
            oneShot(mc, t, CoasterSounds.TILT_CLACK, 1f, 0.85f);
        if (s.lastSeesaw != 0 && tilt == 0 && wip != null)
            oneShot(mc, t, CoasterSounds.TILT_CLACK, 0.9f, 0.75f);
        s.lastSeesaw = tilt;

        // Counted down before the scream check, so 240 ticks (12 s) pass between screams.
        if (s.screamCooldown > 0) s.screamCooldown--;

        // Starkes Gefälle markiert eine Abfahrt, egal welches Segment.
        Frame f = t.frameOfCar(g, 0, 1f);
        double slope = f.tangent().y();
        // Hysteresis: a drop starts below -0.2 and only ends above -0.07, so small wobbles on a
        // slope do not trigger a splash.
        if (slope < -0.2) s.inDrop = true;
        // Flume: Platsch, sobald das Gefaelle nach einer Abfahrt fast weg ist.
        if (flume && s.inDrop && slope > -0.07) {
            s.inDrop = false;
            if (s.splashTicks <= 0 && v > 5.0) startSplash(mc, t, g, s, v);
        }
        if (s.splashTicks > 0) {
            // splashTicks is decremented after the spray, so fade runs from 16/16 down to 1/16 and
            // never reaches 0.
            splashTick(mc, t, g, s);
            s.splashTicks--;
        }
        // Needs speed over 16, a gain of more than 0.15 since the last tick, and a steep downward
        // nose. lastSpeed must be updated only after this check.
        if (s.screamCooldown == 0 && v > 16 && v > s.lastSpeed + 0.15 && f.tangent().y() < -0.4) {
            oneShot(mc, t, CoasterSounds.SCREAMS, 0.9f, 0.95f + (float) (Math.random() * 0.1));
            s.screamCooldown = 240;
        }
        s.lastSpeed = v;
    }

    /** Startet einen Platsch: Gischt fuer die naechsten Ticks und ein Splash-Sound nach Tempo. */
    private static void startSplash(Minecraft mc, CoasterTrainEntity t, TrackGraph g, State s, double v) {
        s.splashTicks = 16; // 0.8 s Gischt
        s.splashSpeed = v;
        splashes++;
        // Volume grows with speed and is capped at 1.5 from v = 18; v = 10 gives 1.1. Pitch varies
        // in 0.9..1.1.
        oneShot(mc, t, CoasterSounds.SPLASH, (float) Math.min(1.5, 0.6 + v / 20.0),
                0.9f + (float) (Math.random() * 0.2));
    }

    /** Gischt nach vorne und zu beiden Seiten des Wagens, mit dem Einschlagtempo skaliert und ueber
     * die Platsch-Ticks ausblendend. */
    private static void splashTick(Minecraft mc, CoasterTrainEntity t, TrackGraph g, State s) {
        if (mc.level == null) return;
        Frame f = t.frameOfCar(g, 0, 1f);
        // When stopped, the spray still needs a direction, so it defaults to the track tangent.
        Vec fwd = f.tangent().mul(Math.signum(t.speed()) == 0 ? 1.0 : Math.signum(t.speed()));
        RandomSource rnd = mc.level.getRandom();
        // Einschlag-Staerke nach dem Tempo beim Platsch
        double power = Math.min(1.6, s.splashSpeed / 14.0);
        float fade = s.splashTicks / 16.0f; // 1 direkt beim Einschlag -> gegen 0 zum Ende
        // At power 1 that is 46 particles on the first tick and 8 on the last.
        int n = (int) (40 * power * fade) + 6;  // mindestens 6 Partikel pro Tick
        // hell-tuerkise Gischt und blaue Tropfen
        DustParticleOptions spray = new DustParticleOptions(0xD8ECFF, 2.5f);
        DustParticleOptions drop = new DustParticleOptions(0x6FA8F0, 1.6f);
        // Mitnahme in Fahrtrichtung nach Tempo
        double carry = Math.abs(t.speed()) / 20.0 * 0.85;
        for (int i = 0; i < n; i++) {
            double side = rnd.nextBoolean() ? 1 : -1;
            double out = 0.8 + rnd.nextDouble() * 1.0;                       // rechts oder links vom Wagen
            Vec p = f.pos().add(f.right().mul(side * out))
                    .add(fwd.mul(1.0 + rnd.nextDouble() * 3.0))               // nach vorne raus
                    .add(Vec.UP.mul(0.2 + rnd.nextDouble() * 0.4));           // dicht über dem Bord
            Vec vel = f.right().mul(side * (0.15 + rnd.nextDouble() * 0.25) * power)  // zur Seite
                    .add(Vec.UP.mul((0.35 + rnd.nextDouble() * 0.45) * power * fade))  // nach oben, ausblendend
                    .add(fwd.mul(carry + 0.1 * power));
            // Wolke als Kern, Tropfen darueber
            mc.level.addParticle(ParticleTypes.CLOUD, p.x(), p.y(), p.z(), vel.x(), vel.y(), vel.z());
            mc.level.addParticle(rnd.nextBoolean() ? spray : drop,
                    p.x(), p.y() + rnd.nextDouble() * 2.5 * power * fade, p.z(), 0, 0, 0);
            // Splash-Partikel mit derselben Geschwindigkeit
            mc.level.addParticle(ParticleTypes.SPLASH, p.x(), p.y() + 0.3, p.z(), vel.x(), vel.y(), vel.z());
            // Jeder 2. Spritzer faellt weiter oben als Regen zurueck.
            if (i % 2 == 0) {
                Vec rain = p.add(Vec.UP.mul(1.5 + rnd.nextDouble() * 2.5 * power))
                        .add(f.right().mul(side * rnd.nextDouble()));
                mc.level.addParticle(ParticleTypes.FALLING_WATER, rain.x(), rain.y(), rain.z(), 0, 0, 0);
            }
        }
    }

    /** Wo der Elevator den Zug gerade traegt, berechnet ueber PlatformMove; null, wenn kein Elevator
     * den Zug bewegt. */
    private static Vec elevatorAt(CoasterTrainEntity t) {
        int id = t.moveGroup();
        // Negative means the train is not in a move group.
        if (id < 0) return null;
        TrackGraph g = TrackAccess.CLIENT_GRAPH;
        for (SegmentGroup gr : g.groups()) {
            if (gr.id() != id || gr.kind() != SegmentGroup.Kind.ELEVATOR) continue;
            SegmentCurve c = g.curve(gr.active());
            // The platform start point is the midpoint of the active segment's curve, moved by the
            // current move progress.
            return PlatformMove.of(g, gr, t.moveTarget())
                    .apply(c.frameAt(c.length() / 2.0).pos(), t.moveProgress(1f));
        }
        return null;
    }

    private static <T extends SoundInstance> T play(Minecraft mc, T sound) {
        // One-shots record themselves in oneShot, so only loops are recorded here.
        if (sound instanceof Loop l) HEARD.add(l.event.location().getPath());
        if (sound instanceof AbstractTickableSoundInstance a) LIVE.add(a);
        mc.getSoundManager().play(sound);
        return sound;
    }

    /** Spielt einen einmaligen Sound, der dem Zug folgt. */
    private static void oneShot(Minecraft mc, CoasterTrainEntity t, SoundEvent event, float volume, float pitch) {
        HEARD.add(event.location().getPath());
        Follow f = new Follow(event, t, volume, pitch);
        LIVE.add(f);
        mc.getSoundManager().play(f);
    }

    /** One-shot, der einem Zug folgt; stoppt, wenn der Zug entfernt wird. */
    private static final class Follow extends AbstractTickableSoundInstance {
        final CoasterTrainEntity train;

        Follow(SoundEvent event, CoasterTrainEntity train, float volume, float pitch) {
            super(event, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.train = train;
            this.looping = false;
            this.delay = 0;
            this.volume = volume;
            this.pitch = pitch;
            this.x = train.getX();
            this.y = train.getY();
            this.z = train.getZ();
        }

        @Override
        public void tick() {
            if (train.isRemoved()) {
                stop();
                LIVE.remove(this);
                return;
            }
            x = train.getX();
            y = train.getY();
            z = train.getZ();
        }
    }

    /** Loop-Sound, der am Zug klebt; stoppt sich selbst, wenn er beendet oder der Zug entfernt wird. */
    private static final class Loop extends AbstractTickableSoundInstance {
        final SoundEvent event;
        final CoasterTrainEntity train;
        final Supplier<Float> vol;
        final Supplier<Float> pit;
        /** Optionale Positionsquelle fuer Loops, die nicht am Zug kleben (Elevator). Null oder ein
         * Ergebnis null = folgt dem Zug. */
        Supplier<Vec> at;
        boolean done;

        Loop(SoundEvent event, CoasterTrainEntity train, Supplier<Float> vol, Supplier<Float> pit) {
            super(event, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.event = event;
            this.train = train;
            this.vol = vol;
            this.pit = pit;
            this.looping = true;
            this.delay = 0;
            // Together with canStartSilent, loops whose volume is still zero (e.g. wind below
            // speed 11) are started anyway. They then follow their suppliers.
            this.volume = 0.01f; // knapp über stumm starten
            this.x = train.getX();
            this.y = train.getY();
            this.z = train.getZ();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // done is the only outside stop signal; the loop leaves LIVE on the same tick it
            // stops.
            if (done || train.isRemoved()) {
                stop();
                LIVE.remove(this);
                return;
            }
            Vec place = at == null ? null : at.get();
            this.x = place == null ? train.getX() : place.x();
            this.y = place == null ? train.getY() : place.y();
            this.z = place == null ? train.getZ() : place.z();
            // Volume is kept slightly above zero, never exactly 0.
            this.volume = Math.max(0.001f, vol.get());
            this.pitch = pit.get();
        }
    }
}

package de.bradatix;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Sounds register in field order as soon as the class loads, each under bradatix:<name>. PLACE
 * is the only field that reuses an existing event instead of registering a new one.
 */
public final class CoasterSounds {

    private CoasterSounds() {}

    /** Kettenlift-Rattern (Zug). */
    public static final SoundEvent CHAIN_LIFT = register("chain_lift");
    /** LSM-Launch-Schlag beim Start. */
    public static final SoundEvent LSM_LAUNCH = register("lsm_launch");
    /** LSM-Linearmotor-Sirren. */
    public static final SoundEvent LSM_WHINE = register("lsm_whine");
    /** Rad-Stahl (Achterbahn). */
    public static final SoundEvent ROLL_STEEL = register("roll_steel");
    /** Rad-Holz (Holzachterbahn). */
    public static final SoundEvent ROLL_WOOD = register("roll_wood");
    /** Wind. */
    public static final SoundEvent WIND = register("wind");
    /** Schreie. */
    public static final SoundEvent SCREAMS = register("screams");
    /** Bremse. */
    public static final SoundEvent BRAKE = register("brake");
    /** Abfahrt-Hupe. */
    public static final SoundEvent DISPATCH = register("dispatch");
    /** Aufzug-Motorsummen. */
    public static final SoundEvent ELEVATOR_HUM = register("elevator_hum");
    /** Platten-Klack. */
    public static final SoundEvent TILT_CLACK = register("tilt_clack");
    /** Wasser-Rauschen. */
    public static final SoundEvent WATER_FLOW = register("water_flow");
    /** Wellenüberschlagen. */
    public static final SoundEvent WATER_LAP = register("water_lap");
    /** Lift-Rauschen der Wasserbahn. */
    public static final SoundEvent FLUME_LIFT = register("flume_lift");
    /** Kettenrattern am Lift der Wasserbahn. */
    public static final SoundEvent FLUME_CHAIN = register("flume_chain");
    /** Aufprall-Platschen. */
    public static final SoundEvent SPLASH = register("splash");
    /** Gäste jubeln. */
    public static final SoundEvent GUEST_CHEER = register("guest_cheer");
    /** Gäste lachen. */
    public static final SoundEvent GUEST_LAUGH = register("guest_laugh");
    /** Gäste staunen. */
    public static final SoundEvent GUEST_WOW = register("guest_wow");
    /** Gäste kreischen. */
    public static final SoundEvent GUEST_SCREAM = register("guest_scream");
    /** Gäste reagieren ängstlich. */
    public static final SoundEvent GUEST_SCARED = register("guest_scared");
    /** Gäste jauchzen vor Begeisterung. */
    public static final SoundEvent GUEST_EXCITED = register("guest_excited");
    /** Gäste jubeln im Looping. */
    public static final SoundEvent GUEST_LOOP = register("guest_loop");
    /** Gäste sind platschnass. */
    public static final SoundEvent GUEST_SPLASH = register("guest_splash");
    /** Gäste atmen erleichtert aus. */
    public static final SoundEvent GUEST_RELIEF = register("guest_relief");
    /** Gäste klatschen. */
    public static final SoundEvent GUEST_CLAP = register("guest_clap");
    /** Gästen ist übel. */
    public static final SoundEvent GUEST_QUEASY = register("guest_queasy");
    /** Gäste seufzen. */
    public static final SoundEvent GUEST_SIGH = register("guest_sigh");
    /** Gäste essen zufrieden. */
    public static final SoundEvent GUEST_YUM = register("guest_yum");

    /** Vorhandener Vanilla-Sound. */
    public static final SoundEvent PLACE = SoundEvents.CHAIN_HIT;

    /**
     * The event id and the registry id are the same identifier, so the name passed in must be
     * unique in this mod.
     */
    private static SoundEvent register(String name) {
        Identifier id = BradaTix.id(name);
        // Variable-range events have no fixed hearing distance; how far they carry grows with the
        // volume used at playback.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Left empty on purpose: calling it loads the class, and loading the class registers every
     * sound field. Registration has to happen during mod initialisation, before the registries are
     * frozen.
     */
    public static void init() {}
}

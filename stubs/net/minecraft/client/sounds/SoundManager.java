// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Plays sounds for the listener (the camera). There is no sound card: what starts within hearing
 * is kept in {@link #takeHeard()}, and {@link #playing()} lists the tickable sounds as they are now.
 * Tickable sounds are ticked every client tick until they stop; a one-shot one ends after
 * {@link #ONE_SHOT_TICKS}, as its audio would.
 */
public class SoundManager {
    /** How long a non-looping tickable sound plays (ticks). */
    public static final int ONE_SHOT_TICKS = 40;
    private final List<Playing> playing = new ArrayList<>();
    private final List<Heard> heard = new ArrayList<>();
    private Vec3 listener = Vec3.ZERO;

    /** A sound as the listener gets it. */
    public record Heard(Identifier sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s (%s) volume %.2f pitch %.2f at %.1f %.1f %.1f", sound,
                    source.name().toLowerCase(Locale.ROOT), volume, pitch, x, y, z);
        }
    }

    private static final class Playing {
        final SoundInstance sound;
        int age;

        Playing(SoundInstance sound) { this.sound = sound; }
    }

    /** Starts a sound; a silent one only if it may start silent. */
    public void play(SoundInstance sound) {
        if (sound.getVolume() <= 0 && !sound.canStartSilent()) return;
        if (sound instanceof AbstractTickableSoundInstance t) {
            if (t.isStopped()) return;
            playing.add(new Playing(t));
        }
        hear(sound.getIdentifier(), sound.getSource(), sound.getVolume(), sound.getPitch(), sound.getX(), sound.getY(), sound.getZ());
    }

    /** A plain sound of the level at a point. */
    public void play(Identifier sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        if (volume > 0) hear(sound, source, volume, pitch, x, y, z);
    }

    private void hear(Identifier sound, SoundSource source, float volume, float pitch, double x, double y, double z) {
        if (audible(volume, x, y, z)) heard.add(new Heard(sound, source, volume, pitch, x, y, z));
    }

    /** Within the reach of its volume: 16 blocks, farther for louder sounds. */
    private boolean audible(float volume, double x, double y, double z) {
        double range = 16.0 * Math.max(1.0F, volume);
        return listener.distanceToSqr(x, y, z) <= range * range;
    }

    public boolean isActive(SoundInstance sound) {
        for (Playing p : playing) if (p.sound == sound) return true;
        return false;
    }

    /** One client tick: each tickable sound ticks; stopped and finished ones end. */
    public void tick() {
        for (Playing p : List.copyOf(playing)) {
            AbstractTickableSoundInstance t = (AbstractTickableSoundInstance) p.sound;
            if (!t.isStopped()) t.tick();
            if (t.isStopped() || !t.isLooping() && ++p.age >= ONE_SHOT_TICKS) playing.remove(p);
        }
    }

    /** The listener follows the camera each frame. */
    public void updateSource(Camera camera) {
        listener = camera.position();
    }

    /** Where the listener is. */
    public Vec3 listener() { return listener; }

    /** The sounds that started within hearing since the last call. */
    public List<Heard> takeHeard() {
        List<Heard> out = List.copyOf(heard);
        heard.clear();
        return out;
    }

    /** The tickable sounds playing now, as loud as they are now, those out of hearing left out. */
    public List<Heard> playing() {
        List<Heard> out = new ArrayList<>();
        for (Playing p : playing) {
            SoundInstance s = p.sound;
            if (audible(s.getVolume(), s.getX(), s.getY(), s.getZ()))
                out.add(new Heard(s.getIdentifier(), s.getSource(), s.getVolume(), s.getPitch(), s.getX(), s.getY(), s.getZ()));
        }
        return out;
    }

    /** Leaving the world silences everything. */
    public void stopAll() {
        playing.clear();
        heard.clear();
    }
}

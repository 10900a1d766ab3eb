// Stand-in for Fabric Loader (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.loader.impl.launch;

import net.fabricmc.loader.impl.ModLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Stream;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The game's class loader: the game, Fabric and the mods ({@code net.minecraft.}, {@code com.mojang.},
 * {@code net.fabricmc.} but this package, and the mods' packages that {@link ModLoader#packages()} reads)
 * are loaded here, child-first, with the mods' mixins applied as each class loads; the JDK and the
 * libraries come from the parent. One per JVM.
 */
public final class Knot extends ClassLoader {
    private static final List<String> GAME = Stream.concat(Stream.of("net.minecraft.", "com.mojang.", "net.fabricmc."),
            ModLoader.packages().stream()).toList();
    private static Knot instance;
    IMixinTransformer transformer;

    private Knot() {
        super("game", Knot.class.getClassLoader());
    }

    /** The game class loader, made and readied for mixins on first use. */
    public static synchronized Knot get() {
        if (instance == null) {
            instance = new Knot();
            System.setProperty("mixin.service", MixinService.class.getName());
            System.setProperty("mixin.bootstrapService", MixinService.Boot.class.getName());
            MixinBootstrap.init();
            ModLoader.addMixinConfigs();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            try {
                // leaves the start-up phases, so the configs are selected and applied from now on
                Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                phase.setAccessible(true);
                phase.invoke(null, MixinEnvironment.Phase.INIT);
                phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** Runs {@code main.main(args)} in the game class loader unless it already runs there; true if it ran it. */
    public static boolean launch(Class<?> main, String[] args) {
        if (main.getClassLoader() instanceof Knot) return false;
        runInGame(main, "main", (Object) args);
        return true;
    }

    /**
     * Calls the static method {@code name} of {@code owner} as loaded by the game class loader (so it
     * runs against the mixed-in game) and returns its result; what it throws is thrown on.
     */
    public static Object runInGame(Class<?> owner, String name, Object... args) {
        try {
            for (Method m : Class.forName(owner.getName(), true, get()).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(owner.getName() + "." + name);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isGame(String name) {
        if (name.startsWith("net.fabricmc.loader.impl.launch.")) return false;
        for (String p : GAME) if (name.startsWith(p)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGame(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] b = bytes(name);
                if (b == null) throw new ClassNotFoundException(name);
                if (transformer != null) b = transformer.transformClassBytes(name, name, b);
                c = defineClass(name, b, 0, b.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The class file as found on the class path, or null. */
    byte[] bytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

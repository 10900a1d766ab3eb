/*
 * Runs a JUnit test class inside the game. The interceptor skips each @BeforeEach, test and
 * @AfterEach call that JUnit would make on its own instance. It collects that instance's @TempDir
 * values and hands only the class name, the test method name and those values to Knot.runInGame,
 * which calls run. run builds a new instance with the no-argument constructor and copies the
 * directories into fields matched by the same key. It then runs the before-each methods, the test
 * and the after-each methods on that instance, so JUnit's own object never runs the test body.
 */
package de.bradatix;

import net.fabricmc.loader.impl.launch.Knot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code @ExtendWith(InGame.class)}: the class's tests play the game as it runs, inside the game class
 * loader with the mods' mixins applied. Each test gets a fresh instance loaded there, with this
 * instance's {@code @TempDir} paths; its {@code @BeforeEach} methods, the test and its
 * {@code @AfterEach} methods run on it.
 */
public final class InGame implements InvocationInterceptor {

    @Override
    public void interceptBeforeEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) {
        // Skipped because run calls the @BeforeEach methods on the in-game instance; letting JUnit
        // call them as well would run each one a second time on an object the test never uses.
        invocation.skip();
    }

    @Override
    public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) {
        // Skipped for the same reason; run calls the @AfterEach methods itself, even after a
        // failure.
        invocation.skip();
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) throws IllegalAccessException {
        invocation.skip();
        Object test = context.getTarget().orElseThrow();
        Map<String, Object> dirs = new HashMap<>();
        // Walks up to but not into Object, so @TempDir fields declared in a superclass are carried
        // across too.
        for (Class<?> c = test.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(TempDir.class)) continue;
                f.setAccessible(true);
                // The key is the declaring class name, a dot and the field name, e.g.
                // de.bradatix.StartTest.dir, so same-named fields in a class and its superclass
                // stay apart; run rebuilds the same key.
                dirs.put(c.getName() + "." + f.getName(), f.get(test));
            }
        }
        Knot.runInGame(InGame.class, "run", test.getClass().getName(), context.getExecutable().getName(), dirs);
    }

    /** In the game class loader: the test's lifecycle on a fresh instance. */
    static void run(String name, String testMethod, Map<String, Object> dirs) throws Throwable {
        // Class.forName uses the loader of the calling class, so the test class comes from the
        // same loader as this run method.
        Class<?> type = Class.forName(name);
        // The class needs a no-argument constructor; setAccessible lets package-private test
        // classes be built.
        var ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object test = ctor.newInstance();
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            // addFirst puts superclasses ahead, e.g. [GameTest, SaveAndSyncTest], which is the
            // @BeforeEach order; the reversed list gives the @AfterEach order.
            classes.addFirst(c);
            for (Field f : c.getDeclaredFields()) {
                if (!dirs.containsKey(c.getName() + "." + f.getName())) continue;
                f.setAccessible(true);
                f.set(test, dirs.get(c.getName() + "." + f.getName()));
            }
        }
        try {
            for (Class<?> c : classes) call(test, c, BeforeEach.class);
            // With no parameter types, the test method must be declared on the test class itself
            // and take no arguments.
            Method m = type.getDeclaredMethod(testMethod);
            m.setAccessible(true);
            m.invoke(test);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so a failure from a @BeforeEach method or from the
            // test surfaces as itself.
            throw e.getCause();
        } finally {
            // Runs even when setup or the test threw; an exception thrown here replaces the one
            // already on its way out.
            for (Class<?> c : classes.reversed()) call(test, c, AfterEach.class);
        }
    }

    private static void call(Object test, Class<?> c, Class<? extends java.lang.annotation.Annotation> phase)
            throws ReflectiveOperationException {
        // The order among the methods of one class follows getDeclaredMethods, which Java does not
        // specify.
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(phase)) continue;
            m.setAccessible(true);
            m.invoke(test);
        }
    }
}

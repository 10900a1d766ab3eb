// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

/**
 * A list of listeners of one callback type {@code T}. {@link #invoker()} gives a {@code T} that
 * calls every listener registered so far, in registration order.
 */
public final class Event<T> {

    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    /** Use {@link EventFactory#createArrayBacked}. */
    @SuppressWarnings("unchecked")
    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(listeners.clone());
    }

    /** Adds a listener; it runs after the ones registered before it. */
    public synchronized void register(T listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners = Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = listener;
        invoker = invokerFactory.apply(listeners.clone());
    }

    /** The callback that fires the event to all listeners. */
    public T invoker() {
        return invoker;
    }
}

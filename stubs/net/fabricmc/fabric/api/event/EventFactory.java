// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

/** Creates {@link Event}s. */
public final class EventFactory {

    private EventFactory() {
    }

    /**
     * @param type           the callback interface (the array element type)
     * @param invokerFactory builds the invoker from the current listeners (a fresh array each time)
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}

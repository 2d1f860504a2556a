// Stand-in for Fabric API's Event: listeners in registration order behind one invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public abstract class Event<T> {
    protected final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public abstract T invoker();

    /** The factory turns the live listener list into one callback that calls them in order. */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        return new Event<>() {
            private final T invoker = invokerFactory.apply(listeners);

            @Override
            public T invoker() {
                return invoker;
            }
        };
    }
}

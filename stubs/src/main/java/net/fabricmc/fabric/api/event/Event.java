// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: listeners and the invoker that calls them.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    /** The callback that runs every registered listener in order. */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}

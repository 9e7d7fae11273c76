// Stand-in of the host API (Forge): an event bus.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, an object its instance ones. */
    void register(Object target);

    /** Calls every listener of the event's type (or a supertype). */
    void post(Event event);
}

// Stand-in of the host API (Forge): client connection events.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Fired when the client player has joined a server. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}

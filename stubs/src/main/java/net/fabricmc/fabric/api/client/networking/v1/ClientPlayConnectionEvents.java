// Stand-in for Fabric API's ClientPlayConnectionEvents: fired when the stand-in client joins or leaves a server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(listeners -> (handler, sender, client) -> listeners.forEach(listener -> listener.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT = Event.create(listeners -> (handler, client) -> listeners.forEach(listener -> listener.onPlayDisconnect(handler, client)));

    private ClientPlayConnectionEvents() {
    }

    /** The stand-in has no network layer, so the connection handler and packet sender are plain objects. */
    @FunctionalInterface
    public interface Join {
        void onPlayReady(Object handler, Object sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(Object handler, Minecraft client);
    }
}

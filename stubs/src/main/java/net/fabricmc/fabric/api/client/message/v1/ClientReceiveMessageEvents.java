// Stand-in for Fabric API's ClientReceiveMessageEvents: fired when the stand-in client receives a system chat line.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = Event.create(listeners -> (message, overlay) -> listeners.forEach(listener -> listener.onReceiveGameMessage(message, overlay)));

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}

// Stand-in for the game client's LocalPlayer: the player's inventory and chat output.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class LocalPlayer {
    private final Inventory inventory = new Inventory();

    public Inventory getInventory() {
        return inventory;
    }

    /** Shows the line in chat, which the stand-in prints on standard output. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().chat.add(message.getString());
        System.out.println("[Chat] " + message.getString());
    }
}

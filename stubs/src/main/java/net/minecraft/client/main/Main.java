// Stand-in for the game's launcher: starts the mod under the stand-in loader, joins a server, opens the inventory and saves one frame.
package net.minecraft.client.main;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

public final class Main {
    private static final String DEFAULT_REALM_LINE = "ᴡᴇʟᴄᴏᴍᴇ ᴛᴏ ᴛʜᴇ ᴇʟʏsɪᴜᴍ ʀᴇᴀʟᴍ";

    private Main() {
    }

    /** The first argument, when given, is the chat line the server sends instead of the Elysium greeting. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        FabricLoaderImpl.INSTANCE.startClient();
        Minecraft client = Minecraft.getInstance();
        client.joinServer();
        client.receiveMessage(Component.literal(args.length > 0 ? args[0] : DEFAULT_REALM_LINE));
        client.setScreen(new InventoryScreen(client.player));
        client.tick();
        client.drawFrame(0, 0);
        Path png = client.saveScreenshot();
        System.out.println("Chat:");
        client.chat.forEach(line -> System.out.println("  " + line));
        System.out.println("Frame: " + png);
    }
}

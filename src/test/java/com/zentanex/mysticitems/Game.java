package com.zentanex.mysticitems;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * The game as the tests drive it: the stand-in loader starts the mod once per JVM in a fresh game dir, and the
 * stand-in client joins a server, receives chat, opens screens and takes clicks at the overlay's layout
 * (854 x 480 at UI scale 1: the catalog at x 79, the other panels at x 525, all at y 36 and 300 high).
 */
final class Game {
    static final String ELYSIUM = "ᴡᴇʟᴄᴏᴍᴇ ᴛᴏ ᴛʜᴇ ᴇʟʏsɪᴜᴍ ʀᴇᴀʟᴍ";
    static final int CATALOG_X = 79;
    static final int SIDE_X = 525;
    static final int PANEL_Y = 36;
    /** y of the first catalog row; rows are 22 apart. */
    static final int CATALOG_ROWS_Y = 140;
    /** y of the first row of the tracked and upgrade lists. */
    static final int MANAGED_ROWS_Y = 82;
    /** y of the first row of the sets and crates lists. */
    static final int GROUP_ROWS_Y = 62;
    static final int F8 = 297;

    final Minecraft client = Minecraft.getInstance();
    final Path dir;

    Game(Path gameDir) throws ReflectiveOperationException {
        System.setProperty("game.dir", gameDir.toString());
        dir = gameDir.resolve("config/mystic-tracker");
        FabricLoaderImpl.INSTANCE.startClient();
        client.joinServer();
    }

    /** Starts the mod in Elysium with the inventory open. */
    static Game inElysium(Path gameDir) throws ReflectiveOperationException {
        Game game = new Game(gameDir);
        game.chat(ELYSIUM);
        game.openInventory();
        return game;
    }

    void chat(String line) {
        client.receiveMessage(Component.literal(line));
    }

    void openInventory() {
        client.setScreen(new InventoryScreen(client.player));
    }

    List<String> frame() {
        return frame(0, 0);
    }

    List<String> frame(int mouseX, int mouseY) {
        return client.drawFrame(mouseX, mouseY).drawnText;
    }

    void click(int x, int y) {
        client.mouseClick(x, y, 0);
        client.mouseRelease(x, y, 0);
    }

    /** Presses at one point, drags to another and releases there. */
    void drag(int fromX, int fromY, int toX, int toY) {
        client.mouseClick(fromX, fromY, 0);
        client.mouseDrag(toX, toY, 0, toX - fromX, toY - fromY);
        client.mouseRelease(toX, toY, 0);
    }

    void type(String text) {
        for (char c : text.toCharArray()) client.charTyped(c);
    }

    void pressF8() {
        client.keyPress(F8);
        client.tick();
        client.keyRelease(F8);
        client.tick();
    }

    String lastChat() {
        return client.chat.get(client.chat.size() - 1);
    }

    JsonObject read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The catalog store alone, in Elysium, over the given database JSON (the bundled one when null). */
    static MysticCatalogData catalog(Path gameDir, String database) throws IOException {
        System.setProperty("game.dir", gameDir.toString());
        MysticServerScope.observeServerMessage(ELYSIUM);
        if (database != null) {
            Path root = Files.createDirectories(gameDir.resolve("config/mystic-tracker"));
            Files.writeString(root.resolve("database.json"), database);
            Files.writeString(root.resolve(".bundled-database-version"), "1.0.0");
        }
        MysticCatalogData data = new MysticCatalogData();
        data.load();
        return data;
    }

    /** A named stack with lore and, when given, the custom data id a server's item plugin writes. */
    static ItemStack stack(String itemId, String name, String customId, String... lore) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId)));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        if (customId != null) stack.set(DataComponents.CUSTOM_DATA, "{PublicBukkitValues:{\"executableitems:ei-id\":\"" + customId + "\"}}");
        stack.set(DataComponents.LORE, new ItemLore(Arrays.stream(lore).map(line -> (Component) Component.literal(line)).toList()));
        return stack;
    }
}

// Stand-in for the game client's Item: an item type known by its id, named after it.
package net.minecraft.world.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;

    public Item(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    /** "diamond_sword" reads "Diamond Sword". */
    public Component getName() {
        // Unlike the game's translatable item names, this stub builds a literal name by
        // title-casing the id path.
        return Component.literal(titleCase(id.getPath()));
    }

    static String titleCase(String id) {
        StringBuilder out = new StringBuilder();
        for (String word : id.split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    public interface TooltipContext {
        static TooltipContext of(ClientLevel level) {
            return new TooltipContext() {
            };
        }
    }
}

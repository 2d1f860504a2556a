// Stand-in for the game client's BuiltInRegistries: every minecraft: item id is known (made on first lookup), other namespaces give the default, air.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>() {
        private final Map<Identifier, Item> items = new HashMap<>();

        @Override
        public Identifier getKey(Item item) {
            return item.id();
        }

        @Override
        public synchronized Item getValue(Identifier id) {
            return items.computeIfAbsent(id.getNamespace().equals("minecraft") ? id : Identifier.parse("minecraft:air"), Item::new);
        }
    };

    private BuiltInRegistries() {
    }
}

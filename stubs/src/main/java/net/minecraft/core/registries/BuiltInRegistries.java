// Stand-in for the game client's BuiltInRegistries: every minecraft: item id is known (made on first lookup), other namespaces are not.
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
            return id.getNamespace().equals("minecraft") ? items.computeIfAbsent(id, Item::new) : null;
        }
    };

    private BuiltInRegistries() {
    }
}

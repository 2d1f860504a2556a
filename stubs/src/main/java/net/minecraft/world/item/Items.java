// Stand-in for the game client's Items: the items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:air"));
    public static final Item BARRIER = BuiltInRegistries.ITEM.getValue(Identifier.parse("minecraft:barrier"));

    private Items() {
    }
}

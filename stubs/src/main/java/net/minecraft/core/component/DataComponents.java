// Stand-in for the game client's DataComponents: the item components the mod and the host use.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /** The stand-in keeps custom data as the SNBT text the game prints for it. */
    public static final DataComponentType<String> CUSTOM_DATA = type("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = type("custom_name");
    public static final DataComponentType<ItemLore> LORE = type("lore");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = type("enchantments");
    public static final DataComponentType<Boolean> UNBREAKABLE = type("unbreakable");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = type("custom_model_data");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> type(String path) {
        String id = "minecraft:" + path;
        return new DataComponentType<>() {
            @Override
            public String toString() {
                return id;
            }
        };
    }
}

// Stand-in for the game client's ItemStack: an item, a count and components, with the hover name and tooltip lines the game builds from them.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private static final String[] LEVELS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private final Item item;
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Only the count decides emptiness here, while the game also treats a stack of air as empty.
     */
    public boolean isEmpty() {
        return count <= 0;
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    /** The custom name when set, else the item's own name. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : item.getName();
    }

    /**
     * Returns a map object that can only be printed with the set components, unlike the game's
     * map, which can be queried.
     */
    public DataComponentMap getComponents() {
        StringJoiner text = new StringJoiner(", ", "{", "}");
        components.forEach((type, value) -> text.add(type + "=>" + value));
        String printed = text.toString();
        return new DataComponentMap() {
            @Override
            public String toString() {
                return printed;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }

    /** The name, one line per enchantment, the lore lines, then "Unbreakable". */
    public List<Component> getTooltipLines(Item.TooltipContext context, LocalPlayer player, TooltipFlag flag) {
        // Builds a fixed, short set of lines, with enchantment names title-cased from their ids
        // rather than translated as the game does.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
        if (enchantments != null) {
            enchantments.levels().forEach((id, level) -> lines.add(Component.literal(
                    Item.titleCase(id) + " " + (level >= 1 && level <= LEVELS.length ? LEVELS[level - 1] : level))));
        }
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        if (has(DataComponents.UNBREAKABLE)) lines.add(Component.literal("Unbreakable"));
        return lines;
    }

    @Override
    public String toString() {
        return count + " " + BuiltInRegistries.ITEM.getKey(item);
    }
}

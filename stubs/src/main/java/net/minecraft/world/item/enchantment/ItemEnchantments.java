// Stand-in for the game client's ItemEnchantments component: levels by enchantment id, printed with their registry keys.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.StringJoiner;

public record ItemEnchantments(Map<String, Integer> levels) {
    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(", ", "{", "}");
        levels.forEach((id, level) -> text.add("ResourceKey[minecraft:enchantment / minecraft:" + id + "]=>" + level));
        return text.toString();
    }
}

// Stand-in for the game client's DataComponentType: a typed key that prints as its registry id.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}

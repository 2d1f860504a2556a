// Stand-in for the game client's DataComponentMap: a stack's components, printed as {type=>value, ...}.
package net.minecraft.core.component;

public interface DataComponentMap {
}

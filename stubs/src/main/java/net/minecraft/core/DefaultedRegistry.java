// Stand-in for the game client's DefaultedRegistry: lookups between ids and registered values.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface DefaultedRegistry<T> {
    Identifier getKey(T value);

    T getValue(Identifier id);
}

// Stand-in for the game client's FormattedCharSequence: text laid out for drawing, run by styled run.
package net.minecraft.util;

import java.util.function.BiConsumer;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    void forEachRun(BiConsumer<Style, String> run);
}

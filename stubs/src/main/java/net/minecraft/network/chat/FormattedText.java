// Stand-in for the game client's FormattedText: text that can be walked run by run with its style.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    String getString();

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}

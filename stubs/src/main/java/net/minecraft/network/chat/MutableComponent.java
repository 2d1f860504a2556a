// Stand-in for the game client's MutableComponent: a literal text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        visit((runStyle, run) -> {
            out.append(run);
            return Optional.empty();
        }, Style.EMPTY);
        return out.toString();
    }

    /** Visits this text, then each sibling, each with its style merged over the parent's; stops at the first answer. */
    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style merged = style.applyTo(parent);
        Optional<T> result = consumer.accept(merged, text);
        for (int i = 0; result.isEmpty() && i < siblings.size(); i++) result = siblings.get(i).visit(consumer, merged);
        return result;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        // Runs keep their logical order, whereas the game reorders bidirectional text through the
        // current language.
        return run -> visit((runStyle, part) -> {
            if (!part.isEmpty()) run.accept(runStyle, part);
            return Optional.empty();
        }, Style.EMPTY);
    }

    @Override
    public String toString() {
        return "literal{" + text + "}" + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}

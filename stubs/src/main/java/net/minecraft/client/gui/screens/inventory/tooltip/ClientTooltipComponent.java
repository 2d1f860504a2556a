// Stand-in for the game client's ClientTooltipComponent: one tooltip line.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.util.FormattedCharSequence;

public interface ClientTooltipComponent {
    FormattedCharSequence text();

    static ClientTooltipComponent create(FormattedCharSequence text) {
        return () -> text;
    }
}

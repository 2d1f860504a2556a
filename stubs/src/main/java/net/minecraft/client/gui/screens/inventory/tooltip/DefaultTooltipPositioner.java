// Stand-in for the game client's DefaultTooltipPositioner: right of and above the pointer, moved left or up to stay on screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight) {
        int left = x + 12;
        if (left + tooltipWidth > screenWidth) left = Math.max(4, x - 16 - tooltipWidth);
        int top = Math.max(4, Math.min(y - 12, screenHeight - tooltipHeight - 4));
        return new Vector2i(left, top);
    }
}

// Stand-in for the game client's TooltipFlag.
package net.minecraft.world.item;

@FunctionalInterface
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}

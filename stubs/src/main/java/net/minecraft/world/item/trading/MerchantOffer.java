// Stand-in for the game client's MerchantOffer: one trade with up to two costs and a result.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack costB;
    private final ItemStack result;
    private final int uses;
    private final int maxUses;

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
    }

    /**
     * Returns the stored stack, with none of the game's demand or special-price changes to its
     * count.
     */
    public ItemStack getCostA() {
        return costA;
    }

    public ItemStack getCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }
}

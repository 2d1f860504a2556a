// Stand-in for the game client's MerchantMenu: two payment slots and a result slot above the player's, with the merchant's offers.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.MerchantOffer;

public class MerchantMenu extends AbstractContainerMenu {
    private final List<MerchantOffer> offers;

    public MerchantMenu(Inventory inventory, List<MerchantOffer> offers) {
        this.offers = offers;
        addSlots(new SimpleContainer(3));
        addPlayerSlots(inventory);
    }

    public List<MerchantOffer> getOffers() {
        return offers;
    }
}

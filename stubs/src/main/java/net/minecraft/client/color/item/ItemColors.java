// Stand-in of the host API (Minecraft): the client's item colour handlers, one per item.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    /** register: the handler for each of the items. */
    public void m_92689_(ItemColor color, Item... items) {
        for (Item item : items) colors.put(item, color);
    }

    /** getColor: -1 (no tint) for an item with no handler. */
    public int m_92676_(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.m_41720_());
        return color == null ? -1 : color.m_92671_(stack, tintIndex);
    }
}

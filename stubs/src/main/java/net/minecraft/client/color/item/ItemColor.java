// Stand-in of the host API (Minecraft): the colour of an item stack's tinted layer.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    /** getColor: 0xRRGGBB for the layer with this tint index. */
    int m_92671_(ItemStack stack, int tintIndex);
}

// Stand-in of the host API (Minecraft): a player's 36 main slots, the selected hotbar slot and the off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items (main slots, hotbar first). */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** offhand. */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected hotbar slot. */
    public int f_35977_;

    /** getContainerSize: main slots plus the off hand. */
    public int m_6643_() { return f_35974_.size() + f_35976_.size(); }

    /** getItem / setItem over main slots then the off hand. */
    public ItemStack m_8020_(int slot) {
        return slot < f_35974_.size() ? f_35974_.get(slot) : f_35976_.get(slot - f_35974_.size());
    }
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < f_35974_.size()) f_35974_.set(slot, stack);
        else f_35976_.set(slot - f_35974_.size(), stack);
    }

    /** getSelected. */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }
}

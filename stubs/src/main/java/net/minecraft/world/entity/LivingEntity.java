// Stand-in of the host API (Minecraft): an entity that can hold items.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    /** getItemInHand: nothing for a plain living entity. */
    public ItemStack m_21120_(InteractionHand hand) { return ItemStack.f_41583_; }
}

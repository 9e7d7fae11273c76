// Stand-in of the host API (Minecraft): an entity with health that can hold items.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = 20.0F;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    /** setHealth. */
    public void m_21153_(float h) { health = Math.max(0, h); }

    /** isAlive: not removed and health left. */
    @Override public boolean m_6084_() { return !m_213877_() && health > 0; }

    /** getItemInHand: nothing for a plain living entity. */
    public ItemStack m_21120_(InteractionHand hand) { return ItemStack.f_41583_; }
}

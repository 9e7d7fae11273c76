// Stand-in of another mod's API (Create Big Cannons): a big-cannon shell that takes a fuze.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class FuzedBigCannonProjectile extends AbstractBigCannonProjectile {
    private ItemStack fuze = ItemStack.f_41583_;

    protected FuzedBigCannonProjectile(EntityType<?> type, Level level) { super(type, level); }
}

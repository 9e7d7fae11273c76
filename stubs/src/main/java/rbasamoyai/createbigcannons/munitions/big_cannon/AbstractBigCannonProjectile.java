// Stand-in of another mod's API (Create Big Cannons): a big-cannon shell.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public abstract class AbstractBigCannonProjectile extends AbstractCannonProjectile {
    protected AbstractBigCannonProjectile(EntityType<?> type, Level level) { super(type, level); }
}

// Stand-in of another mod's API (CBC Modern Warfare): a medium-cannon shell.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public abstract class AbstractMediumcannonProjectile extends AbstractCannonProjectile {
    protected AbstractMediumcannonProjectile(EntityType<?> type, Level level) { super(type, level); }
}

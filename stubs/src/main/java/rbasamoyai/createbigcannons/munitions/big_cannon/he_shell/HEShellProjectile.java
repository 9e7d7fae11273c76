// Stand-in of another mod's API (Create Big Cannons): the high-explosive big-cannon shell.
package rbasamoyai.createbigcannons.munitions.big_cannon.he_shell;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBigCannonProjectile;

public class HEShellProjectile extends FuzedBigCannonProjectile {
    public HEShellProjectile(EntityType<?> type, Level level) { super(type, level); }
}

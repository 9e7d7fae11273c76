// Stand-in of another mod's API (Create Big Cannons): the cannon mount block (it carries a block entity).
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;

public class CannonMountBlock extends Block implements EntityBlock {
}

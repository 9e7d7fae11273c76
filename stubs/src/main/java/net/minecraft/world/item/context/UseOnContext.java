// Stand-in of the host API (Minecraft): a use of the held item on a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final ItemStack stack;
    private final BlockHitResult hit;

    /** The player's use, in their level, with the stack in the given hand. */
    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.level = player.m_9236_();
        this.player = player;
        this.stack = player.m_21120_(hand);
        this.hit = hit;
    }

    /** getLevel. */
    public Level m_43725_() { return level; }

    /** getClickedPos. */
    public BlockPos m_8083_() { return hit.m_82425_(); }

    /** getPlayer. */
    public Player m_43723_() { return player; }

    /** getItemInHand. */
    public ItemStack m_43722_() { return stack; }
}

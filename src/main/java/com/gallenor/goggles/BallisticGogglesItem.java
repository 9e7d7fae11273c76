/*
 * Cannon-mount linking goggles item. Using it on a cannon mount adds a link to the stack's data,
 * or removes one while sneaking, through GoggleLinkManager. Using it in the air looks up the
 * nearest stored spall path and sends it to that player's client. Link changes and replays run
 * only on the server; the client side returns early without touching stack data. The tooltip
 * describes these actions and shows the current link count.
 */
package com.gallenor.goggles;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Goggles that can be linked to cannon mounts.
 *
 * <p><b>Linking.</b> Right-click a cannon mount to link it, sneak-right-click to unlink it.
 * A goggle item holds up to {@link GoggleLinkManager#MAX_LINKS} links; the link identity is
 * built by {@link GoggleLinkManager}.
 *
 * <p>Right-clicking the air sends the nearest stored spall path to the player for replay.
 */
public class BallisticGogglesItem extends Item {

    public BallisticGogglesItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Player player = context.m_43723_();
        if (player == null) return InteractionResult.PASS;

        BlockState state = level.m_8055_(pos);
        // isCannonMount needs a block entity and a block class name containing CannonMountBlock.
        // Any other block returns PASS so other interactions can handle the click.
        if (!GoggleLinkManager.isCannonMount(state)) return InteractionResult.PASS;

        // The client only reports success; the link itself is changed on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        ItemStack stack = context.m_43722_();
        // Sneaking chooses removal; a plain click adds a link.
        if (player.m_6144_()) {
            // removeLink rebuilds the mount's identity and removes only a stored link equal to it,
            // so dimension, ship id, offset and fallback position must all match.
            if (GoggleLinkManager.removeLink(stack, (ServerLevel) level, pos)) {
                // The count is read after removal, so it shows the new total.
                player.m_5661_(Component.m_237113_("Goggle link removed. ("
                        + GoggleLinkManager.linkCount(stack) + " linked)"), true);
            } else {
                player.m_5661_(Component.m_237113_("This cannon mount was not linked."), true);
            }
        } else {
            // addLink checks "already" before "full", so clicking a mount that is already linked
            // reports "already" even when all MAX_LINKS slots are used.
            String result = GoggleLinkManager.addLink(stack, (ServerLevel) level, pos);
            switch (result) {
                case "linked" -> player.m_5661_(Component.m_237113_(
                        "Cannon mount linked to these goggles. ("
                        + GoggleLinkManager.linkCount(stack)
                        + " linked) Their shells will now show your artillery and x-ray views."), true);
                case "already" -> player.m_5661_(Component.m_237113_(
                        "This cannon mount is already linked."), true);
                case "full" -> player.m_5661_(Component.m_237113_(
                        "These goggles cannot hold more than "
                                + GoggleLinkManager.MAX_LINKS + " links."), true);
                // addLink only returns the three handled strings, so this branch sends no message.
                default -> { }
            }
        }
        // Returned for every cannon mount on the server, including when nothing changed.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The path lookup and packet send happen only on the server side.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        // The bound server types are needed for the path lookup and for reaching the player's
        // connection in sendTo.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // Replay the stored spall path nearest to the player's eyes.
            com.gallenor.ballistics.SpallPathStore.Record record =
                    com.gallenor.ballistics.SpallPathStore.nearest(
                            sl, player.m_146892_(),
                            com.gallenor.config.TBConfig.SPALL_PATH_GOGGLE_RADIUS.get());
            // A null record means no stored path within the configured radius of the player's eye
            // position.
            if (record == null) {
                player.m_5661_(Component.m_237113_("No stored spall path nearby. "
                        + "Fire an AP shell that spalls first."), true);
                return InteractionResultHolder.m_19090_(stack);
            }
            // With no network channel, nothing is sent and no message is shown.
            if (com.gallenor.network.TBNetwork.CHANNEL != null) {
                // The packet carries the path points, the point count of each ray and the
                // configured render duration in ticks.
                com.gallenor.network.TBNetwork.CHANNEL.sendTo(
                        new com.gallenor.network.ClientboundSpallPathPacket(
                                record.points(), record.rayPointCounts(),
                                com.gallenor.config.TBConfig.SPALL_PATH_RENDER_TICKS.get()),
                        sp.f_8906_.f_9742_,
                        net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT);
            }
            return InteractionResultHolder.m_19090_(stack);
        }
        // Reached only when the level or player is not a server instance.
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // linkCount skips stored entries that lack Dim or FallbackPos, so the tooltip shows only
        // loadable links.
        int linked = GoggleLinkManager.linkCount(stack);
        tooltip.add(Component.m_237113_("§7Right-click a cannon mount to link its shells to these goggles."));
        tooltip.add(Component.m_237113_("§7Sneak right-click a linked mount to unlink it."));
        tooltip.add(Component.m_237113_("§7Right-click the air to replay the last spall path nearby."));
        // Pluralised by count: 1 gives "1 cannon mount linked", 3 gives "3 cannon mounts linked".
        tooltip.add(Component.m_237113_(linked == 0
                ? "§8No cannon mounts linked"
                : "§b" + linked + " cannon mount" + (linked == 1 ? "" : "s") + " linked"));
    }
}

package com.gallenor.command;

import com.gallenor.debug.ShellHitDebug;
import com.gallenor.debug.TBProjectileSlowdown;
import com.gallenor.goggles.GogglesDebug;
import com.gallenor.network.ClientboundTestRayPacket;
import com.gallenor.network.TBNetwork;
import com.gallenor.util.ContraptionCompat;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

/**
 * The server's debug commands:
 * <ul>
 *   <li>{@code /goggles debug} &mdash; toggles the {@link GogglesDebug} flight view for the player</li>
 *   <li>{@code /ctb shelldebug <seconds>} &mdash; {@link ShellHitDebug} verdicts for that long</li>
 *   <li>{@code /ctb raycast} &mdash; {@link ContraptionCompat#raycastDebug} along the player's look</li>
 *   <li>{@code /ctb trace <seconds>} &mdash; per-ray contraption tracing in the log</li>
 *   <li>{@code /ctb testray} &mdash; a ray along the look, drawn on the client with the blocks it passed</li>
 *   <li>{@code /ctb slowdown <factor>} &mdash; {@link TBProjectileSlowdown} (1 = off)</li>
 * </ul>
 */
public final class TBCommands {

    /** Reach of the raycast and test-ray commands, in blocks. */
    private static final double REACH = 64.0;

    private TBCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("goggles")
                .then(Commands.m_82127_("debug").executes(ctx -> {
                    boolean on = GogglesDebug.toggle(ctx.getSource().m_81375_());
                    reply(ctx, "Goggles debug " + (on ? "ON" : "OFF"));
                    return 1;
                })));
        dispatcher.register(Commands.m_82127_("ctb")
                .then(Commands.m_82127_("shelldebug")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 3600)).executes(ctx -> {
                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                            ShellHitDebug.toggle(ctx.getSource().m_81375_(), seconds);
                            reply(ctx, "Shell hit debug " + (seconds > 0 ? "on for " + seconds + " s" : "off"));
                            return 1;
                        })))
                .then(Commands.m_82127_("raycast").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    Vec3 eye = player.m_146892_();
                    ContraptionCompat.raycastDebug(player.m_9236_(), eye,
                            eye.m_82549_(player.m_20154_().m_82490_(REACH)), ctx.getSource());
                    return 1;
                }))
                .then(Commands.m_82127_("trace")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 3600)).executes(ctx -> {
                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                            ContraptionCompat.setTraceSeconds(seconds);
                            reply(ctx, "Contraption ray trace " + (seconds > 0 ? "on for " + seconds + " s" : "off"));
                            return 1;
                        })))
                .then(Commands.m_82127_("testray").executes(TBCommands::testRay))
                .then(Commands.m_82127_("slowdown")
                        .then(Commands.m_82129_("factor", IntegerArgumentType.integer(1, 100)).executes(ctx -> {
                            TBProjectileSlowdown.setFactor(IntegerArgumentType.getInteger(ctx, "factor"));
                            reply(ctx, "Shell slowdown x" + TBProjectileSlowdown.factor());
                            return 1;
                        }))));
    }

    /**
     * Clips a ray from the player's eye along the look and sends it to the player with every
     * block cell it passed up to the hit (or the reach), each as box min, box max and centre.
     */
    private static int testRay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Vec3 from = player.m_146892_();
        Vec3 to = from.m_82549_(player.m_20154_().m_82490_(REACH));
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        boolean hasHit = hit.m_6662_() == HitResult.Type.BLOCK;
        List<BlockPos> cells = cellsAlong(from, to, hasHit ? hit.m_82425_() : null);
        double[] data = new double[cells.size() * 9];
        for (int i = 0; i < cells.size(); i++) {
            BlockPos p = cells.get(i);
            double x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
            System.arraycopy(new double[] { x, y, z, x + 1, y + 1, z + 1, x + 0.5, y + 0.5, z + 0.5 }, 0,
                    data, i * 9, 9);
        }
        if (TBNetwork.CHANNEL != null && player.f_8906_ != null) {
            TBNetwork.CHANNEL.sendTo(new ClientboundTestRayPacket(from, to, hasHit,
                            hasHit ? hit.m_82450_() : null, data, cells.size()),
                    player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
        reply(ctx, hasHit ? "Test ray hit " + hit.m_82425_() + " after " + cells.size() + " blocks"
                : "Test ray missed (" + cells.size() + " blocks)");
        return 1;
    }

    /** Block cells the segment passes in order, ending at {@code stop} when given. */
    private static List<BlockPos> cellsAlong(Vec3 from, Vec3 to, BlockPos stop) {
        List<BlockPos> out = new ArrayList<>();
        BlockGetter.m_151361_(from, to, out, (cells, pos) -> {
            cells.add(pos.m_7949_());
            return pos.equals(stop) ? cells : null;
        }, cells -> cells);
        return out;
    }

    private static void reply(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(text), false);
    }
}

/*
 * Registers on the client dispatcher when the client command event fires. The command's handler
 * reads the seconds, passes them to ClientContraptionViz and echoes the new state back to the
 * player.
 */
package com.gallenor.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only debug command: {@code /ctb viz <seconds>} shows {@link ClientContraptionViz} for that long. */
@Mod.EventBusSubscriber(modid = "gallenor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientDebugCommands {

    private ClientDebugCommands() {}

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ctb")
                .then(Commands.m_82127_("viz")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0, 3600)).executes(ctx -> {
                            int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
                            ClientContraptionViz.activate(seconds);
                            // A value of 0 is reported as off rather than as on for 0 s.
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "Contraption viz " + (seconds > 0 ? "on for " + seconds + " s" : "off")), false);
                            return 1;
                        }))));
    }
}

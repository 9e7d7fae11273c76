// Stand-in of the host API (Minecraft): who runs a command (a player or the console) and the replies it got.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    /** Replies sent back to the source, oldest first. */
    public final List<Component> replies = new ArrayList<>();

    /** A source run by {@code entity} (null: the console). */
    public CommandSourceStack(Entity entity) {
        this.entity = entity;
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** sendSuccess: the message is built and kept as a reply. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { replies.add(message.get()); }
}

package com.gallenor.network;

import com.gallenor.hitcam.StreamPreferences;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server stream opt-ins, stored per player in {@link StreamPreferences}: {@code terrain}
 * is its artillery stream (terrain chunks around the shell), {@code terminal} its terminal stream.
 */
public record ServerboundStreamPreferencePacket(boolean terrain, boolean terminal) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(terrain);
        buf.writeBoolean(terminal);
    }

    public static ServerboundStreamPreferencePacket decode(FriendlyByteBuf buf) {
        return new ServerboundStreamPreferencePacket(buf.readBoolean(), buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only the sending player's entry changes; a packet without a sender is dropped.
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) StreamPreferences.set(sender.m_20148_(), terrain, terminal);
        });
        ctx.get().setPacketHandled(true);
    }
}

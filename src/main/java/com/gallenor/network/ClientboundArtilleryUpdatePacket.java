/*
 * Relays one tracked shell's state from the server to the client. encode writes the five
 * components in declaration order, decode reads them back in the same order, and handle passes the
 * record to the client handler handleArtilleryUpdate.
 */
package com.gallenor.network;

import static com.gallenor.network.ClientboundTerminalBallisticsPacket.readVec3;
import static com.gallenor.network.ClientboundTerminalBallisticsPacket.writeVec3;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client relay of a tracked shell: entity id, entity type key ("" when removed),
 * position and velocity, and whether the shell is gone.
 */
public record ClientboundArtilleryUpdatePacket(int entityId, String typeKey, Vec3 pos, Vec3 vel, boolean removed) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        // decode passes the same limit of 128 when it reads this string; keep the two equal so
        // that both sides agree.
        buf.m_130072_(typeKey, 128);
        writeVec3(buf, pos);
        writeVec3(buf, vel);
        buf.writeBoolean(removed);
    }

    public static ClientboundArtilleryUpdatePacket decode(FriendlyByteBuf buf) {
        return new ClientboundArtilleryUpdatePacket(buf.m_130242_(), buf.m_130136_(128),
                readVec3(buf), readVec3(buf), buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        TBNetwork.handleOnClient(ctx, "handleArtilleryUpdate", this);
    }
}

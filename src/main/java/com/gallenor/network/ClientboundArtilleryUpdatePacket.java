package com.gallenor.network;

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
        buf.m_130072_(typeKey, 128);
        buf.writeDouble(pos.f_82479_); buf.writeDouble(pos.f_82480_); buf.writeDouble(pos.f_82481_);
        buf.writeDouble(vel.f_82479_); buf.writeDouble(vel.f_82480_); buf.writeDouble(vel.f_82481_);
        buf.writeBoolean(removed);
    }

    public static ClientboundArtilleryUpdatePacket decode(FriendlyByteBuf buf) {
        return new ClientboundArtilleryUpdatePacket(buf.m_130242_(), buf.m_130136_(128),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        TBNetwork.handleOnClient(ctx, "handleArtilleryUpdate", this);
    }
}

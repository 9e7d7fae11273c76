package com.gallenor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client request to follow a shell with the artillery cam. {@code rebind} is true when
 * the same shell came back as a new entity (rebind after a chunk reload) rather than a new shot.
 */
public record ClientboundTrackProjectilePacket(int entityId, boolean rebind) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeBoolean(rebind);
    }

    public static ClientboundTrackProjectilePacket decode(FriendlyByteBuf buf) {
        return new ClientboundTrackProjectilePacket(buf.m_130242_(), buf.readBoolean());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        TBNetwork.handleOnClient(ctx, "handleTrackProjectile", this);
    }
}

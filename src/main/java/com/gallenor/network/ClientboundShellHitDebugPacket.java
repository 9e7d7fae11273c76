/*
 * Carries one shell-hit verdict to the client as three doubles and three strings, in one fixed
 * order on both sides. The record is then passed to handleShellHitDebug.
 */
package com.gallenor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server-to-client shell-hit verdict: hit point, shell type, verdict and detail text. */
public record ClientboundShellHitDebugPacket(double x, double y, double z, String shell, String verdict,
                                             String detail) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        buf.m_130072_(shell, 256);
        buf.m_130072_(verdict, 256);
        // detail has a limit of 1024, against 256 for the two shorter strings; decode passes the
        // same three limits in the same order.
        buf.m_130072_(detail, 1024);
    }

    public static ClientboundShellHitDebugPacket decode(FriendlyByteBuf buf) {
        return new ClientboundShellHitDebugPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.m_130136_(256), buf.m_130136_(256), buf.m_130136_(1024));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        TBNetwork.handleOnClient(ctx, "handleShellHitDebug", this);
    }
}

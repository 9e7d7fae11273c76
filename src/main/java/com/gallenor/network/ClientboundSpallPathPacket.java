package com.gallenor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client replay of a stored spall burst: flat XYZ points split per ray by
 * {@code rayPointCounts}, drawn for {@code renderTicks} client ticks.
 */
public record ClientboundSpallPathPacket(float[] points, int[] rayPointCounts, int renderTicks) {

    public void encode(FriendlyByteBuf buf) {
        buf.m_130089_(rayPointCounts);
        buf.m_130130_(points.length);
        for (float v : points) buf.writeFloat(v);
        buf.m_130130_(renderTicks);
    }

    public static ClientboundSpallPathPacket decode(FriendlyByteBuf buf) {
        int[] rayPointCounts = buf.m_130116_(buf.readableBytes());
        float[] points = new float[buf.m_130242_()];
        for (int i = 0; i < points.length; i++) points[i] = buf.readFloat();
        return new ClientboundSpallPathPacket(points, rayPointCounts, buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        TBNetwork.handleOnClient(ctx, "handleSpallPath", this);
    }
}

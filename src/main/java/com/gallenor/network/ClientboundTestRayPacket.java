/*
 * Sends one test ray to the client: two end points, a hit flag, an optional hit point and a flat
 * array of block data, followed by the block count. decode reads each field back in the order
 * encode wrote it, and handle passes the record to handleTestRay.
 */
package com.gallenor.network;

import static com.gallenor.network.ClientboundTerminalBallisticsPacket.readVec3;
import static com.gallenor.network.ClientboundTerminalBallisticsPacket.writeVec3;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client test ray: start and end, whether and where it hit, and the blocks it passed
 * as 9 doubles each (min x/y/z, max x/y/z, centre x/y/z), {@code blockCount} of them.
 */
public record ClientboundTestRayPacket(Vec3 from, Vec3 to, boolean hit, @Nullable Vec3 hitLocation,
                                       double[] blockData, int blockCount) {

    public void encode(FriendlyByteBuf buf) {
        writeVec3(buf, from);
        writeVec3(buf, to);
        buf.writeBoolean(hit);
        // hit and the presence of hitLocation are sent as two separate flags, so a hit without a
        // location, or a location without a hit, both survive the round trip.
        buf.writeBoolean(hitLocation != null);
        if (hitLocation != null) writeVec3(buf, hitLocation);
        // The array length is sent before the data, and blockCount after it. For 3 blocks the
        // array holds 27 doubles, 9 per block, and blockCount is 3.
        buf.m_130130_(blockData.length);
        for (double v : blockData) buf.writeDouble(v);
        buf.m_130130_(blockCount);
    }

    public static ClientboundTestRayPacket decode(FriendlyByteBuf buf) {
        Vec3 from = readVec3(buf), to = readVec3(buf);
        boolean hit = buf.readBoolean();
        Vec3 hitLocation = buf.readBoolean() ? readVec3(buf) : null;
        double[] blockData = new double[buf.m_130242_()];
        for (int i = 0; i < blockData.length; i++) blockData[i] = buf.readDouble();
        // The last read, for blockCount, sits inside the constructor call, after the array loop,
        // which keeps it in the order encode used.
        return new ClientboundTestRayPacket(from, to, hit, hitLocation, blockData, buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        TBNetwork.handleOnClient(ctx, "handleTestRay", this);
    }
}

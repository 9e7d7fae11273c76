/*
 * Sends one munition's goggle-link check to the client: a position, two texts and a
 * variable-length list of link entries. Fields are written and read in one fixed order, and the
 * record is then handed to handleGogglesDebug.
 */
package com.gallenor.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client goggles flight debug: where a munition joined, its short class name, its
 * outcome and the goggle links checked against it.
 */
public record ClientboundGogglesDebugPacket(double x, double y, double z, String className, String outcome,
                                            List<LinkDiag> links) {

    /** One goggle link: its resolved mount ({@code null} when unresolved, then dist is -1). */
    public record LinkDiag(@Nullable BlockPos resolved, double dist, boolean matched, String label) {}

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        buf.m_130072_(className, 256);
        buf.m_130072_(outcome, 256);
        // The count goes before the entries so that decode knows how many to read; an empty list
        // sends only this count.
        buf.m_130130_(links.size());
        for (LinkDiag l : links) {
            // A presence flag comes before the optional mount, so decode knows whether to read a
            // position; a null mount costs only the flag.
            buf.writeBoolean(l.resolved() != null);
            if (l.resolved() != null) buf.m_130064_(l.resolved());
            buf.writeDouble(l.dist());
            buf.writeBoolean(l.matched());
            buf.m_130072_(l.label(), 64);
        }
    }

    public static ClientboundGogglesDebugPacket decode(FriendlyByteBuf buf) {
        double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
        String className = buf.m_130136_(256);
        String outcome = buf.m_130136_(256);
        int count = buf.m_130242_();
        // The initial capacity is capped at 16, so a large count does not allocate up front; the
        // list still grows to hold all count entries.
        List<LinkDiag> links = new ArrayList<>(Math.min(count, 16));
        for (int i = 0; i < count; i++) {
            BlockPos resolved = buf.readBoolean() ? buf.m_130135_() : null;
            // Arguments are evaluated left to right, so dist, matched and label are read in the
            // order encode wrote them.
            links.add(new LinkDiag(resolved, buf.readDouble(), buf.readBoolean(), buf.m_130136_(64)));
        }
        return new ClientboundGogglesDebugPacket(x, y, z, className, outcome, links);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        TBNetwork.handleOnClient(ctx, "handleGogglesDebug", this);
    }
}

/*
 * Encodes packets into a Netty buffer and decodes them back, checking which fields survive as
 * given and which are capped or normalised: shape boxes, spall polylines, null lists, null block
 * ids and unknown anchors. roundTrip also requires decode to read exactly the bytes encode wrote,
 * so a misaligned field fails there.
 */
package com.gallenor.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gallenor.hitcam.HitcamSample;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.Anchor;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.Blast;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.CriticalEntry;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.EntityHit;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.Plate;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.Spall;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.SpallBlock;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The terminal report survives encode and decode. */
class TerminalBallisticsPacketTest {

    static ClientboundTerminalBallisticsPacket roundTrip(ClientboundTerminalBallisticsPacket p) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        p.encode(buf);
        ClientboundTerminalBallisticsPacket back = ClientboundTerminalBallisticsPacket.decode(buf);
        // Leftover bytes mean something was written that decode never read.
        assertEquals(0, buf.readableBytes(), "decode reads exactly what encode wrote");
        return back;
    }

    @Test
    void fullReportRoundTrip() {
        // Eleven boxes go in and MAX_SHAPE_BOXES come out, with box 7 intact.
        float[][] boxes = new float[11][];
        for (int i = 0; i < boxes.length; i++) boxes[i] = new float[] { i, 0, 0, i + 1, 1, 0.5F };
        Vec3 a = new Vec3(1.5, 64, -3.25), b = new Vec3(0, 0.6, -0.8);
        ClientboundTerminalBallisticsPacket p = new ClientboundTerminalBallisticsPacket(7, "cbc:ap_shell", "PEN 2 plates",
                Anchor.vs(a, b),
                List.of(new HitcamSample(1, 2, 3, 0, 0, 1), new HitcamSample(4, 5, 6, 1, 0, 0)),
                List.of(new Plate(a, "PENETRATED", 12.5, 3.3, true, 42, boxes)),
                List.of(new Spall(a, b, 0.9, 8, 12, List.of(new SpallBlock(b, true, false)),
                        new float[] { 0, 0, 0, 1, 1, 1 }, new int[] { 2 })),
                List.of(new EntityHit(99, b, 6.5F, true)),
                java.util.Arrays.asList(new CriticalEntry(a, null, true)),
                new Blast(a, 3.5F, true));

        ClientboundTerminalBallisticsPacket q = roundTrip(p);
        assertEquals(7, q.projectileId());
        assertEquals("cbc:ap_shell", q.entityTypeKey());
        assertEquals("PEN 2 plates", q.summary());
        assertEquals(p.anchor(), q.anchor());
        assertEquals(p.path(), q.path());
        Plate plate = q.plates().get(0);
        // Toughness is compared as a float, so 3.3 in comes back as 3.3F.
        assertEquals(List.of(a, "PENETRATED", 12.5, 3.3F, true, 42),
                List.of(plate.pos(), plate.outcome(), plate.damage(), (float) plate.toughness(), plate.broken(), plate.blockStateId()));
        assertEquals(ClientboundTerminalBallisticsPacket.MAX_SHAPE_BOXES, plate.shapeBoxes().length);
        assertArrayEquals(boxes[7], plate.shapeBoxes()[7]);
        Spall s = q.spalls().get(0);
        assertEquals(List.of(a, b, 0.9F, 8.0F, 12, List.of(new SpallBlock(b, true, false))),
                List.of(s.origin(), s.dir(), (float) s.coneCos(), (float) s.range(), s.fragments(), s.blocks()));
        assertArrayEquals(new float[] { 0, 0, 0, 1, 1, 1 }, s.polylinePoints());
        assertArrayEquals(new int[] { 2 }, s.rayPointCounts());
        assertEquals(p.entities(), q.entities());
        assertEquals(List.of(new CriticalEntry(a, "", true)), q.criticals());
        assertEquals(p.blast(), q.blast());
    }

    @Test
    void longSpallPolylineKeepsLaterFieldsAligned() {
        // 390 floats give 130 points of three; decode keeps 384, which is 128 points, and the
        // blast after them still reads correctly.
        Spall spall = new Spall(Vec3.f_82478_, Vec3.f_82478_, 1, 1, 1, List.of(), new float[390], new int[] { 130 });
        Blast blast = new Blast(new Vec3(1, 2, 3), 3.5F, true);
        ClientboundTerminalBallisticsPacket q = roundTrip(new ClientboundTerminalBallisticsPacket(1, "k", "", null,
                List.of(), List.of(), List.of(spall), List.of(), List.of(), blast));
        assertEquals(384, q.spalls().get(0).polylinePoints().length);
        assertEquals(blast, q.blast());
    }

    @Test
    void optionalPartsRoundTrip() {
        // Null spalls and criticals decode as empty lists, a null shape box array as length 0, and
        // a null blast as null.
        ClientboundTerminalBallisticsPacket p = new ClientboundTerminalBallisticsPacket(1, "k", "", Anchor.contraption("c0ffee"),
                List.of(), List.of(new Plate(Vec3.f_82478_, "BOUNCE", 0, 0, false, -1, null)), null, List.of(), null, null);
        ClientboundTerminalBallisticsPacket q = roundTrip(p);
        assertEquals(Anchor.contraption("c0ffee"), q.anchor());
        assertEquals(0, q.plates().get(0).shapeBoxes().length);
        assertEquals(List.of(), q.spalls());
        assertEquals(List.of(), q.criticals());
        assertNull(q.blast());

        // An anchor whose kind is OTHER decodes to no anchor at all.
        Anchor odd = new Anchor("OTHER", null, null, null);
        assertNull(roundTrip(new ClientboundTerminalBallisticsPacket(1, "k", "", odd,
                List.of(), List.of(), List.of(), List.of(), List.of(), null)).anchor());
    }
}

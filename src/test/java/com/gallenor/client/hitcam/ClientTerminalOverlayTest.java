/*
 * Drives the client hitcam's terminal stage from a received report packet, advancing it with the
 * fixture's tick and frame calls, and checks what the x-ray overlay draws. The overlay is read
 * back as the set of vertex colours in the frame's last position-colour draw. ClientHitcam is
 * reached only through static calls, so each test stops it afterwards to keep one stage from
 * reaching the next. Two further tests start 24000 ticks into the game: one checks that a stage
 * ends after its own duration, the other that a packet arriving after the close opens a new stage
 * with one actor.
 */
package com.gallenor.client.hitcam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.client.ClientFixture;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A received terminal report drawn by the x-ray overlay inside a hitcam frame. */
class ClientTerminalOverlayTest {
    /**
     * Expected colours are written in the same two-decimal "R,G,B" text that overlayColours
     * builds, so they compare as plain strings.
     */
    private static final String PATH = "0.95,0.95,1.00", PATH_DIM = "0.80,0.85,1.00", PLATE = "0.25,1.00,0.30",
            SPALL = "1.00,0.62,0.10", SPALL_BLOCK = "1.00,0.30,0.12", KILLED = "1.00,0.25,0.20",
            BLAST = "1.00,0.42,0.08", BLAST_CORE = "1.00,0.85,0.45";

    @AfterEach
    void reset() {
        ClientHitcam.stop();
    }

    /** The RGB of every vertex of the overlay batch (QUADS, position-colour) of the last frame. */
    private static Set<String> overlayColours() {
        BufferUploader.Draw overlay = ClientFixture.lastDraw(GameRenderer.m_172811_());
        assertEquals(VertexFormat.Mode.QUADS, overlay.mode());
        // A QUADS batch takes four vertices per quad, so any remainder means a partial quad was
        // emitted.
        assertEquals(0, overlay.vertices().size() % 4);
        Set<String> colours = new HashSet<>();
        // Slots 3 to 5 of each vertex array come after the three position values and are read as
        // red, green and blue.
        for (float[] v : overlay.vertices()) colours.add(String.format("%.2f,%.2f,%.2f", v[3], v[4], v[5]));
        return colours;
    }

    @Test
    void overlayDrawsPathPlatesSpallHitsAndBlast() {
        ClientFixture.start();
        ClientTerminalView.accept(ClientFixture.terminalPacket(5));
        assertTrue(ClientHitcam.isTerminal());

        // Mid-flight (impact at 20 ticks): the flown part of the path, the rest dim, nothing struck yet.
        ClientFixture.ticks(10);
        // Ten ticks in, with impact at tick 20, the path splits into a flown bright part and a dim
        // remainder.
        ClientFixture.frame(0F);
        Set<String> early = overlayColours();
        // The set itself is the failure message, so a failed check prints every colour that was
        // drawn.
        assertTrue(early.containsAll(List.of(PATH, PATH_DIM)), early.toString());
        assertFalse(early.contains(PLATE) || early.contains(BLAST) || early.contains(SPALL), early.toString());

        // 26 ticks later: plate, growing spall cone with its broken block, the killed crewman, the blast.
        ClientFixture.ticks(26);
        // After 10 + 26 = 36 ticks the frame is 16 ticks past the tick-20 impact, so every effect
        // should show.
        ClientFixture.frame(0F);
        Set<String> late = overlayColours();
        assertTrue(late.containsAll(List.of(PATH, PLATE, SPALL, SPALL_BLOCK, KILLED, BLAST, BLAST_CORE)), late.toString());
        assertFalse(late.contains(PATH_DIM), "the whole path is flown");
    }

    @Test
    void stageEndsByItsTicksLateInTheGame() {
        Minecraft mc = ClientFixture.start();
        // Ticking 24000 first puts the stage's start far from zero, so the check holds only if the
        // stage counts its own ticks.
        ClientFixture.ticks(24000);
        ClientTerminalView.accept(ClientFixture.terminalPacket(6));
        ClientFixture.ticks(ClientTerminalView.duration());
        // One tick beyond the full duration gives the hitcam the chance to close before active()
        // is read.
        mc.tick();
        assertFalse(ClientHitcam.active());
    }

    @Test
    void packetAfterTheStageClosedStartsAFreshStage() {
        ClientFixture.start();
        ClientFixture.ticks(24000);
        ClientTerminalView.accept(ClientFixture.terminalPacket(7));
        ClientFixture.ticks(ClientTerminalView.duration());
        ClientTerminalView.accept(ClientFixture.terminalPacket(8));
        // Packet 8 must be the primary actor and the only one, which shows it did not join the
        // closed stage of packet 7.
        assertEquals(List.of(8, 1), List.of(ClientTerminalView.primaryActor().packet.projectileId(), ClientTerminalView.actorCount()));
    }
}

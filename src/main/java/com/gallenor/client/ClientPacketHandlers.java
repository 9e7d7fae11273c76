/*
 * Forwards each decoded clientbound packet to the client view or debug class that owns its state,
 * with one static method per packet type. A handler unpacks fields only where its target takes
 * separate arguments, as for artillery tracking and updates.
 */
package com.gallenor.client;

import com.gallenor.client.hitcam.ClientHitcam;
import com.gallenor.client.hitcam.ClientTerminalView;
import com.gallenor.network.ClientboundArtilleryUpdatePacket;
import com.gallenor.network.ClientboundGogglesDebugPacket;
import com.gallenor.network.ClientboundShellHitDebugPacket;
import com.gallenor.network.ClientboundSpallPathPacket;
import com.gallenor.network.ClientboundTerminalBallisticsPacket;
import com.gallenor.network.ClientboundTestRayPacket;
import com.gallenor.network.ClientboundTrackProjectilePacket;

/**
 * Client-only ends of the clientbound packets. The packets reach these methods by name on the
 * client main thread, so this class (and the client classes it calls) never loads on a server.
 */
public final class ClientPacketHandlers {

    public static void handleTerminalBallistics(ClientboundTerminalBallisticsPacket packet) {
        // Terminal-ballistics results go to the terminal view, not to the hitcam.
        ClientTerminalView.accept(packet);
    }

    public static void handleTrackProjectile(ClientboundTrackProjectilePacket packet) {
        ClientHitcam.startArtillery(packet.entityId(), packet.rebind());
    }

    public static void handleArtilleryUpdate(ClientboundArtilleryUpdatePacket packet) {
        // All five packet fields are handed over unchanged, keyed by the entity id.
        ClientHitcam.onArtilleryUpdate(packet.entityId(), packet.typeKey(), packet.pos(), packet.vel(), packet.removed());
    }

    public static void handleGogglesDebug(ClientboundGogglesDebugPacket packet) {
        ClientGogglesDebug.accept(packet);
    }

    public static void handleShellHitDebug(ClientboundShellHitDebugPacket packet) {
        ClientShellHitDebug.accept(packet);
    }

    public static void handleSpallPath(ClientboundSpallPathPacket packet) {
        // Each spall-path packet replaces the burst drawn so far rather than adding to it.
        ClientSpallPathVisuals.accept(packet);
    }

    public static void handleTestRay(ClientboundTestRayPacket packet) {
        ClientTestRayVisuals.accept(packet);
    }

    /**
     * Static-only holder; the private constructor stops instances.
     */
    private ClientPacketHandlers() {}
}

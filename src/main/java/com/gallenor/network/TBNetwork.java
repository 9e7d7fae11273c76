package com.gallenor.network;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's network channel. {@link #CHANNEL} stays null until {@link #register()} runs during
 * common setup; senders check for null and then send nothing.
 */
public final class TBNetwork {

    /** Client and server must run the same protocol version to connect. */
    private static final String PROTOCOL = "1";

    public static SimpleChannel CHANNEL;

    /**
     * Creates the channel and registers every packet. Message ids follow registration order, so
     * both sides must register in the same order.
     */
    public static void register() {
        SimpleChannel channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("gallenor", "main"),
                () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
        int id = 0;
        Optional<NetworkDirection> toClient = Optional.of(NetworkDirection.PLAY_TO_CLIENT);
        channel.registerMessage(id++, ClientboundTerminalBallisticsPacket.class, ClientboundTerminalBallisticsPacket::encode,
                ClientboundTerminalBallisticsPacket::decode, ClientboundTerminalBallisticsPacket::handle, toClient);
        channel.registerMessage(id++, ClientboundTrackProjectilePacket.class, ClientboundTrackProjectilePacket::encode,
                ClientboundTrackProjectilePacket::decode, ClientboundTrackProjectilePacket::handle, toClient);
        channel.registerMessage(id++, ClientboundArtilleryUpdatePacket.class, ClientboundArtilleryUpdatePacket::encode,
                ClientboundArtilleryUpdatePacket::decode, ClientboundArtilleryUpdatePacket::handle, toClient);
        channel.registerMessage(id++, ClientboundGogglesDebugPacket.class, ClientboundGogglesDebugPacket::encode,
                ClientboundGogglesDebugPacket::decode, ClientboundGogglesDebugPacket::handle, toClient);
        channel.registerMessage(id++, ClientboundShellHitDebugPacket.class, ClientboundShellHitDebugPacket::encode,
                ClientboundShellHitDebugPacket::decode, ClientboundShellHitDebugPacket::handle, toClient);
        channel.registerMessage(id++, ClientboundSpallPathPacket.class, ClientboundSpallPathPacket::encode,
                ClientboundSpallPathPacket::decode, ClientboundSpallPathPacket::handle, toClient);
        channel.registerMessage(id++, ClientboundTestRayPacket.class, ClientboundTestRayPacket::encode,
                ClientboundTestRayPacket::decode, ClientboundTestRayPacket::handle, toClient);
        channel.registerMessage(id++, ServerboundStreamPreferencePacket.class, ServerboundStreamPreferencePacket::encode,
                ServerboundStreamPreferencePacket::decode, ServerboundStreamPreferencePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL = channel;
    }

    /**
     * Client half of a clientbound packet's handle, as {@link ClientboundTerminalBallisticsPacket}
     * does it: the work is queued for the main thread, runs only on the client, and reaches
     * {@code com.gallenor.client.ClientPacketHandlers.<handler>(packet)} by name, so loading a
     * packet class never loads client classes.
     */
    static void handleOnClient(Supplier<NetworkEvent.Context> ctx, String handler, Object packet) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            try {
                Class<?> clazz = Class.forName("com.gallenor.client.ClientPacketHandlers");
                clazz.getMethod(handler, packet.getClass()).invoke(null, packet);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }));
        ctx.get().setPacketHandled(true);
    }

    private TBNetwork() {}
}

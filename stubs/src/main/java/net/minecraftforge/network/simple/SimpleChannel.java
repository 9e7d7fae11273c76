// Stand-in of the host API (Forge): a channel of indexed messages over a connection.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message sent on one end is encoded (index byte, then the encoder's fields), handed to the
 * other end of the connection, decoded there and given to its handler with that end's context.
 */
public class SimpleChannel {

    private static final Logger LOG = LoggerFactory.getLogger("SimpleChannel");

    private record Message<MSG>(int index, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                Function<FriendlyByteBuf, MSG> decoder,
                                BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
                                Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
                                      Optional<NetworkDirection> networkDirection) {
        Message<MSG> message = new Message<>(index & 0xFF, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(message.index(), message);
        byType.put(messageType, message);
    }

    @SuppressWarnings("unchecked")
    public <MSG> void sendTo(MSG message, Connection manager, NetworkDirection direction) {
        Message<MSG> m = (Message<MSG>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept(message, buf);
        // An end without a partner is a closed connection: the message is lost.
        if (manager.peer() != null) receive(buf, manager.peer(), direction);
    }

    /** Sends over the client's connection; nothing goes out while the client is not connected. */
    public <MSG> void sendToServer(MSG message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() != null) sendTo(message, mc.m_91403_().m_104910_(), NetworkDirection.PLAY_TO_SERVER);
    }

    private <MSG> void receive(FriendlyByteBuf buf, Connection receiver, NetworkDirection direction) {
        @SuppressWarnings("unchecked")
        Message<MSG> m = (Message<MSG>) byIndex.get(buf.readByte() & 0xFF);
        // Unknown ids and messages arriving the wrong way are dropped, as the real channel does.
        if (m == null || m.direction().map(d -> d != direction).orElse(false)) {
            LOG.error("Attempted to receive invalid message on channel {}", name);
            return;
        }
        MSG msg = m.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(receiver, direction);
        m.handler().accept(msg, () -> context);
    }
}

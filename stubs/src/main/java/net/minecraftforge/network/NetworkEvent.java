// Stand-in of the host API (Forge): what a message handler is given on the receiving side.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class NetworkEvent {

    public static class Context {
        private final Connection connection;
        private final NetworkDirection direction;

        /** {@code connection} is the receiving end. */
        public Context(Connection connection, NetworkDirection direction) {
            this.connection = connection;
            this.direction = direction;
        }

        /** The player who sent a message to the server; null on the client. */
        public ServerPlayer getSender() {
            return connection.m_129538_() instanceof ServerGamePacketListenerImpl listener ? listener.f_9743_ : null;
        }

        /**
         * Queues the work on the receiving side's main thread: the client (Minecraft) or the
         * sender's server. It runs when that side next drains its queue on its tick.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            Executor side = direction == NetworkDirection.PLAY_TO_CLIENT ? Minecraft.m_91087_() : getSender().m_20194_();
            return CompletableFuture.runAsync(work, side);
        }

        public void setPacketHandled(boolean handled) { }
    }
}

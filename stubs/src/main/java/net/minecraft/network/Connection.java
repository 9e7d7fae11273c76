// Stand-in of the host API (Minecraft): one end of a connection; both ends live in this JVM and what is sent on one end arrives at the other.
package net.minecraft.network;

public class Connection {

    private Connection peer;
    private PacketListener listener;

    /** Two joined ends, as a local (integrated server) connection: [0] the client's, [1] the server's. */
    public static Connection[] localPair() {
        Connection client = new Connection(), server = new Connection();
        client.peer = server;
        server.peer = client;
        return new Connection[] { client, server };
    }

    /** The other end; null when this end was never joined. */
    public Connection peer() { return peer; }

    /** send: the packet is handled at once by the listener of the other end (same JVM). */
    @SuppressWarnings("unchecked")
    public void m_129512_(net.minecraft.network.protocol.Packet<?> packet) {
        if (peer != null && peer.listener != null) ((net.minecraft.network.protocol.Packet<PacketListener>) packet).m_5797_(peer.listener);
    }

    /** setListener / getPacketListener. */
    public void m_129505_(PacketListener listener) { this.listener = listener; }
    public PacketListener m_129538_() { return listener; }
}

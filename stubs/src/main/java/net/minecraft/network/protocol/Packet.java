// Stand-in of the host API (Minecraft): a game packet, handled by the listener at the receiving end.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** handle. */
    void m_5797_(T listener);
}

// Stand-in of the host API (Minecraft): what handles the packets arriving on a connection end.
package net.minecraft.network;

public interface PacketListener {
}

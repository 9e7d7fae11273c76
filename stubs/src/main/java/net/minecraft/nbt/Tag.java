// Stand-in of the host API (Minecraft): an NBT value; getId is its type number.
package net.minecraft.nbt;

public interface Tag {
    /** getId. */
    byte m_7060_();
}

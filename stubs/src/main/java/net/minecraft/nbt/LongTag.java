// Stand-in of the host API (Minecraft): an NBT long.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    @Override public byte m_7060_() { return 4; }
}

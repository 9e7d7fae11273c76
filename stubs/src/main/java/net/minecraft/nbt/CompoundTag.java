// Stand-in of the host API (Minecraft): an NBT compound: named values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte m_7060_() { return 10; }

    /** contains. */
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** remove. */
    public void m_128473_(String key) { tags.remove(key); }
    /** put. */
    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }
    /** putLong / getLong (0 when absent or another type). */
    public void m_128356_(String key, long v) { tags.put(key, new LongTag(v)); }
    public long m_128454_(String key) { return tags.get(key) instanceof LongTag t ? t.value() : 0L; }
    /** putString / getString ("" when absent or another type). */
    public void m_128359_(String key, String v) { tags.put(key, new StringTag(v)); }
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag t ? t.value() : ""; }

    /** getList(key, elementType): the list if its elements are of that type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == elementType)) return list;
        return new ListTag();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return tags.toString(); }
}

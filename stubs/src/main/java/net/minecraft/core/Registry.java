// Stand-in of the host API (Minecraft): a registry of values keyed by id, with tags the data reload binds.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();
    private volatile Map<TagKey<T>, Set<T>> tags = Map.of();

    /** register: as the game's registration does during start. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** getKey: null for an unregistered value. */
    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    /** get: null for an unknown id. */
    public T m_7745_(ResourceLocation id) { return byId.get(id); }

    /** Replaces every tag binding: the server's data reload calls this with the tags it read. */
    public void bindTags(Map<TagKey<T>, Set<T>> newTags) {
        Map<TagKey<T>, Set<T>> copy = new HashMap<>();
        newTags.forEach((k, v) -> copy.put(k, Set.copyOf(v)));
        tags = Map.copyOf(copy);
    }

    public boolean isInTag(T value, TagKey<T> tag) {
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }
}

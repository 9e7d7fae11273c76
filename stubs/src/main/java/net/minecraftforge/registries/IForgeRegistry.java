// Stand-in of the host API (Forge): a registry of values keyed by id.
package net.minecraftforge.registries;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    /** Null for an id nothing is registered under. */
    @Nullable
    V getValue(ResourceLocation key);
}

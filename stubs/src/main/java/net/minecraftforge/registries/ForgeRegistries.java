// Stand-in of the host API (Forge): the registries mods add their content to.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new MapRegistry<>();

    private ForgeRegistries() {
    }

    private static final class MapRegistry<V> implements IForgeRegistry<V> {
        private final Map<ResourceLocation, V> values = new LinkedHashMap<>();

        @Override
        public synchronized void register(ResourceLocation key, V value) {
            if (values.containsKey(key)) throw new IllegalStateException("Duplicate registration " + key);
            values.put(key, value);
        }

        @Override
        public synchronized V getValue(ResourceLocation key) {
            // An unknown id gives null here; Forge's item registry gives its default, air,
            // instead.
            return values.get(key);
        }
    }
}

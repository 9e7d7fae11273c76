// Stand-in of the host API (Forge): entries collected by a mod and added to their registry when its
// RegisterEvent fires on the mod bus.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    /** Adds an entry "modid:name"; its value is made when the registry event fires. */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries after registration: " + name);
        ResourceLocation id = new ResourceLocation(modid, name);
        if (entries.putIfAbsent(id, supplier) != null) throw new IllegalArgumentException("Duplicate registration " + id);
        return new RegistryObject<>(id, registry);
    }

    /** Listens on the mod bus for this registry's RegisterEvent. */
    public void register(IEventBus bus) {
        bus.register(new EventDispatcher(this));
    }

    public static final class EventDispatcher {
        private final DeferredRegister<?> owner;

        EventDispatcher(DeferredRegister<?> owner) {
            this.owner = owner;
        }

        @SubscribeEvent
        public void handleEvent(RegisterEvent event) {
            owner.addEntries(event);
        }
    }

    /** Adds the entries once: a later load in the same run finds them already there. */
    private void addEntries(RegisterEvent event) {
        if (event.getForgeRegistry() != registry || registered) return;
        registered = true;
        entries.forEach((id, supplier) -> registry.register(id, supplier.get()));
    }
}

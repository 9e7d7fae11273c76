// Stand-in of the host API (Forge): fired on the mod bus once per registry while the game starts.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final IForgeRegistry<?> registry;

    /** The host posts one for each registry, e.g. {@code new RegisterEvent(ForgeRegistries.ITEMS)}. */
    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public IForgeRegistry<?> getForgeRegistry() {
        return registry;
    }
}

// Stand-in of the host API (Forge): fired on each mod's bus once its content is registered, for common (both sides) setup.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
}

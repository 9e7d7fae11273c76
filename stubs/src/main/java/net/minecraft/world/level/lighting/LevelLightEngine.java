// Stand-in of the host API (Minecraft): a level's light engine (no light is computed by this stand-in).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}

// Stand-in of the host API (Minecraft): chunk generation status (named by the chunk-cache hooks only).
package net.minecraft.world.level.chunk;

public class ChunkStatus {
}

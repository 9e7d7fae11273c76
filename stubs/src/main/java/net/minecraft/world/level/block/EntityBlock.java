// Stand-in of the host API (Minecraft): marks a block that carries a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
}

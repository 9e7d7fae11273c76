// Stand-in of the host API (Minecraft): the outcome of a use.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS
}

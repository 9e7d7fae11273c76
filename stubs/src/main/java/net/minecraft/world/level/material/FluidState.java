// Stand-in of the host API (Minecraft): the fluid at a block.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    /** getType. */
    public Fluid m_76152_() { return type; }
}

// Stand-in of the host API (Minecraft): the vanilla fluids.
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {}

    /** EMPTY / WATER. */
    public static final Fluid f_76191_ = new Fluid("empty");
    public static final Fluid f_76193_ = new Fluid("water");
}

// Stand-in of the host API (Forge): the physical side this game runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** A client with its integrated server unless the host is started as a dedicated server. */
    public static Dist dist = Dist.CLIENT;
}

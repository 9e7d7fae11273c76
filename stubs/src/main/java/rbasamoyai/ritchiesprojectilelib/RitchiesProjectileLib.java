// Stand-in of another mod's API (Ritchie's Projectile Library): force-loading the chunks a projectile flies into.
package rbasamoyai.ritchiesprojectilelib;

import net.minecraft.server.level.ServerLevel;

public class RitchiesProjectileLib {
    /** Queues the chunk for force-loading; here it is loaded at once. */
    public static void queueForceLoad(ServerLevel level, int chunkX, int chunkZ) {
        level.loadChunk(chunkX, chunkZ);
    }
}

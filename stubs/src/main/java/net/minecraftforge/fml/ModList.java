// Stand-in of the host API (Forge): which mods the host loaded.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    /** Ids of the loaded mods; the host fills this (tests and the example add the other mods they stand in for). */
    public static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return LOADED.contains(modId); }
}

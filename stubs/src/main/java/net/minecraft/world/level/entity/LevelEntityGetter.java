// Stand-in of the host API (Minecraft): read access to a level's entities.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
    /** getAll. */
    Iterable<T> m_142273_();
}

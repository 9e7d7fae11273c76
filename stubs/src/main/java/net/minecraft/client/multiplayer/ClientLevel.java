// Stand-in of the host API (Minecraft): the client's copy of a level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /** Columns whose light was marked ready. */
    public final Set<ChunkPos> lightReady = new HashSet<>();

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    /** getChunkSource. */
    public ClientChunkCache m_7726_() { return chunkSource; }

    @Override public List<Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** entitiesForRendering. */
    public Iterable<Entity> m_104735_() { return new ArrayList<>(entities); }

    /** getEntity(id): null when absent. */
    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }

    /** setLightReady. */
    public void m_171649_(ChunkPos pos) { lightReady.add(pos); }

    /** unload: the chunk leaves the level. */
    public void m_104665_(LevelChunk chunk) { unloadChunk(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_); }
}

// Stand-in of the host API (Minecraft): a server-side level with its players and chunk source.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.LevelEntityGetter;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** getServer / getChunkSource. */
    public MinecraftServer m_7654_() { return server; }
    public ServerChunkCache m_7726_() { return chunkSource; }

    @Override public List<ServerPlayer> m_6907_() { return players; }

    /** addNewPlayer: the player joins the level (and its entities). */
    public void m_8834_(ServerPlayer player) {
        players.add(player);
        m_7967_(player);
    }

    /** getEntities. */
    public LevelEntityGetter<Entity> m_142646_() { return () -> new ArrayList<>(entities); }
    /** getAllEntities. */
    public Iterable<Entity> m_8583_() { return new ArrayList<>(entities); }

    @Override public void tick() {
        super.tick();
        players.removeIf(Entity::m_213877_);
    }
}

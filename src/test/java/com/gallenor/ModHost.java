package com.gallenor;

import com.gallenor.client.hitcam.ClientHitcam;
import com.gallenor.hitcam.TerminalBallisticsRecorder;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.fml.loading.StandInHost;

import rbasamoyai.createbigcannons.munitions.big_cannon.he_shell.HEShellProjectile;

/**
 * The tests' world over the stand-in host ({@link StandInHost}): {@link #load()} loads the mod
 * once, and {@link #startWorld()} gives a test a new server and client whose players'
 * connections end in this JVM, with the blocks and shell type the tests use.
 */
public final class ModHost {
    /** A block the loaded data pack names critical, and one it names ignored. */
    public static final Block AMMO_RACK = block("ammo_rack"), GLASS = block("glass"), STONE = block("stone");

    public static final EntityType<HEShellProjectile> HE_SHELL = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("host", "he_shell"), new EntityType<>(HEShellProjectile::new, 0.5F, 0.5F));

    public static final CommandDispatcher<CommandSourceStack> COMMANDS = StandInHost.COMMANDS;
    public static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = StandInHost.CLIENT_COMMANDS;
    /** The last data reload's event, with the listeners the mod added. */
    public static AddReloadListenerEvent reload;
    private static boolean loaded;
    private static Path pack;

    public static MinecraftServer server;
    public static ServerLevel level;
    public static Minecraft mc;

    private static Block block(String name) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("host", name), new Block());
    }

    /**
     * Loads the mod once through the stand-in host, as Forge does for a client with its integrated
     * server, then a data reload with the tests' pack: one critical rule (the ammo rack) and one
     * ignored (the glass).
     */
    public static synchronized void load() {
        if (loaded) return;
        StandInHost.loadMods();
        try {
            pack = Files.createTempDirectory("host-pack");
            Path rules = pack.resolve("data/host/terminal_ballistics");
            Files.createDirectories(rules.resolve("critical_blocks"));
            Files.createDirectories(rules.resolve("ignored_blocks"));
            Files.writeString(rules.resolve("critical_blocks/ammo.json"), "{\"blocks\": [\"host:ammo_rack\"]}");
            Files.writeString(rules.resolve("ignored_blocks/glass.json"), "{\"block\": \"host:glass\"}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInHost.reloadData(List.of(pack));
        reload = StandInHost.reload;
        loaded = true;
    }

    /** Loads the mod if needed, then a new server (overworld, data reloaded) and a new client in the same dimension. */
    public static void startWorld() {
        load();
        level = StandInHost.startServer(List.of(pack));
        server = StandInHost.server;
        reload = StandInHost.reload;
        mc = StandInHost.startClient(640, 360);
        // Shells other tests left in flight end by the recorder's stuck rule before this world's own.
        for (int i = 0; i < 52; i++) server.tick();
        ClientHitcam.stop();
    }

    /**
     * A player joined at {@code pos}. With {@code own} it is the client's player: its
     * connection's far end is the client's, which applies what arrives; otherwise the far end
     * only counts what arrives.
     */
    public static Viewer join(String name, Vec3 pos, boolean own) {
        ServerPlayer player = StandInHost.join(name, pos, own, (p, end) -> new Viewer(p, end, own));
        return (Viewer) player.f_8906_.f_9742_.peer().m_129538_();
    }

    /** Loads the chunks within {@code radius} of chunk (0, 0). */
    public static void loadChunks(int radius) {
        StandInHost.loadSpawnChunks(radius);
    }

    /**
     * A shell fired by {@code owner} (or nobody) from {@code pos} along {@code vel}: it joins the
     * level and is announced to the recorder as the shell code does on its first tick.
     */
    public static HEShellProjectile fire(ServerPlayer owner, Vec3 pos, Vec3 vel) {
        HEShellProjectile shell = HE_SHELL.m_20615_(level);
        shell.m_146884_(pos);
        shell.m_20256_(vel);
        if (owner != null) shell.m_5602_(owner);
        level.m_7967_(shell);
        TerminalBallisticsRecorder.onProjectileSpawned(shell);
        return shell;
    }

    /** Server and client ticks, the client after the server as packets arrive. */
    public static void tick(int n) {
        StandInHost.tick(n);
    }

    /** A player's client end of the connection, counting the chunks that reach it. */
    public static final class Viewer extends ClientPacketListener {
        public final ServerPlayer player;
        public final List<ChunkPos> chunks = new ArrayList<>();
        private final boolean own;

        Viewer(ServerPlayer player, Connection end, boolean own) {
            super(mc, end);
            this.player = player;
            this.own = own;
        }

        @Override
        public void m_183388_(ClientboundLevelChunkWithLightPacket packet) {
            chunks.add(new ChunkPos(packet.m_195716_(), packet.m_195717_()));
            if (own) super.m_183388_(packet);
        }
    }

    private ModHost() {}
}

// Stand-in of the host (Forge's mod loading and the game's start): loads the mods whose META-INF/mods.toml is on the
// class path as Forge does, then runs a server and its client in this JVM with players whose connections end here.
package net.minecraftforge.fml.loading;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class StandInHost {
    /** The server's command tree and the client's own. */
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    public static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();
    /** The constructed {@code @Mod} instances by mod id. */
    public static final Map<String, Object> MODS = new LinkedHashMap<>();
    /** Roots of the mod files (folder or jar): each is also a data pack, as in the game. */
    private static final List<Path> modFiles = new ArrayList<>();
    /** The last data reload's event, with the listeners the mods added. */
    public static AddReloadListenerEvent reload;

    public static MinecraftServer server;
    public static ServerLevel level;
    public static Minecraft mc;
    private static boolean loaded;

    private StandInHost() {}

    /**
     * Once per run: for each mod file, reads the mod ids of its {@code [[mods]]}, constructs their
     * {@code @Mod} classes, registers its {@code @Mod.EventBusSubscriber} classes of this side on their
     * bus, then fires the item registry and common setup events and the command registrations.
     */
    public static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        try {
            ClassLoader loader = StandInHost.class.getClassLoader();
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException open) { }
                }
                Path toml = Path.of(uri), root = toml.getParent().getParent();
                modFiles.add(root);
                List<String> ids = new ArrayList<>();
                String section = "";
                for (String line : Files.readAllLines(toml)) {
                    line = line.strip();
                    if (line.startsWith("[")) section = line;
                    else if (section.equals("[[mods]]") && line.startsWith("modId"))
                        ids.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                }
                List<Class<?>> classes = new ArrayList<>();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        String name = root.relativize(f).toString().replace(root.getFileSystem().getSeparator(), ".");
                        classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                    }
                }
                for (Class<?> c : classes) {
                    Mod mod = c.getAnnotation(Mod.class);
                    if (mod == null || !ids.contains(mod.value())) continue;
                    MODS.put(mod.value(), c.getDeclaredConstructor().newInstance());
                    ModList.LOADED.add(mod.value());
                }
                for (Class<?> c : classes) {
                    Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                    if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
                    (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
                }
            }
            modBus.post(new RegisterEvent(ForgeRegistries.ITEMS));
            modBus.post(new FMLCommonSetupEvent());
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
            MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(CLIENT_COMMANDS));
        } catch (Exception e) {
            throw new IllegalStateException("the mods did not load", e);
        }
    }

    /** A data reload: the mod files, then {@code packs} (folders holding data/&lt;ns&gt;/...); tags, then the mods' listeners. */
    public static void reloadData(List<Path> packs) {
        List<Path> all = new ArrayList<>(modFiles);
        all.addAll(packs);
        ResourceManager manager = new ResourceManager(all);
        new TagLoader().reload(manager);
        reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener l : reload.getListeners()) l.reload(manager);
    }

    /** Loads the mods if needed, reloads the data packs and starts a new server (an overworld). */
    public static ServerLevel startServer(List<Path> packs) {
        loadMods();
        reloadData(packs);
        server = new MinecraftServer();
        return level = server.m_129783_();
    }

    /** The spawn chunks within {@code radius} of chunk (0, 0), as a server start loads them. */
    public static void loadSpawnChunks(int radius) {
        for (int cx = -radius; cx <= radius; cx++)
            for (int cz = -radius; cz <= radius; cz++) level.loadChunk(cx, cz);
    }

    /** A new client (the loaded mods register their item colours) on the hidden GL window (run under {@code xvfb-run -a}), in the overworld, where players spawn. */
    public static Minecraft startClient(int width, int height) {
        mc = new Minecraft();
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterColorHandlersEvent.Item(mc.m_91298_()));
        mc.openWindow(width, height);
        mc.f_91073_ = new ClientLevel(Level.f_46428_);
        return mc;
    }

    /**
     * A player joins the server at {@code pos}; {@code clientEnd} makes the far end of its connection.
     * With {@code own} it is the client's player: it stands in the client level at {@code pos}, its
     * connection is the client's, and the client logs in.
     */
    public static ServerPlayer join(String name, Vec3 pos, boolean own,
                                    BiFunction<ServerPlayer, Connection, ClientPacketListener> clientEnd) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer player = new ServerPlayer(server, level, profile);
        player.m_146884_(pos);
        Connection[] ends = Connection.localPair();
        ClientPacketListener client = clientEnd.apply(player, ends[0]);
        if (own) {
            mc.f_91074_ = new LocalPlayer(mc.f_91073_, profile);
            mc.f_91074_.m_146884_(pos);
            mc.f_91074_.f_108617_ = client;
            mc.f_91073_.m_7967_(mc.f_91074_);
        }
        server.m_6846_().m_11261_(ends[1], player);
        if (own) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        return player;
    }

    /** Server and client ticks, the client (its events, then its level) after the server as packets arrive. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            mc.tick();
            mc.f_91073_.tick();
        }
    }
}

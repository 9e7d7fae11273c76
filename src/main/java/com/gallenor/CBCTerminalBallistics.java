/*
 * Hooks the mod into the host's two event buses. The constructor runs once at load: it registers
 * the common and client config specs and hands the mod bus to the item registry. ModEvents
 * registers the network channel at common setup. ServerEvents handles game-bus events: it adds the
 * data-pack reload listeners, runs an end-of-tick recorder pass, cleans up per-player and
 * per-server state, and registers the debug commands. Nothing is held here; each handler forwards
 * to a static store or manager.
 */
package com.gallenor;

import com.gallenor.ballistics.SpallPathStore;
import com.gallenor.command.TBCommands;
import com.gallenor.config.TBConfig;
import com.gallenor.data.CriticalBlockManager;
import com.gallenor.data.IgnoredBlockManager;
import com.gallenor.hitcam.HitcamRecorder;
import com.gallenor.hitcam.StreamPreferences;
import com.gallenor.hitcam.TerminalBallisticsRecorder;
import com.gallenor.network.TBNetwork;
import com.mojang.logging.LogUtils;

import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * The mod's start class: the host constructs it once while loading mods.
 */
@Mod(CBCTerminalBallistics.MOD_ID)
public class CBCTerminalBallistics {

    /**
     * Also written out as a literal in ClientDebugCommands' subscriber annotation, so a change
     * must be made there as well.
     */
    public static final String MOD_ID = "gallenor";

    public static final Logger LOGGER = LogUtils.getLogger();

    public CBCTerminalBallistics() {
        // Passed to the item registry so that item registration hears the mod-loading events.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TBConfig.COMMON_SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, TBConfig.CLIENT_SPEC);
        com.gallenor.registry.ModItems.register(modBus);
    }

    /** Setup on the mod bus: the network channel and its packets. */
    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        private ModEvents() {}

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // The channel exists only after this call; TBCommands checks TBNetwork.CHANNEL for
            // null before sending.
            TBNetwork.register();
        }
    }

    /**
     * Server-side joins on the game bus: the data-pack block rules, the recorder's tick pass, the
     * per-player and per-server stores, and the debug commands.
     */
    @Mod.EventBusSubscriber(modid = MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ServerEvents {
        private ServerEvents() {}

        @SubscribeEvent
        public static void onAddReloadListeners(AddReloadListenerEvent event) {
            // Both block managers reload with the data packs, so the critical and ignored block
            // rules follow a resource reload.
            event.addListener(CriticalBlockManager.INSTANCE);
            event.addListener(IgnoredBlockManager.INSTANCE);
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Only the END phase passes, so the recorder's pass runs once per server tick.
            if (event.phase == TickEvent.Phase.END) TerminalBallisticsRecorder.onServerTick(event.getServer());
        }

        @SubscribeEvent
        public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            StreamPreferences.clear(event.getEntity().m_20148_());
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // Server-wide stores are emptied so that nothing recorded on one server carries into
            // the next one started in the same process.
            HitcamRecorder.clearAll();
            SpallPathStore.clear();
        }

        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            // Server dispatcher only; the client-side viz command is registered separately by
            // ClientDebugCommands.
            TBCommands.register(event.getDispatcher());
        }
    }
}

package com.gallenor;

import com.gallenor.config.TBConfig;
import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * The mod's start class: the host constructs it once while loading mods.
 */
@Mod(CBCTerminalBallistics.MOD_ID)
public class CBCTerminalBallistics {

    public static final String MOD_ID = "gallenor";

    public static final Logger LOGGER = LogUtils.getLogger();

    public CBCTerminalBallistics() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TBConfig.COMMON_SPEC);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, TBConfig.CLIENT_SPEC);
    }
}

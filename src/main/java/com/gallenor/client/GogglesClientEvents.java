/*
 * Registers, on the client mod bus, a color handler for the spotter goggles item that returns the
 * fixed value 0xFF9A5A.
 */
package com.gallenor.client;

import com.gallenor.registry.ModItems;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 观察员护目镜客户端颜色处理。
 * <p>
 * 仅注册物品颜色处理器。
 */
@Mod.EventBusSubscriber(modid = "gallenor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GogglesClientEvents {
    private GogglesClientEvents() {
    }

    /**
     * The lambda ignores both stack and tintIndex, so every query gets the same value.
     */
    @SubscribeEvent
    public static void onRegisterItemColors(RegisterColorHandlersEvent.Item event) {
        // 橙色
        event.getItemColors().m_92689_(
                (stack, tintIndex) -> 0xFF9A5A,
                ModItems.SPOTTER_GOGGLES.get()
        );
    }
}

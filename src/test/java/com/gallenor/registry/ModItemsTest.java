/*
 * Starts the hosted world and checks the client's item colours: spotter goggles are tinted
 * 0xFF9A5A on layers 0 and 1, while ballistic goggles give -1 on layer 0.
 */
package com.gallenor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallenor.ModHost;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The spotter goggles' tint as the started client registers item colours. */
class ModItemsTest {

    @Test
    void spotterGogglesTintedOrange() {
        ModHost.startWorld();
        ItemColors colors = ModHost.mc.m_91298_();
        ItemStack spotter = new ItemStack(ModItems.SPOTTER_GOGGLES.get());
        assertEquals(0xFF9A5A, colors.m_92676_(spotter, 0));
        assertEquals(0xFF9A5A, colors.m_92676_(spotter, 1));
        assertEquals(-1, colors.m_92676_(new ItemStack(ModItems.BALLISTIC_GOGGLES.get()), 0), "only the spotter goggles are tinted");
    }
}

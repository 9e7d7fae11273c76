package com.gallenor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.ModHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

/** J19: the spotter goggles' tint as the client registers item colours; the items' names and models. */
class ModItemsTest {

    @Test
    void j19_spotterGogglesTintedOrange() {
        ModHost.load();
        ItemColors colors = new ItemColors();
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterColorHandlersEvent.Item(colors));
        ItemStack spotter = new ItemStack(ModItems.SPOTTER_GOGGLES.get());
        assertEquals(0xFF9A5A, colors.m_92676_(spotter, 0));
        assertEquals(0xFF9A5A, colors.m_92676_(spotter, 1));
        assertEquals(-1, colors.m_92676_(new ItemStack(ModItems.BALLISTIC_GOGGLES.get()), 0), "only the spotter goggles are tinted");
    }

    static JsonObject json(String path) throws Exception {
        InputStream in = ModItemsTest.class.getResourceAsStream(path);
        assertNotNull(in, path);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Test
    void everyItemHasANameAModelAndATexture() throws Exception {
        JsonObject lang = json("/assets/gallenor/lang/en_us.json");
        for (String item : new String[] { "ballistic_goggles", "spotter_goggles", "advanced_block_armor_inspection_tool" }) {
            assertTrue(lang.has("item.gallenor." + item), item);
            String texture = json("/assets/gallenor/models/item/" + item + ".json")
                    .getAsJsonObject("textures").get("layer0").getAsString();
            assertNotNull(ModItemsTest.class.getResource("/assets/gallenor/textures/" + texture.substring(9) + ".png"), texture);
        }
    }
}

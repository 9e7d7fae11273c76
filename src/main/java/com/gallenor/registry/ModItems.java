package com.gallenor.registry;

import com.gallenor.debug.AdvancedBlockArmorInspectionToolItem;
import com.gallenor.goggles.BallisticGogglesItem;
import com.gallenor.goggles.SpotterGogglesItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's items. Registered on the MOD bus by the main class; each {@link RegistryObject}
 * holds its item once the item registry has been filled.
 */
public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "gallenor");

    /** Links to cannon mounts; see {@link BallisticGogglesItem}. */
    public static final RegistryObject<Item> BALLISTIC_GOGGLES = ITEMS.register("ballistic_goggles",
            () -> new BallisticGogglesItem(new Item.Properties().m_41487_(1)));

    /** Tinted orange by {@code GogglesClientEvents}. */
    public static final RegistryObject<Item> SPOTTER_GOGGLES = ITEMS.register("spotter_goggles",
            () -> new SpotterGogglesItem(new Item.Properties().m_41487_(1)));

    public static final RegistryObject<Item> ADVANCED_BLOCK_ARMOR_INSPECTION_TOOL =
            ITEMS.register("advanced_block_armor_inspection_tool",
                    () -> new AdvancedBlockArmorInspectionToolItem(new Item.Properties().m_41487_(1)));

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    private ModItems() {
    }
}

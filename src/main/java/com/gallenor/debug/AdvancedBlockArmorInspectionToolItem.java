/*
 * Defines a plain item type that adds nothing beyond passing its properties to Item.
 */
package com.gallenor.debug;

import net.minecraft.world.item.Item;

public class AdvancedBlockArmorInspectionToolItem extends Item {

    public AdvancedBlockArmorInspectionToolItem(Properties properties) {
        super(properties);
    }

}

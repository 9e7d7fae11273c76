package com.gallenor.goggles;

import net.minecraft.world.item.Item;

/**
 * Spotter goggles. Carrying them anywhere in the inventory makes the player a spotter: shells
 * spawned within {@code HITCAM_SPOTTER_RADIUS} are shown to them, unless they also carry linked
 * Ballistic Goggles (see {@link GoggleLinkManager#goggleAudiences}).
 *
 * <p>Adds no behaviour over a plain Item; only its type differs.
 */
public class SpotterGogglesItem extends Item {

    public SpotterGogglesItem(Properties properties) {
        super(properties);
    }
}

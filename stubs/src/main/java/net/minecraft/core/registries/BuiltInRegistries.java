// Stand-in of the host API (Minecraft): the built-in registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** BLOCK. */
    public static final Registry<Block> f_256975_ = new Registry<>();
    /** ENTITY_TYPE. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();
}

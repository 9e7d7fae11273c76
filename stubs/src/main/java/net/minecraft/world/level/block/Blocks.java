// Stand-in of the host API (Minecraft): the vanilla blocks the host itself needs (air).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private Blocks() {}

    /** AIR: empty shape, no collision. */
    public static final Block f_50016_ = BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", "air"),
            new Block(VoxelShape.empty()));
    /** WATER: no shape, holds water. */
    public static final Block f_49990_ = BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", "water"),
            new Block(VoxelShape.empty(), VoxelShape.empty(), Fluids.f_76193_));
}

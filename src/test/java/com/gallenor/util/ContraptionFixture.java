/*
 * Static helpers for the contraption and ship tests. STONE, PLATE and the create:contraption
 * entity type are registered once, when the class loads. level() builds a ServerLevel from a new
 * MinecraftServer, and contraption() assembles an entity of PLATE cells. mods() rewrites
 * ModList.LOADED and then nulls the cached flags in ContraptionCompat and VSCompat, so their next
 * check probes the mod list again instead of keeping an old answer.
 */
package com.gallenor.util;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/** Shared set-up for the contraption / ship tests: blocks, the Create and VS stand-ins switched on or off. */
public final class ContraptionFixture {
    public static final Block STONE = block("stone");
    public static final Block PLATE = block("plate");
    public static final EntityType<OrientedContraptionEntity> CONTRAPTION = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("create", "contraption"), new EntityType<>(1f, 1f));

    private static Block block(String name) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("gtest", name), new Block());
    }

    /** Loads or unloads the stand-in Create and Valkyrien Skies mods and lets the bridges probe again. */
    public static void mods(boolean create, boolean vs) {
        // Both ids are removed first, so repeated calls never leave an id behind from an earlier
        // setting.
        ModList.LOADED.remove("create");
        ModList.LOADED.remove("valkyrienskies");
        if (create) ModList.LOADED.add("create");
        if (vs) ModList.LOADED.add("valkyrienskies");
        // The fields named loaded and available are found by reflection; renaming either makes
        // clear throw IllegalStateException.
        clear(ContraptionCompat.class, "loaded");
        clear(VSCompat.class, "available");
    }

    private static void clear(Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            // Writes null to the static field, so the field has to be an object type.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ServerLevel level() {
        return new MinecraftServer().m_129783_();
    }

    /** A contraption of PLATE cells at {@code pos}, turned by yaw/pitch, joined to the level. */
    public static OrientedContraptionEntity contraption(Level level, Vec3 pos, float yaw, float pitch, BlockPos... cells) {
        Contraption c = new Contraption();
        // Each cell is keyed by its own position and carries an empty tag.
        for (BlockPos p : cells) c.getBlocks().put(p, new StructureBlockInfo(p, PLATE.m_49966_(), new CompoundTag()));
        OrientedContraptionEntity e = new OrientedContraptionEntity(CONTRAPTION, level, c);
        e.m_146884_(pos);
        // Yaw and pitch are set on the entity before it joins the level.
        e.yaw = yaw;
        e.pitch = pitch;
        level.m_7967_(e);
        return e;
    }

    private ContraptionFixture() {}
}

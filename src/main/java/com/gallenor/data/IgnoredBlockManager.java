/*
 * Loads block ids and block tags from the terminal_ballistics/ignored_blocks resource folder and
 * answers whether a block state matches either. On reload, apply rebuilds both sets from every
 * entry and then replaces the volatile fields with immutable copies. Until the first reload both
 * sets are empty, so no state is reported as ignored.
 */
package com.gallenor.data;

import com.gallenor.CBCTerminalBallistics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class IgnoredBlockManager extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();

    public static final IgnoredBlockManager INSTANCE = new IgnoredBlockManager();

    private volatile Set<ResourceLocation> byBlock = Set.of();
    private volatile Set<TagKey<Block>> byTag = Set.of();

    private IgnoredBlockManager() {
        super(GSON, "terminal_ballistics/ignored_blocks");
    }

    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        Set<ResourceLocation> blocks = new HashSet<>();
        Set<TagKey<Block>> tags = new HashSet<>();

        for (var entry : jsons.entrySet()) {
            try {
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject obj = entry.getValue().getAsJsonObject();
                // Unlike "blocks", the single "block" key is not type-checked. An object value
                // makes getAsString throw, the catch logs the entry, and its later keys are not
                // read.
                if (obj.has("block")) {
                    addBlock(blocks, obj.get("block").getAsString());
                }
                if (obj.has("blocks") && obj.get("blocks").isJsonArray()) {
                    obj.getAsJsonArray("blocks").forEach(e -> addBlock(blocks, e.getAsString()));
                }
                // This works the same as "block": a tag given as an object throws and ends
                // processing of this entry.
                if (obj.has("tag")) {
                    addTag(tags, obj.get("tag").getAsString());
                }
                if (obj.has("tags") && obj.get("tags").isJsonArray()) {
                    obj.getAsJsonArray("tags").forEach(e -> addTag(tags, e.getAsString()));
                }
            } catch (Exception ex) {
                // Values added from this entry before the failure remain in the sets.
                CBCTerminalBallistics.LOGGER.warn("Failed to load ignored block entry {}", entry.getKey(), ex);
            }
        }

        // Set.copyOf freezes each result, and the two fields are swapped one after the other.
        this.byBlock = Set.copyOf(blocks);
        this.byTag = Set.copyOf(tags);

        CBCTerminalBallistics.LOGGER.info(
                "[CTB] Loaded {} ignored block ids and {} ignored block tags", blocks.size(), tags.size());
    }

    public boolean isIgnored(BlockState state) {
        // The block's registry id is matched exactly first, and tags are checked only when the id
        // is not listed.
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());

        if (byBlock.contains(blockId)) {
            return true;
        }

        // Any single matching tag is enough, so the iteration order of the set does not affect the
        // result.
        for (TagKey<Block> tag : byTag) {
            if (state.m_204336_(tag)) {
                return true;
            }
        }

        return false;
    }

    private static void addBlock(Set<ResourceLocation> set, String raw) {
        // A leading "#" is dropped, so "#minecraft:glass" and "minecraft:glass" store the same id.
        // A null conversion result is skipped.
        String s = raw.startsWith("#") ? raw.substring(1) : raw;
        ResourceLocation id = ResourceLocation.m_135820_(s);
        if (id != null) {
            set.add(id);
        }
    }

    private static void addTag(Set<TagKey<Block>> set, String raw) {
        // Tag strings get the same "#" handling and are then wrapped as block-registry tag keys.
        String s = raw.startsWith("#") ? raw.substring(1) : raw;
        ResourceLocation id = ResourceLocation.m_135820_(s);
        if (id != null) {
            set.add(TagKey.m_203882_(Registries.f_256747_, id));
        }
    }

    // Reload hook; delegates to apply
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        apply(jsons, manager, profiler);
    }
}

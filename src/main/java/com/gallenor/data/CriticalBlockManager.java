/*
 * Loads JSON entries from the terminal_ballistics/critical_blocks resource folder into three
 * lookup sets (mod names, block ids and block tags) and answers whether a block state matches any
 * of them. On each reload, apply builds fresh local sets from every entry and then swaps them into
 * volatile fields, so isCritical reads finished sets rather than ones still being filled. INSTANCE
 * is the only instance, because the constructor is private.
 */
package com.gallenor.data;

import com.gallenor.CBCTerminalBallistics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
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

public class CriticalBlockManager extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();

    public static final CriticalBlockManager INSTANCE = new CriticalBlockManager();

    /**
     * These start empty, so isCritical returns false for every state until the first reload has
     * run.
     */
    private volatile Set<String> byMod = Set.of();
    private volatile Set<ResourceLocation> byBlock = Set.of();
    private volatile Set<TagKey<Block>> byTag = Set.of();

    private CriticalBlockManager() {
        super(GSON, "terminal_ballistics/critical_blocks");
    }

    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        // The sets are filled locally and published only at the end, so a reload in progress never
        // exposes half-filled sets.
        Set<String> mods = new HashSet<>();
        Set<ResourceLocation> blocks = new HashSet<>();
        Set<TagKey<Block>> tags = new HashSet<>();

        for (var entry : jsons.entrySet()) {
            try {
                // Entries that are not JSON objects, such as a bare array or string, are skipped
                // without a warning.
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject obj = entry.getValue().getAsJsonObject();

                // Singular and plural keys may both appear in one entry, and their values are
                // merged into the same set.
                if (obj.has("mod") && obj.get("mod").isJsonPrimitive()) {
                    addMod(mods, obj.get("mod").getAsString());
                }
                if (obj.has("mods") && obj.get("mods").isJsonArray()) {
                    // A non-string element makes getAsString throw. The catch below logs it, but
                    // values this entry already added stay in the sets, and its remaining keys are
                    // not read.
                    obj.getAsJsonArray("mods").forEach(e -> addMod(mods, e.getAsString()));
                }
                if (obj.has("block") && obj.get("block").isJsonPrimitive()) {
                    addBlock(blocks, obj.get("block").getAsString());
                }
                if (obj.has("blocks") && obj.get("blocks").isJsonArray()) {
                    obj.getAsJsonArray("blocks").forEach(e -> addBlock(blocks, e.getAsString()));
                }
                if (obj.has("tag") && obj.get("tag").isJsonPrimitive()) {
                    addTag(tags, obj.get("tag").getAsString());
                }
                if (obj.has("tags") && obj.get("tags").isJsonArray()) {
                    obj.getAsJsonArray("tags").forEach(e -> addTag(tags, e.getAsString()));
                }
            } catch (Exception ex) {
                // One bad entry is logged with its resource key and does not stop the other
                // entries from loading.
                CBCTerminalBallistics.LOGGER.warn("Failed to load critical block entry {}", entry.getKey(), ex);
            }
        }

        // Set.copyOf gives immutable snapshots. The three fields are written one after another, so
        // a reader between these writes can see a new mod set alongside old block or tag sets.
        this.byMod = Set.copyOf(mods);
        this.byBlock = Set.copyOf(blocks);
        this.byTag = Set.copyOf(tags);

        CBCTerminalBallistics.LOGGER.info(
                "[CTB] Loaded {} critical mod wildcards, {} critical block ids and {} critical block tags",
                mods.size(), blocks.size(), tags.size());
    }

    public boolean isCritical(BlockState state) {
        // The registry lookup for the state's block gives the id used by the first two checks. A
        // null id means nothing can match.
        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (blockId == null) {
            return false;
        }
        // The two hash lookups run before the loop over tags. The loop tests the state against
        // each tag until one matches, so set order does not change the result.
        if (byMod.contains(blockId.m_135827_())) {
            return true;
        }
        if (byBlock.contains(blockId)) {
            return true;
        }
        for (TagKey<Block> tag : byTag) {
            if (state.m_204336_(tag)) {
                return true;
            }
        }
        return false;
    }

    private static void addMod(Set<String> set, String raw) {
        // The value is lower-cased with Locale.ROOT and trimmed, so " Create " is stored as
        // "create". Blank strings are dropped.
        String s = raw.toLowerCase(Locale.ROOT).trim();
        if (!s.isEmpty()) {
            set.add(s);
        }
    }

    private static void addBlock(Set<ResourceLocation> set, String raw) {
        // A leading "#" is stripped, so "#minecraft:stone" and "minecraft:stone" give the same id.
        // Strings that convert to null are skipped.
        String s = raw.startsWith("#") ? raw.substring(1) : raw;
        ResourceLocation id = ResourceLocation.m_135820_(s);
        if (id != null) {
            set.add(id);
        }
    }

    private static void addTag(Set<TagKey<Block>> set, String raw) {
        String s = raw.startsWith("#") ? raw.substring(1) : raw;
        ResourceLocation id = ResourceLocation.m_135820_(s);
        if (id != null) {
            // The id is wrapped as a tag key for the block registry, which is the kind of tag that
            // isCritical tests against.
            set.add(TagKey.m_203882_(Registries.f_256747_, id));
        }
    }

    // Reload hook; delegates to apply
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        apply(jsons, manager, profiler);
    }
}

// Stand-in of the host API (Minecraft): the data reload step that reads block tags
// (data/<ns>/tags/blocks/**.json, "values": ids or "#tag" references) and binds them to the block registry.
package net.minecraft.tags;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;

/**
 * Reads one file per tag, unlike Minecraft, which merges same-id tag files across packs unless
 * "replace" is set.
 */
public class TagLoader extends SimpleJsonResourceReloadListener {
    public TagLoader() { super(new Gson(), "tags/blocks"); }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        Map<TagKey<Block>, Set<Block>> tags = new HashMap<>();
        for (ResourceLocation id : jsons.keySet()) resolve(id, jsons, tags, new HashSet<>());
        BuiltInRegistries.f_256975_.bindTags(tags);
    }

    private static Set<Block> resolve(ResourceLocation id, Map<ResourceLocation, JsonElement> jsons,
                                      Map<TagKey<Block>, Set<Block>> done, Set<ResourceLocation> visiting) {
        TagKey<Block> key = TagKey.m_203882_(Registries.f_256747_, id);
        if (done.containsKey(key)) return done.get(key);
        Set<Block> members = new HashSet<>();
        JsonElement json = jsons.get(id);
        if (json != null && visiting.add(id) && json.isJsonObject() && json.getAsJsonObject().has("values")) {
            for (JsonElement v : json.getAsJsonObject().getAsJsonArray("values")) {
                String s = v.getAsString();
                if (s.startsWith("#")) {
                    members.addAll(resolve(new ResourceLocation(s.substring(1)), jsons, done, visiting));
                } else {
                    Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(s));
                    // Unknown ids are skipped silently, unlike Minecraft, which logs missing
                    // references and drops the whole tag.
                    if (b != null) members.add(b);
                }
            }
        }
        done.put(key, members);
        return members;
    }
}

/*
 * Builds a data pack in a temporary directory holding block tags and critical- and ignored-block
 * rule files. The tag loader and both rule managers reload from it once, and the tests then query
 * the managers' shared instances. The files cover ids, tags, a mod namespace, a wrong-typed entry
 * partway through a list, unparsable JSON and a wrong-typed field. Tags are loaded before the
 * managers read the same pack.
 */
package com.gallenor.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Block rules come from data-pack JSON through a data reload. */
class BlockRulesReloadTest {

    @TempDir
    static Path pack;

    static BlockState casing, stone, plate, glass, mesh, partial, dirt;

    /**
     * Looks the id up first and registers a plain Block only when it is missing, so a second run
     * against the same registry does not register it twice. Returns the default state.
     */
    static BlockState block(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        Block b = BuiltInRegistries.f_256975_.m_7745_(rl);
        return (b != null ? b : BuiltInRegistries.f_256975_.register(rl, new Block())).m_49966_();
    }

    static void write(String path, String json) throws IOException {
        // Files go under data/ followed by namespace and path, the layout the ResourceManager
        // reads.
        Path f = pack.resolve("data/" + path);
        Files.createDirectories(f.getParent());
        Files.writeString(f, json);
    }

    @BeforeAll
    static void reload() throws IOException {
        // casing sits in the rulesmod namespace and is named by no file, so only the mod field in
        // ammo.json can match it.
        casing = block("rulesmod:casing");
        stone = block("rulestest:stone");
        plate = block("rulestest:plate");
        glass = block("rulestest:glass");
        mesh = block("rulestest:mesh");
        partial = block("rulestest:partial");
        dirt = block("rulestest:dirt");

        write("rulestest/tags/blocks/armor.json", "{\"values\": [\"rulestest:plate\"]}");
        write("rulestest/tags/blocks/screens.json", "{\"values\": [\"rulestest:mesh\"]}");
        write("rulestest/tags/blocks/soft.json", "{\"values\": [\"rulestest:dirt\"]}");

        String crit = "rulestest/terminal_ballistics/critical_blocks/";
        // The mod value has spaces and capitals on purpose, and the tag is written with a leading
        // #.
        write(crit + "ammo.json", "{\"mod\": \" RULESMOD \", \"blocks\": [\"rulestest:stone\"], \"tag\": \"#rulestest:armor\"}");
        // An entry that is no string stops the file there; what it added before stays.
        write(crit + "half.json", "{\"blocks\": [\"rulestest:partial\", {}, \"rulestest:dirt\"]}");
        // Unparsable JSON; the other files must still load around it.
        write(crit + "broken.json", "{ not json");

        String ign = "rulestest/terminal_ballistics/ignored_blocks/";
        // Uses the singular "block" key and the plural "tags" key, where ammo.json used "blocks"
        // and "tag".
        write(ign + "glass.json", "{\"block\": \"rulestest:glass\", \"tags\": [\"rulestest:screens\"]}");
        // The array under "block" comes before "tag", and dirt, the member of the soft tag, must
        // end up not ignored.
        write(ign + "bad.json", "{\"block\": [], \"tag\": \"rulestest:soft\"}");

        ResourceManager manager = new ResourceManager(List.of(pack));
        new TagLoader().reload(manager);
        CriticalBlockManager.INSTANCE.reload(manager);
        IgnoredBlockManager.INSTANCE.reload(manager);
    }

    @Test
    void criticalByModIdAndTag() {
        assertTrue(CriticalBlockManager.INSTANCE.isCritical(casing), "namespace wildcard, trimmed and lowercased");
        assertTrue(CriticalBlockManager.INSTANCE.isCritical(stone), "listed id");
        assertTrue(CriticalBlockManager.INSTANCE.isCritical(plate), "tag member");
        assertFalse(CriticalBlockManager.INSTANCE.isCritical(glass));
    }

    @Test
    void ignoredByIdAndTagNotByMod() {
        assertTrue(IgnoredBlockManager.INSTANCE.isIgnored(glass));
        assertTrue(IgnoredBlockManager.INSTANCE.isIgnored(mesh));
        assertFalse(IgnoredBlockManager.INSTANCE.isIgnored(stone));
        // casing matches as critical by its namespace, yet no ignored rule can reach it.
        assertFalse(IgnoredBlockManager.INSTANCE.isIgnored(casing));
    }

    @Test
    void badFileIsSkippedAfterWhatItAdded() {
        assertTrue(CriticalBlockManager.INSTANCE.isCritical(partial), "read before the bad value");
        assertFalse(CriticalBlockManager.INSTANCE.isCritical(dirt), "after the bad value: skipped");
        assertFalse(IgnoredBlockManager.INSTANCE.isIgnored(dirt), "after the bad value: skipped");
    }
}

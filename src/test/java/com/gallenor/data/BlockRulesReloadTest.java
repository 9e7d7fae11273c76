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

/** J9: block rules come from data-pack JSON through a data reload. */
class BlockRulesReloadTest {

    @TempDir
    static Path pack;

    static BlockState casing, stone, plate, glass, mesh, partial, dirt;

    static BlockState block(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        Block b = BuiltInRegistries.f_256975_.m_7745_(rl);
        return (b != null ? b : BuiltInRegistries.f_256975_.register(rl, new Block())).m_49966_();
    }

    static void write(String path, String json) throws IOException {
        Path f = pack.resolve("data/" + path);
        Files.createDirectories(f.getParent());
        Files.writeString(f, json);
    }

    @BeforeAll
    static void reload() throws IOException {
        casing = block("j9mod:casing");
        stone = block("j9test:stone");
        plate = block("j9test:plate");
        glass = block("j9test:glass");
        mesh = block("j9test:mesh");
        partial = block("j9test:partial");
        dirt = block("j9test:dirt");

        write("j9test/tags/blocks/armor.json", "{\"values\": [\"j9test:plate\"]}");
        write("j9test/tags/blocks/screens.json", "{\"values\": [\"j9test:mesh\"]}");
        write("j9test/tags/blocks/soft.json", "{\"values\": [\"j9test:dirt\"]}");

        String crit = "j9test/terminal_ballistics/critical_blocks/";
        write(crit + "ammo.json", "{\"mod\": \" J9MOD \", \"blocks\": [\"j9test:stone\"], \"tag\": \"#j9test:armor\"}");
        // An entry that is no string stops the file there; what it added before stays.
        write(crit + "half.json", "{\"blocks\": [\"j9test:partial\", {}, \"j9test:dirt\"]}");
        write(crit + "broken.json", "{ not json");

        String ign = "j9test/terminal_ballistics/ignored_blocks/";
        write(ign + "glass.json", "{\"block\": \"j9test:glass\", \"tags\": [\"j9test:screens\"]}");
        write(ign + "bad.json", "{\"block\": [], \"tag\": \"j9test:soft\"}");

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
        assertFalse(IgnoredBlockManager.INSTANCE.isIgnored(casing));
    }

    @Test
    void badFileIsSkippedAfterWhatItAdded() {
        assertTrue(CriticalBlockManager.INSTANCE.isCritical(partial), "read before the bad value");
        assertFalse(CriticalBlockManager.INSTANCE.isCritical(dirt), "after the bad value: skipped");
        assertFalse(IgnoredBlockManager.INSTANCE.isIgnored(dirt), "after the bad value: skipped");
    }
}

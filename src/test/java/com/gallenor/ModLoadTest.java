/*
 * Checks that starting a world through ModHost leaves the mod's configs, network channel, items,
 * reload listeners, data rules and command trees in place, that a logout and a server stop clear
 * per-player and per-level state, and that the mixin config names exactly the compiled mixin
 * classes. The first two tests call ModHost.startWorld, which loads the mod once and then gives
 * each test a new server and client. The block rules checked come from the pack ModHost writes,
 * with the ammo rack critical and the glass ignored.
 */
package com.gallenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.ballistics.SpallPathStore;
import com.gallenor.config.TBConfig;
import com.gallenor.data.CriticalBlockManager;
import com.gallenor.data.IgnoredBlockManager;
import com.gallenor.debug.AdvancedBlockArmorInspectionToolItem;
import com.gallenor.goggles.BallisticGogglesItem;
import com.gallenor.goggles.SpotterGogglesItem;
import com.gallenor.hitcam.HitcamRecorder;
import com.gallenor.hitcam.StreamPreferences;
import com.gallenor.network.TBNetwork;
import com.gallenor.registry.ModItems;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.tree.CommandNode;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/** Loading the mod as the host does leaves every part registered and joined. */
class ModLoadTest {

    /**
     * Collects only the direct children's names, so deeper subcommands are not compared.
     */
    static Set<String> names(CommandNode<CommandSourceStack> node) {
        Set<String> out = new TreeSet<>();
        for (CommandNode<CommandSourceStack> c : node.getChildren()) out.add(c.getName());
        return out;
    }

    @Test
    void loadingRegistersConfigNetworkItemsReloadAndCommands() {
        ModHost.startWorld();
        // containsAll compares by equals, so this holds only if a ModConfig built here with the
        // same type and spec equals the registered one.
        assertTrue(ModLoadingContext.get().configs.containsAll(List.of(
                new ModConfig(ModConfig.Type.COMMON, TBConfig.COMMON_SPEC), new ModConfig(ModConfig.Type.CLIENT, TBConfig.CLIENT_SPEC))));
        assertNotNull(TBNetwork.CHANNEL, "channel made at setup");
        assertTrue(ModItems.BALLISTIC_GOGGLES.get() instanceof BallisticGogglesItem);
        assertTrue(ModItems.SPOTTER_GOGGLES.get() instanceof SpotterGogglesItem);
        assertTrue(ModItems.ADVANCED_BLOCK_ARMOR_INSPECTION_TOOL.get() instanceof AdvancedBlockArmorInspectionToolItem);

        assertTrue(ModHost.reload.getListeners().containsAll(List.of(CriticalBlockManager.INSTANCE, IgnoredBlockManager.INSTANCE)));
        // The ammo rack rule uses a "blocks" array and the glass rule a single "block" key, so
        // both rule forms are read.
        assertTrue(CriticalBlockManager.INSTANCE.isCritical(ModHost.AMMO_RACK.m_49966_()));
        assertTrue(IgnoredBlockManager.INSTANCE.isIgnored(ModHost.GLASS.m_49966_()));

        CommandNode<CommandSourceStack> root = ModHost.COMMANDS.getRoot();
        // Exact set equality: an added or missing subcommand fails the test.
        assertEquals(Set.of("debug"), names(root.getChild("goggles")));
        assertEquals(Set.of("raycast", "shelldebug", "slowdown", "testray", "trace"), names(root.getChild("ctb")));
        assertEquals(Set.of("viz"), names(ModHost.CLIENT_COMMANDS.getRoot().getChild("ctb")));
    }

    @Test
    void logoutClearsPreferencesAndServerStopClearsStores() {
        ModHost.startWorld();
        // Not the client's own player, so its far end only counts chunks and applies nothing.
        ModHost.Viewer viewer = ModHost.join("leaver", new Vec3(0.5, 64, 0.5), false);
        StreamPreferences.set(viewer.player.m_20148_(), false, false);
        // Removing the player must reset the preferences set just above back to the default.
        ModHost.server.m_6846_().m_11286_(viewer.player);
        assertTrue(StreamPreferences.wantsArtillery(viewer.player), "back to the default");

        Entity shell = new Entity(EntityType.f_20532_, ModHost.level);
        HitcamRecorder.record(shell);
        // One burst of one ray with two points at the origin.
        SpallPathStore.record(ModHost.level, Vec3.f_82478_, new float[] { 0, 0, 0, 1, 1, 1 }, new int[] { 2 });
        ModHost.server.stop();
        assertTrue(HitcamRecorder.samplesOf(shell).isEmpty());
        // A burst left in the store would be found here, so null means the server stop emptied it.
        assertNull(SpallPathStore.nearest(ModHost.level, Vec3.f_82478_, 8));
    }

    @Test
    void mixinConfigListsEveryMixin() throws Exception {
        JsonObject config;
        try (var in = getClass().getResourceAsStream("/gallenor.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject();
        }
        Set<String> listed = new TreeSet<>();
        // Server and client mixins are merged; a name listed on both sides counts once.
        for (String side : List.of("mixins", "client")) {
            config.getAsJsonArray(side).forEach(e -> listed.add(e.getAsString()));
        }
        Set<String> compiled = new TreeSet<>();
        // Lists the mixin package directory under the mod's code source, so the classes must sit
        // in a directory rather than a jar.
        try (var files = Files.list(Path.of(CBCTerminalBallistics.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("com/gallenor/mixin"))) {
            // Names containing '$' are nested classes and are skipped; ".class" is stripped to
            // match the config's entries.
            files.map(f -> f.getFileName().toString()).filter(n -> !n.contains("$"))
                    .forEach(n -> compiled.add(n.replace(".class", "")));
        }
        // Together with the equality below, this pins the mod at eight mixins.
        assertEquals(8, listed.size());
        assertEquals(compiled, listed);
    }
}

/*
 * Drives a hosted server and client through ticks to check which players receive a shell's hitcam
 * stream, which chunks each is sent, and when a session ends. Each test starts a fresh world with
 * chunks loaded by ModHost.loadChunks(5) and a joined gunner. shot() fires a server shell and adds
 * a client entity under the same id, so track and relay packets find something on the client.
 * Teardown ends every fired shell and ticks past the posthumous window so no session spills into
 * the next test, then resets the audience cap and the gunner's stream preference.
 */
package com.gallenor.hitcam;

import static com.gallenor.ModHost.fire;
import static com.gallenor.ModHost.join;
import static com.gallenor.ModHost.level;
import static com.gallenor.ModHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.ModHost;
import com.gallenor.ModHost.Viewer;
import com.gallenor.client.hitcam.ClientHitcam;
import com.gallenor.config.TBConfig;
import com.gallenor.goggles.GoggleLinkManager;
import com.gallenor.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.carriage.CannonCarriageEntity;

/** Through server ticks: who follows a shell, what they are sent, and how a session ends. */
class ShellSessionTest {
    static final CannonMountBlock MOUNT = BuiltInRegistries.f_256975_.register(
            new ResourceLocation("host", "cannon_mount"), new CannonMountBlock());
    static final EntityType<CannonCarriageEntity> CARRIAGE = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("host", "carriage"), new EntityType<>(CannonCarriageEntity::new, 2F, 1F));
    static final Vec3 SPAWN = new Vec3(8.5, 70, 8.5);

    /**
     * Every fired shell is kept here so teardown can end the ones a test leaves alive.
     */
    final List<Entity> shells = new ArrayList<>();
    /**
     * The joined gunner who fires most shells; chunk and ghost checks read what its viewer
     * received.
     */
    Viewer client;

    @BeforeEach
    void world() {
        ModHost.startWorld();
        ModHost.loadChunks(5);
        client = join("gunner", SPAWN, true);
    }

    @AfterEach
    void endSessions() {
        shells.forEach(Entity::m_146870_);
        // Two ticks plus the posthumous window let the sessions of the ended shells close before
        // the next world starts.
        tick(2 + TBConfig.HITCAM_TERMINAL_POSTHUMOUS_TICKS.get());
        // Puts the cap back to 8, because the audience test lowers it to 2.
        TBConfig.HITCAM_MAX_AUDIENCES.set(8);
        // Preferences are keyed by the player's m_20148_ value, so one set in a test would
        // otherwise carry into the next.
        StreamPreferences.clear(client.player.m_20148_());
    }

    /**
     * A null owner fires an ownerless shell. The client twin takes the server shell's m_19879_
     * value, which is the id ClientHitcam looks up when track and relay packets arrive.
     */
    Entity shot(Viewer owner, Vec3 pos, Vec3 vel) {
        Entity shell = fire(owner == null ? null : owner.player, pos, vel);
        shells.add(shell);
        Entity twin = new Entity(ModHost.HE_SHELL, ModHost.mc.f_91073_);
        twin.m_20234_(shell.m_19879_());
        ModHost.mc.f_91073_.m_7967_(twin);
        return shell;
    }

    static Viewer carrying(String name, Vec3 pos, ItemStack stack) {
        Viewer v = join(name, pos, false);
        v.player.m_150109_().m_6836_(5, stack);
        return v;
    }

    /**
     * True while the client still holds a salvo ghost for the shell, which shows relays for it are
     * still arriving.
     */
    static boolean ghost(Entity shell) {
        return ClientHitcam.salvoGhosts().containsKey(shell.m_19879_());
    }

    @Test
    void audienceIsOwnerElseGunnerPlusLinkedGogglesAndSpottersCapped() {
        // The mount is linked to ballistic goggles whose holder stands 300 blocks off, so the link
        // reaches them and distance does not. Spotters stand 60 and 200 blocks from the spawn, and
        // the bystander holds nothing.
        BlockPos mount = new BlockPos(10, 69, 8);
        level.m_46597_(mount, MOUNT.m_49966_());
        ItemStack goggles = new ItemStack(ModItems.BALLISTIC_GOGGLES.get());
        GoggleLinkManager.addLink(goggles, level, mount);
        Viewer linked = carrying("linked", new Vec3(-300, 64, 0), goggles);
        Viewer spotter = carrying("spotter", SPAWN.m_82520_(60, 0, 0), new ItemStack(ModItems.SPOTTER_GOGGLES.get()));
        Viewer farSpotter = carrying("far", SPAWN.m_82520_(200, 0, 0), new ItemStack(ModItems.SPOTTER_GOGGLES.get()));
        Viewer bystander = join("bystander", SPAWN, false);

        Entity shell = shot(client, SPAWN, new Vec3(0, 0, 0.5));
        tick(2);
        assertEquals(shell.m_19879_(), ClientHitcam.artilleryTarget().m_19879_(), "track packet started the cam");
        ClientHitcam.SalvoGhost ghost = ClientHitcam.salvoGhosts().get(shell.m_19879_());
        // The ghost carries the type key, position and velocity the server shell had when the
        // relay was built.
        assertEquals(List.of("host:he_shell", shell.m_20182_(), shell.m_20184_()), List.of(ghost.typeKey, ghost.pos, ghost.vel),
                "relay reached the cam");
        // The owner, the linked holder and the spotter at 60 blocks get chunks. The spotter at 200
        // blocks and the empty-handed bystander get none.
        for (Viewer v : List.of(client, linked, spotter)) assertFalse(v.chunks.isEmpty(), v.player.m_36316_().getName());
        for (Viewer v : List.of(farSpotter, bystander)) assertTrue(v.chunks.isEmpty(), v.player.m_36316_().getName());

        // No owner: the gunner seated on a carriage near the spawn; the cap keeps the first two.
        shell.m_146870_();
        tick(2);
        // The carriage stands 3 blocks from the spawn; seating the bystander on it makes them the
        // gunner for the ownerless shot below.
        Entity carriage = CARRIAGE.m_20615_(level);
        carriage.m_146884_(SPAWN.m_82520_(3, 0, 0));
        level.m_7967_(carriage);
        bystander.player.m_20329_(carriage);
        // With a cap of 2, the seated gunner and the linked goggles fill the audience, so the
        // spotter is dropped. The client gets nothing because this shell has no owner.
        TBConfig.HITCAM_MAX_AUDIENCES.set(2);
        // Clearing the lists first means the checks below count only what this second shot sent.
        List.of(client, linked, spotter, bystander).forEach(v -> v.chunks.clear());
        shot(null, SPAWN.m_82520_(0, 0, 2), new Vec3(0, 0, 0.5));
        tick(2);
        assertFalse(bystander.chunks.isEmpty(), "gunner");
        assertFalse(linked.chunks.isEmpty(), "linked goggles");
        assertTrue(spotter.chunks.isEmpty() && client.chunks.size() == 0, "over the cap / not in the audience");
    }

    @Test
    void loadedChunksGoOncePerViewerByPreference() {
        // Unloading chunk (1, 1) leaves a hole that the stream has to skip.
        level.unloadChunk(1, 1);
        Viewer terminalOnly = carrying("terminal", SPAWN, new ItemStack(ModItems.SPOTTER_GOGGLES.get()));
        Viewer none = carrying("none", SPAWN, new ItemStack(ModItems.SPOTTER_GOGGLES.get()));
        // terminalOnly wants only the terminal stream and none wants neither, so neither should
        // get chunks before a hit.
        StreamPreferences.set(terminalOnly.player.m_20148_(), false, true);
        StreamPreferences.set(none.player.m_20148_(), false, false);
        Entity shell = shot(client, SPAWN, new Vec3(0.3, 0, 0));
        tick(2);
        // After two ticks only 16 chunks have arrived, all within 2 chunks of the origin on either
        // axis, so the nearest go first.
        assertEquals(16, client.chunks.size(), "one relay's budget");
        for (ChunkPos c : client.chunks) assertTrue(Math.max(Math.abs(c.f_45578_), Math.abs(c.f_45579_)) <= 2, "nearest first");
        tick(10);
        Set<ChunkPos> square = new HashSet<>();
        // The 7 by 7 square around the origin chunk minus the unloaded (1, 1) gives 48 chunks.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) if (x != 1 || z != 1) square.add(new ChunkPos(x, z));
        assertEquals(square, new HashSet<>(client.chunks), "loaded chunks in the radius");
        assertEquals(square.size(), client.chunks.size(), "each once");
        assertTrue(terminalOnly.chunks.isEmpty() && none.chunks.isEmpty(), "no artillery stream wanted");

        // A penetrating plate impact opens the terminal stream, which terminalOnly asked for.
        TerminalBallisticsRecorder.onPlateImpact(shell, shell.m_20182_(), "PENETRATE", 5, 5, false, -1, null, null);
        tick(12);
        assertEquals(square, new HashSet<>(terminalOnly.chunks), "terminal stream after a hit");
        assertEquals(square.size(), terminalOnly.chunks.size());
        // The client already had every chunk from the artillery stream, so its count stays at 48.
        assertEquals(square.size(), client.chunks.size(), "nothing sent twice");
        assertTrue(none.chunks.isEmpty());
    }

    @Test
    void sessionEndsOnRemovalWaterStuckShellAndUnloadTimeout() {
        // Four shells, one for each way a session ends; the stuck one is fired with zero velocity.
        Entity removed = shot(client, SPAWN, new Vec3(0, 0, 0.5));
        Entity sinking = shot(client, SPAWN.m_82520_(16, 0, 0), new Vec3(3, 0, 0));
        Entity stuck = shot(client, SPAWN.m_82520_(0, 0, 32), Vec3.f_82478_);
        Entity unloaded = shot(client, SPAWN.m_82520_(-16, 0, 0), new Vec3(0, 0, 0.5));
        tick(2);
        shells.forEach(s -> assertTrue(ghost(s)));

        removed.m_146870_();
        // Three water blocks at x 60 to 62 lie across the sinking shell's path, and its new
        // velocity carries it into them.
        for (int x = 60; x < 63; x++) level.m_46597_(new BlockPos(x, 70, 8), Blocks.f_49990_.m_49966_());
        sinking.m_146884_(new Vec3(60.5, 70.5, 8.5));
        sinking.m_20256_(new Vec3(0.5, 0, 0));
        // An unload leaves the session open and waiting for the shell to come back.
        unloaded.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        tick(2);
        assertFalse(ghost(removed), "removed");
        assertFalse(ghost(sinking), "slowed down in water");
        assertTrue(ghost(stuck) && ghost(unloaded), "still followed");

        tick(50);
        assertFalse(ghost(stuck), "stationary 50 ticks");
        assertTrue(ghost(unloaded), "waiting for the shell to come back");
        // The unloaded shell is still followed 52 ticks after its unload, and it is gone by 212.
        tick(160);
        assertFalse(ghost(unloaded), "never re-created");
        // Four more ticks check that no late relay brings any ghost back.
        tick(4);
        shells.forEach(s -> assertFalse(ghost(s), "no relay after the end"));
    }
}

/*
 * Runs the shell hooks by hand, the way the mixin bodies call them: IgnoredBlockSkip on a clip
 * result, ContraptionCompat's raycast and source-contraption guard, and the medium-cannon tick
 * head that records samples and asks TBProjectileSlowdown whether to skip. The Shell subclass is
 * registered under the medium-cannon HE shell id so the code sees a real medium-cannon projectile.
 * All of this state is static, so reset() restores the mods, the ignored-block rules, the slowdown
 * factor, the recorder and the cam after every test.
 */
package com.gallenor.mixin;

import static com.gallenor.util.ContraptionFixture.PLATE;
import static com.gallenor.util.ContraptionFixture.STONE;
import static com.gallenor.util.ContraptionFixture.contraption;
import static com.gallenor.util.ContraptionFixture.mods;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.client.hitcam.ClientHitcam;
import com.gallenor.data.IgnoredBlockManager;
import com.gallenor.debug.TBProjectileSlowdown;
import com.gallenor.hitcam.HitcamRecorder;
import com.gallenor.hitcam.TerminalBallisticsRecorder;
import com.gallenor.network.TBNetwork;
import com.gallenor.util.ContraptionCompat;
import com.gallenor.util.ContraptionFixture;
import com.gallenor.util.IgnoredBlockSkip;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;

/**
 * The shell hooks as the mixins run them: the block-result hook of CBC's clipAndDamage and the
 * head of the medium-cannon tick (mixins are not applied by the stand-in host).
 */
class ShellMixinPathsTest {
    /**
     * Registered as gtest:glass so the rule file written in the first test can name it.
     */
    private static final Block GLASS = BuiltInRegistries.f_256975_.register(new ResourceLocation("gtest", "glass"), new Block());
    private static final EntityType<Shell> SHELL = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("cbcmodernwarfare", "he_mediumcannon_shell"), new EntityType<>(0.3f, 0.3f));

    static class Shell extends AbstractMediumcannonProjectile {
        Shell(Level level) { super(SHELL, level); }
    }

    /**
     * The ray runs 12 blocks along +x at y 64.5, through the blocks placed at y 64 and z 0.
     */
    private static final Vec3 FROM = new Vec3(0.5, 64.5, 0.5), TO = new Vec3(12.5, 64.5, 0.5);

    @AfterEach
    void reset() {
        mods(false, false);
        IgnoredBlockManager.INSTANCE.reload(new ResourceManager(List.of()));
        TBProjectileSlowdown.setFactor(1);
        HitcamRecorder.clearAll();
        ClientHitcam.stop();
    }

    private static BlockHitResult clip(Level level) {
        // Clips against collision shapes and ignores fluids, giving the world hit that each hook
        // starts from.
        return level.m_45547_(new ClipContext(FROM, TO, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
    }

    @Test
    void shellPassesThroughAnIgnoredBlock(@TempDir Path pack) throws Exception {
        Path rules = Files.createDirectories(pack.resolve("data/gtest/terminal_ballistics/ignored_blocks"));
        Files.writeString(rules.resolve("glass.json"), "{\"block\": \"gtest:glass\"}");
        IgnoredBlockManager.INSTANCE.reload(new ResourceManager(List.of(pack)));
        ServerLevel level = ContraptionFixture.level();
        level.m_46597_(new BlockPos(3, 64, 0), GLASS.m_49966_());

        BlockHitResult original = clip(level);
        // The glass spans x 3 to 4, so the result is a new hit just past its far side at x 4.05.
        BlockHitResult passed = IgnoredBlockSkip.skipPastIgnored(level, original);
        assertNotSame(original, passed);
        assertEquals(4.05, passed.m_82450_().f_82479_, 1e-6);
        assertEquals(Direction.WEST, passed.m_82434_());
        assertFalse(passed.m_82436_());

        // A block no rule names is the hit as it was.
        level.m_46597_(new BlockPos(3, 64, 0), STONE.m_49966_());
        BlockHitResult stone = clip(level);
        assertSame(stone, IgnoredBlockSkip.skipPastIgnored(level, stone));
    }

    @Test
    void contraptionCellNearerThanTheWorldHitIsTakenAndOneBehindItIsNot() {
        // Create is loaded and Valkyrien Skies is not, so only the contraption raycast is active.
        mods(true, false);
        ServerLevel level = ContraptionFixture.level();
        level.m_46597_(new BlockPos(9, 64, 0), STONE.m_49966_());
        // A single PLATE cell at x 6, with stone behind it at x 9.
        Entity carrier = contraption(level, new Vec3(6, 64, 0), 0, 0, new BlockPos(0, 0, 0));

        BlockHitResult world = clip(level);
        ContraptionCompat.ContraptionHit hit = ContraptionCompat.raycast(level, FROM, TO, null);
        // The mixin keeps the world hit only when it is strictly nearer.
        assertTrue(FROM.m_82557_(hit.hitLocation()) <= FROM.m_82557_(world.m_82450_()));
        BlockHitResult substituted = hit.toBlockHitResult();
        assertEquals(new BlockPos(6, 64, 0), substituted.m_82425_());
        assertEquals(Direction.WEST, substituted.m_82434_());
        assertEquals(6.0, substituted.m_82450_().f_82479_, 1e-6);
        assertSame(PLATE.m_49966_(), hit.state());

        // The contraption a shell leaves is found, and the guard keeps the shell from hitting it.
        Shell shell = new Shell(level);
        // Puts the shell at 6.5, 65.2, 0.5, inside the carrier's cell, as a shell that has just
        // left it.
        shell.m_6034_(6.5, 65.2, 0.5);
        assertSame(carrier, ContraptionCompat.sourceContraptionCandidate(shell));
        // Passing the carrier's m_20148_ value leaves it out, and with no other contraption the
        // ray finds nothing.
        assertNull(ContraptionCompat.raycast(level, FROM, TO, carrier.m_20148_()));

        // Stone at x 4 now stands before the cell at x 6, so the world hit is nearer and is kept.
        level.m_46597_(new BlockPos(4, 64, 0), STONE.m_49966_());
        world = clip(level);
        hit = ContraptionCompat.raycast(level, FROM, TO, null);
        assertTrue(FROM.m_82557_(hit.hitLocation()) > FROM.m_82557_(world.m_82450_()));
    }

    /** The medium-cannon tick mixin's body; true when it cancels the tick. */
    private static boolean mediumCannonTick(Entity self) {
        if (HitcamRecorder.record(self)) TerminalBallisticsRecorder.onProjectileSpawned(self);
        return TBProjectileSlowdown.shouldSkip(self);
    }

    @Test
    void firstRecordedTickAnnouncesTheShellToItsGunner() {
        // A client, the network, a server and a gunner on a local connection pair, so packets sent
        // to the gunner reach this client, plus a client shell under the server shell's id.
        Minecraft mc = new Minecraft();
        mc.f_91073_ = new ClientLevel(Level.f_46428_);
        TBNetwork.register();
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.m_129783_();
        ServerPlayer gunner = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "gunner"));
        gunner.f_8906_ = new ServerGamePacketListenerImpl(Connection.localPair()[1], gunner);
        level.m_8834_(gunner);
        Shell shell = new Shell(level);
        shell.m_5602_(gunner);
        Entity clientShell = new Entity(SHELL, mc.f_91073_);
        clientShell.m_20234_(shell.m_19879_());
        mc.f_91073_.m_7967_(clientShell);

        // Neither tick is skipped at the default factor.
        assertFalse(mediumCannonTick(shell));
        assertFalse(mediumCannonTick(shell));
        mc.tick();

        // Each call records one sample.
        assertEquals(2, HitcamRecorder.samplesOf(shell).size());
        assertSame(clientShell, ClientHitcam.artilleryTarget());
    }

    @Test
    void slowdownSkipsAllButEveryNthGameTick() {
        ServerLevel level = ContraptionFixture.level();
        Shell shell = new Shell(level);
        List<Boolean> skipped = new ArrayList<>();
        // The level ticks after each check, so game time runs 0, 1, 2 here.
        for (int t = 0; t < 3; t++, level.tick()) skipped.add(TBProjectileSlowdown.shouldSkip(shell));
        TBProjectileSlowdown.setFactor(3);
        // At factor 3 only game times 3 and 6 run, because they are multiples of 3.
        for (int t = 0; t < 6; t++, level.tick()) skipped.add(TBProjectileSlowdown.shouldSkip(shell));
        // Game time 0..2 without a slowdown, then 3..8 at factor 3.
        assertEquals(List.of(false, false, false, false, true, true, false, true, true), skipped);
    }
}

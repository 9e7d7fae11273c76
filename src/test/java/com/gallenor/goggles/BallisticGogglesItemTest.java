/*
 * Exercises the registered ballistic goggles item on a bare server level, a client level and a
 * started world. Using the goggles on cannon mounts links them up to a cap of 16 and refuses
 * duplicates. With m_20260_(true) set on the player, the same use removes a link, and other blocks
 * pass silently. The tooltip's fourth line reports the count, relinking reaches goggles in the
 * off-hand, and on the client the use answers without linking. Using the goggles without a block
 * target sends the nearest stored spall path, which the client draws as line vertices.
 */
package com.gallenor.goggles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.ModHost;
import com.gallenor.ballistics.SpallPathStore;
import com.gallenor.client.ClientSpallPathVisuals;
import com.gallenor.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;

/** Linking a cannon mount, the tooltip and the spall-path replay, through the registered goggles. */
class BallisticGogglesItemTest {

    /**
     * One mount block shared by every test; only its default state is placed.
     */
    static final Block MOUNT = new CannonMountBlock();
    static Item goggles;

    @BeforeAll
    static void loadMod() {
        ModHost.load();
        // Read after ModHost.load() runs.
        goggles = ModItems.BALLISTIC_GOGGLES.get();
    }

    /** A player of the level holding fresh goggles in the main hand. */
    static <P extends Player> P holding(P player) {
        // Inventory slot 0 is what the tests read as the main hand. The same player comes back
        // with its own type, so the call can wrap a constructor.
        player.m_150109_().m_6836_(0, new ItemStack(goggles));
        return player;
    }

    static BlockPos mount(int i) {
        // Mounts sit two blocks apart along x: mount(0) is (10, 64, 10) and mount(16) is (42, 64,
        // 10).
        return new BlockPos(10 + 2 * i, 64, 10);
    }

    static InteractionResult useOn(Player player, BlockPos pos) {
        // The click lands on the block's centre on its top face, not from inside the block.
        UseOnContext ctx = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return goggles.m_6225_(ctx);
    }

    static String lastMessage(Player player) {
        // Throws when no message has been shown.
        return player.shownMessages.get(player.shownMessages.size() - 1).getString();
    }

    static String countLine(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        goggles.m_7373_(stack, null, lines, TooltipFlag.f_256752_);
        // The tooltip must have exactly four lines, with the count at index 3. No level is passed.
        assertEquals(4, lines.size());
        return lines.get(3).getString();
    }

    @Test
    void linkAlreadyFullUnlinkOnMountsOnly() {
        // A new server and level per test, so blocks and links do not carry over between tests.
        ServerLevel level = new MinecraftServer().m_129783_();
        ServerPlayer player = holding(new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "gunner")));
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        BlockPos first = mount(0);
        // Seventeen mounts, one more than the cap allows.
        for (int i = 0; i < 17; i++) level.m_46597_(mount(i), MOUNT.m_49966_());
        level.m_46597_(new BlockPos(0, 64, 0), ModHost.STONE.m_49966_());
        assertEquals("§8No cannon mounts linked", countLine(stack));

        assertEquals(InteractionResult.SUCCESS, useOn(player, first));
        assertEquals("Cannon mount linked to these goggles. (1 linked) Their shells will now show your artillery and x-ray views.",
                lastMessage(player));
        GoggleLinkManager.GoggleLink link = GoggleLinkManager.links(stack).get(0);
        assertEquals("minecraft:overworld", link.dimension());
        // The link stores the mount's position in the same form as first.m_121878_().
        assertEquals(first.m_121878_(), link.fallbackPos());
        assertEquals("§b1 cannon mount linked", countLine(stack));

        assertEquals(InteractionResult.SUCCESS, useOn(player, first));
        assertEquals("This cannon mount is already linked.", lastMessage(player));

        // Mounts 1 to 15 bring the total to 16.
        for (int i = 1; i < 16; i++) useOn(player, mount(i));
        assertEquals(16, GoggleLinkManager.linkCount(stack));
        assertEquals("§b16 cannon mounts linked", countLine(stack));
        // The seventeenth use is refused and the count stays at 16.
        useOn(player, mount(16));
        assertEquals("These goggles cannot hold more than 16 links.", lastMessage(player));
        assertEquals(16, GoggleLinkManager.linkCount(stack));

        // Switches the goggles' use to removal; it is switched back after the two checks.
        player.m_20260_(true);
        assertEquals(InteractionResult.SUCCESS, useOn(player, first));
        // 16 − 1 = 15 links remain.
        assertEquals("Goggle link removed. (15 linked)", lastMessage(player));
        useOn(player, first);
        assertEquals("This cannon mount was not linked.", lastMessage(player));
        player.m_20260_(false);

        // Other blocks pass and leave the links alone.
        int shown = player.shownMessages.size();
        // Stone and an empty position must both pass without adding any message or changing the
        // count of 15.
        assertEquals(InteractionResult.PASS, useOn(player, new BlockPos(0, 64, 0)));
        assertEquals(InteractionResult.PASS, useOn(player, new BlockPos(0, 70, 0)));
        assertEquals(shown, player.shownMessages.size());
        assertEquals(15, GoggleLinkManager.linkCount(stack));
    }

    @Test
    void setupRelinkReachesOffHandGoggles() {
        ServerLevel level = new MinecraftServer().m_129783_();
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "gunner"));
        ItemStack offHand = new ItemStack(goggles);
        // Goggles placed only in f_35976_ slot 0, with the main hand left empty.
        player.m_150109_().f_35976_.set(0, offHand);
        // Returns 1 for the one mount relinked.
        assertEquals(1, GoggleLinkManager.setupRelink(player, List.of(mount(0))));
        assertEquals(mount(0).m_121878_(), GoggleLinkManager.links(offHand).get(0).fallbackPos());
    }

    @Test
    void clientSideOnlyAnswers() {
        ClientLevel level = new ClientLevel(Level.f_46428_);
        LocalPlayer player = holding(new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "viewer")));
        level.m_46597_(new BlockPos(1, 64, 1), MOUNT.m_49966_());
        level.m_46597_(new BlockPos(2, 64, 1), ModHost.STONE.m_49966_());

        // The client still answers SUCCESS on a mount and PASS elsewhere, but stores nothing and
        // shows no message.
        assertEquals(InteractionResult.SUCCESS, useOn(player, new BlockPos(1, 64, 1)));
        assertEquals(InteractionResult.PASS, useOn(player, new BlockPos(2, 64, 1)));
        assertFalse(player.m_21120_(InteractionHand.MAIN_HAND).m_41782_(), "no link made on the client");
        assertTrue(player.shownMessages.isEmpty());
    }

    @Test
    void nearestStoredSpallPathIsSentAndDrawn() {
        ModHost.startWorld();
        ServerLevel level = ModHost.level;
        ServerPlayer player = holding(ModHost.join("spotter", new Vec3(0, 62, 0), true).player);
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);

        // The store is cleared before, between and after the checks, so its contents do not leak
        // into other tests.
        SpallPathStore.clear();
        try {
            float[] near = { 4, 64, 0, 5, 65, 0, 6, 64, 1 };
            // The int array gives each path's point count: 3 here for nine floats, 2 below for
            // six.
            SpallPathStore.record(level, new Vec3(4, 64, 0), near, new int[] { 3 });
            // Newer, but out of the 32-block radius.
            SpallPathStore.record(level, new Vec3(120, 64, 0), new float[] { 120, 64, 0, 121, 64, 0 }, new int[] { 2 });

            InteractionResultHolder<ItemStack> result = goggles.m_7203_(level, player, InteractionHand.MAIN_HAND);
            assertEquals(InteractionResult.SUCCESS, result.m_19089_());
            assertSame(stack, result.m_19095_());
            // One client tick lets the sent path reach the client before it is drawn.
            ModHost.mc.tick();

            Window.open(64, 64);
            BufferUploader.DRAWN.clear();
            ClientSpallPathVisuals.onRenderLevelStage(new RenderLevelStageEvent(
                    RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), new Matrix4f(), 0F));
            List<float[]> drawn = BufferUploader.DRAWN.get(0).vertices();
            // Three points become two line segments, so the middle point (5, 65, 0) appears twice.
            float[][] expected = { { 4, 64, 0 }, { 5, 65, 0 }, { 5, 65, 0 }, { 6, 64, 1 } };
            assertEquals(expected.length, drawn.size());
            for (int i = 0; i < expected.length; i++) {
                assertArrayEquals(expected[i], new float[] { drawn.get(i)[0], drawn.get(i)[1], drawn.get(i)[2] });
            }
            // The line shader takes each vertex's normal as its segment's direction.
            float h = (float) Math.sqrt(0.5);
            // The first segment's direction (1, 1, 0) normalised is (√0.5, √0.5, 0), about 0.7071
            // each, read from slots 9 to 11.
            assertArrayEquals(new float[] { h, h, 0 }, new float[] { drawn.get(1)[9], drawn.get(1)[10], drawn.get(1)[11] }, 1e-5F);

            SpallPathStore.clear();
            // With nothing stored, the use still returns SUCCESS and explains why through a
            // message.
            result = goggles.m_7203_(level, player, InteractionHand.MAIN_HAND);
            assertEquals(InteractionResult.SUCCESS, result.m_19089_());
            assertEquals("No stored spall path nearby. Fire an AP shell that spalls first.", lastMessage(player));
        } finally {
            SpallPathStore.clear();
        }
    }
}

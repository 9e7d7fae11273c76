package com.gallenor.example;

import com.gallenor.client.hitcam.ClientHitcamPiP;
import com.gallenor.data.CriticalBlockManager;
import com.gallenor.data.IgnoredBlockManager;
import com.gallenor.hitcam.HitcamRecorder;
import com.gallenor.hitcam.TerminalBallisticsRecorder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;

/**
 * Starts the mod in the stand-in host as the game would, plays one short session as a player, then
 * runs the chat lines typed on standard input as that player until the input ends (README, "Start").
 */
public final class Example {
    /** A medium-cannon HE shell, as the cannon mod registers one. */
    static final class HEMediumcannonShell extends AbstractMediumcannonProjectile {
        HEMediumcannonShell(EntityType<?> type, Level level) { super(type, level); }
    }

    // The blocks and the shell type of the world: the game's and the cannon mods' content.
    static final Block PLATE = block("example", "armor_plate"), AMMO_RACK = block("example", "ammo_rack"),
            GLASS = block("example", "glass");
    static final Block MOUNT = BuiltInRegistries.f_256975_.register(
            new ResourceLocation("createbigcannons", "cannon_mount"), new CannonMountBlock());
    static final EntityType<HEMediumcannonShell> SHELL = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("cbcmodernwarfare", "he_mediumcannon_shell"),
            new EntityType<>(HEMediumcannonShell::new, 0.3F, 0.3F));

    static Minecraft mc;
    static ServerPlayer gunner;
    static int chatShown;

    static Block block(String ns, String name) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation(ns, name), new Block());
    }

    public static void main(String[] args) throws Exception {
        // The host's part: load the mod, start a server with the example's data pack, a client, one player.
        ServerLevel level = StandInHost.startServer(List.of(Path.of(Example.class.getResource("/datapack").toURI())));
        StandInHost.loadSpawnChunks(3);
        mc = StandInHost.startClient(854, 480);
        gunner = StandInHost.join("gunner", new Vec3(0.5, 64, -1.5), true, (p, end) -> new ClientPacketListener(mc, end));
        gunner.m_146922_(-90F); // facing east, along +x
        mc.f_91074_.m_146922_(-90F);
        MinecraftForge.EVENT_BUS.register(DrawMarks.class);
        System.out.println("loaded mods " + StandInHost.MODS.keySet() + "; data pack: ammo rack critical "
                + CriticalBlockManager.INSTANCE.isCritical(AMMO_RACK.m_49966_()) + ", glass ignored "
                + IgnoredBlockManager.INSTANCE.isIgnored(GLASS.m_49966_()));
        BlockPos mount = new BlockPos(0, 64, 1);
        level.m_46597_(mount, MOUNT.m_49966_());
        for (int y = 64; y < 68; y++)
            for (int z = -2; z <= 3; z++) level.m_46597_(new BlockPos(24, y, z), PLATE.m_49966_());
        level.m_46597_(new BlockPos(28, 65, 1), AMMO_RACK.m_49966_());
        StandInHost.tick(1);

        // The player takes ballistic goggles and links the cannon mount (use on the block).
        Item goggles = ForgeRegistries.ITEMS.getValue(new ResourceLocation("gallenor", "ballistic_goggles"));
        gunner.m_150109_().m_6836_(0, new ItemStack(goggles));
        goggles.m_6225_(new UseOnContext(gunner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(mount), Direction.UP, mount, false)));
        chat();

        // The player's shell leaves the mount; at the head of each of its ticks the medium-cannon tick
        // mixin records a sample and announces the shell on the first.
        HEMediumcannonShell shell = SHELL.m_20615_(level);
        shell.m_146884_(new Vec3(0.5, 65.5, 1.5));
        shell.m_20256_(new Vec3(4, 0, 0));
        shell.m_5602_(gunner);
        level.m_7967_(shell);
        while (shell.m_20182_().f_82479_ < 20) {
            if (HitcamRecorder.record(shell)) TerminalBallisticsRecorder.onProjectileSpawned(shell);
            StandInHost.tick(1);
        }
        frame("shell in flight");

        // As the ballistics code reports the hit: it pierces the plate, spalls onto the ammo rack, bursts.
        Vec3 hit = new Vec3(24, 65.5, 1.5), rack = new Vec3(28.5, 65.5, 1.5);
        shell.m_146884_(hit);
        TerminalBallisticsRecorder.onPlateImpact(shell, hit, "PENETRATE", 14, 8, true, -1, null, null);
        TerminalBallisticsRecorder.onSpall(shell, hit.m_82520_(1, 0, 0), new Vec3(1, 0, 0), 0.85, 6, 3,
                new float[] { 25, 65.5F, 1.5F, 28.5F, 65.5F, 1.5F, 25, 65.5F, 1.5F, 30, 67, 3,
                        25, 65.5F, 1.5F, 30, 64, 0 }, new int[] { 2, 2, 2 });
        TerminalBallisticsRecorder.onSpallBlock(shell, rack, true, false);
        TerminalBallisticsRecorder.onCriticalBlock(shell, rack, AMMO_RACK.m_49966_());
        TerminalBallisticsRecorder.onShellExplosion(shell, hit.m_82520_(2, 0, 0), 3F);
        shell.m_146870_();
        StandInHost.tick(20);
        frame("terminal hit");

        // Chat lines typed by the player, one a line; commands go to the client's tree first, as Forge does.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (!line.startsWith("/")) System.out.println("  chat: <gunner> " + line);
            else if (!run(StandInHost.CLIENT_COMMANDS, mc.f_91074_, line.substring(1), false))
                run(StandInHost.COMMANDS, gunner, line.substring(1), true);
            StandInHost.tick(20);
            frame(line);
        }
        StandInHost.server.m_6846_().m_11286_(gunner);
        StandInHost.server.stop();
        System.out.println("end of input: the player left and the server stopped");
    }

    /** Runs a command as the player; false when this tree does not know it. */
    static boolean run(CommandDispatcher<CommandSourceStack> commands, Entity player, String line, boolean last) {
        CommandSourceStack source = new CommandSourceStack(player);
        try {
            commands.execute(line, source);
        } catch (CommandSyntaxException e) {
            if (!last) return false;
            System.out.println("  error: " + e.getMessage());
        }
        source.replies.forEach(r -> System.out.println("  reply: " + r.getString()));
        chat();
        return true;
    }

    /** Messages shown to the player since the last call. */
    static void chat() {
        List<Component> shown = gunner.shownMessages;
        for (; chatShown < shown.size(); chatShown++) System.out.println("  chat: " + shown.get(chatShown).getString());
    }

    /**
     * One client frame: how much the main view, the hitcam view drawn inside it and the HUD drew
     * (batches, vertices), then the HUD's lines. Marks: drawn so far at the end of the main view's
     * world stage and at the end of its level, where the hitcam view is rendered.
     */
    static void frame(String when) {
        BufferUploader.DRAWN.clear();
        mc.f_91060_.passes.clear();
        marks[0] = marks[1] = 0;
        mc.f_91063_.m_109093_(0F, System.nanoTime(), true);
        StringBuilder out = new StringBuilder("  frame after '" + when + "': " + mc.f_91060_.passes.size() + " level passes");
        int from = 0;
        for (int i = 0; i < 3; i++) {
            int to = i < 2 ? marks[i] : BufferUploader.DRAWN.size(), vertices = 0;
            for (BufferUploader.Draw d : BufferUploader.DRAWN.subList(from, to)) vertices += d.vertices().size();
            out.append(List.of("; main view drew ", "; hitcam view ", "; HUD ").get(i)).append(to - from)
                    .append(" batches, ").append(vertices).append(" vertices");
            from = to;
        }
        System.out.println(out);
        for (GuiGraphics.Text t : mc.f_91063_.lastGui.texts) System.out.println("  hud: " + t.text());
    }

    static final int[] marks = new int[2];

    /** Registered after the mod's views, so each stage's mark comes after their drawing. */
    public static final class DrawMarks {
        @SubscribeEvent
        public static void onStage(RenderLevelStageEvent event) {
            if (!ClientHitcamPiP.isRenderingPip()) marks[event.getStage().ordinal()] = BufferUploader.DRAWN.size();
        }
    }

    private Example() {}
}

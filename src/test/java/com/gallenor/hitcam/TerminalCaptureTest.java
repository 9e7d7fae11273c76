/*
 * Calls the TerminalBallisticsRecorder hooks directly for one fired shell, then ticks the client
 * and reads the report ClientTerminalView holds, to check what the hooks gathered into it. Each
 * test starts a world with a gunner and a cleared terminal view. Teardown ends the test's shell
 * and stops the client cam, so every test has to assign shell. shown() reaches the view's private
 * primary() and the packet field of its result by reflection, so renaming either breaks every test
 * here.
 */
package com.gallenor.hitcam;

import static com.gallenor.ModHost.level;
import static com.gallenor.ModHost.tick;
import static com.gallenor.hitcam.TerminalBallisticsRecorder.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.ModHost;
import com.gallenor.client.hitcam.ClientHitcam;
import com.gallenor.client.hitcam.ClientTerminalView;
import com.gallenor.config.TBConfig;
import com.gallenor.network.ClientboundTerminalBallisticsPacket;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.CriticalEntry;
import com.gallenor.network.ClientboundTerminalBallisticsPacket.EntityHit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** On the server side, the capture hooks build the terminal report the shell's audience is sent. */
class TerminalCaptureTest {
    static final EntityType<LivingEntity> CREW = BuiltInRegistries.f_256780_.register(
            new ResourceLocation("host", "crew"), new EntityType<>(LivingEntity::new, 0.6F, 1.8F));
    /**
     * PLATE sits half a block up and six blocks along z from the spawn.
     */
    static final Vec3 SPAWN = new Vec3(8.5, 70, 8.5), PLATE = SPAWN.m_82520_(0, 0.5, 6);

    ServerPlayer owner;
    Entity shell;

    @BeforeEach
    void world() {
        ModHost.startWorld();
        ModHost.loadChunks(2);
        ClientTerminalView.clear();
        owner = ModHost.join("gunner", SPAWN, true).player;
    }

    @AfterEach
    void end() {
        shell.m_146870_();
        tick(22);
        ClientHitcam.stop();
    }

    /**
     * Places a CREW entity at pos and adds it to the level, ready to be hit or killed.
     */
    static LivingEntity crew(Vec3 pos) {
        LivingEntity e = CREW.m_20615_(level);
        e.m_146884_(pos);
        level.m_7967_(e);
        return e;
    }

    /** The report the client's terminal view is showing. */
    static ClientboundTerminalBallisticsPacket shown() throws ReflectiveOperationException {
        Method primary = ClientTerminalView.class.getDeclaredMethod("primary");
        primary.setAccessible(true);
        Object actor = primary.invoke(null);
        Field packet = actor.getClass().getDeclaredField("packet");
        packet.setAccessible(true);
        return (ClientboundTerminalBallisticsPacket) packet.get(actor);
    }

    @Test
    void hooksBuildOneReportWithPlatesSpallEntitiesCriticalsAndBlast() throws Exception {
        shell = ModHost.fire(owner, SPAWN, new Vec3(0, 0, 3));
        BlockState rack = ModHost.AMMO_RACK.m_49966_();
        // The gunner stands 2 blocks behind the plate and the loader 4, beside the rack's
        // position.
        LivingEntity gunner = crew(PLATE.m_82520_(0, 0, 2)), loader = crew(PLATE.m_82520_(1, 0, 4));
        // As the ballistics code reports the shell's first tick in the armour.
        onPlateImpact(shell, PLATE, "PENETRATE", 12, 8, true, -1, new float[][] { { 0, 0, 0, 1, 1, 1 } }, null);
        onSpall(shell, PLATE, new Vec3(0, 0, 1), 0.9, 6, 10,
                new float[] { 8.5F, 70.5F, 14.5F, 8.5F, 70.5F, 18.5F }, new int[] { 2 });
        onSpallBlock(shell, PLATE.m_82520_(0, 0, 3), true, false);
        onSpallEntityHit(shell, gunner, 4F);
        onDirectEntityKill(shell, gunner);
        // The same rack is reported twice at one position, and the report lists it only once.
        onCriticalBlock(shell, PLATE.m_82520_(0, 0, 4), rack);
        onCriticalBlock(shell, PLATE.m_82520_(0, 0, 4), rack);
        onSecondaryExplosionStart(level, shell, PLATE.m_82520_(0, 0, 4), 2F);
        onSecondaryExplosionCrewKill(level, loader);
        onShellExplosion(shell, PLATE.m_82520_(0, 0, 1), 3F);
        ModHost.mc.tick();

        ClientboundTerminalBallisticsPacket report = shown();
        assertEquals(shell.m_19879_(), report.projectileId());
        // The 10 comes from the fragment count passed to onSpall, after its cone of 0.9 and range
        // of 6.
        assertEquals("CRITICAL HIT \u00b7 10 spall", report.summary());
        assertEquals(List.of(PLATE), report.plates().stream().map(p -> p.pos()).toList());
        assertEquals(1, report.spalls().size());
        assertEquals(1, report.spalls().get(0).blocks().size());
        // The gunner was hit by spall for 4 and killed; the loader was killed by the secondary
        // blast, so it shows 0 damage.
        assertEquals(List.of(new EntityHit(gunner.m_19879_(), gunner.m_20182_(), 4F, true),
                new EntityHit(loader.m_19879_(), loader.m_20182_(), 0F, true)), report.entities());
        // Crew kills carry an empty block id, so the rack sits between the two kill entries.
        assertEquals(List.of("", "host:ammo_rack", ""), report.criticals().stream().map(CriticalEntry::blockId).toList(),
                "crew kill, the rack once, the secondary blast's crew kill");
        // The blast takes the shell explosion's radius of 3, not the secondary explosion's 2.
        assertEquals(3F, report.blast().radius());
        assertTrue(report.blast().explosive());

        // A critical block lost after the shell is gone still joins its report before the session closes.
        shell.m_146870_();
        tick(2);
        // The block is lost within the posthumous window, so it joins the report and lifts the
        // three criticals to 4.
        onUnattributedCriticalBlock(level, PLATE.m_82520_(2, 0, 5), rack);
        tick(TBConfig.HITCAM_TERMINAL_POSTHUMOUS_TICKS.get());
        ModHost.mc.tick();
        assertEquals(4, shown().criticals().size());
    }

    @Test
    void ricochetedShellStaysFollowedPastTheStaleFlush() {
        shell = ModHost.fire(owner, SPAWN, new Vec3(0, 0, 0.5));
        // After a BOUNCE and 30 ticks the session must still be open, so the relay after the clip
        // tail still carries the shell's position.
        onPlateImpact(shell, PLATE, "BOUNCE", 2, 8, false, -1, null, null);
        tick(30);
        onClipAndDamageTail(shell);
        tick(2);
        assertEquals(shell.m_20182_(), ClientHitcam.salvoGhosts().get(shell.m_19879_()).pos, "still relayed");
    }

    @Test
    void stoppedShellIsReportedByTheClipTail() throws Exception {
        shell = ModHost.fire(owner, SPAWN, new Vec3(0, 0, 3));
        // A STOP outcome followed by the clip tail gives the report its NO PENETRATION summary.
        onPlateImpact(shell, PLATE, "STOP", 30, 8, false, -1, null, null);
        onClipAndDamageTail(shell);
        ModHost.mc.tick();
        assertEquals("NO PENETRATION", shown().summary());
    }
}

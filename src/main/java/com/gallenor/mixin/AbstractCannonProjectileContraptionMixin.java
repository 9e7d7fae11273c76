package com.gallenor.mixin;

import com.gallenor.config.TBConfig;
import com.gallenor.debug.ShellHitDebug;
import com.gallenor.util.ContraptionCompat;
import com.gallenor.util.IgnoredBlockSkip;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Patches {@code AbstractCannonProjectile.clipAndDamage} so projectiles can hit blocks inside
 * Create contraptions.
 *
 * <h2>Hook pattern</h2>
 * Two {@code @ModifyVariable} hooks on the first two local stores of {@code clipAndDamage}:
 * <ul>
 *   <li>{@code ordinal=0} — the block hit result: raycasts against nearby contraptions and, when a
 *       contraption cell is hit first, returns that hit instead and stashes the cell's state.</li>
 *   <li>{@code ordinal=1} — the block state: replaces it with the stashed contraption state.</li>
 * </ul>
 */
@Pseudo
@Mixin(targets = "rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile", remap = false)
public abstract class AbstractCannonProjectileContraptionMixin {

    @Unique private static final Logger CTB_LOG = LoggerFactory.getLogger("CBCTB/ContraptionMixin");

    /**
     * Stashed contraption cell state, or {@code null} if the current call didn't hit a contraption.
     * The block-result hook writes it, the block-state hook reads and clears it.
     */
    @Unique private BlockState ctb$pendingContraptionState;

    /** Contraption the projectile was fired from; passed to the raycast while its window lasts. */
    @Unique private UUID ctb$sourceContraption;
    /** Game time after which the source contraption is forgotten; {@code -1} while unset. */
    @Unique private long ctb$sourceExpiry = -1L;
    /** Remaining attempts to identify the source contraption. */
    @Unique private int ctb$sourceChecksLeft = 3;

    /** Last contraption cell hit (carrier UUID, local block position) and the game tick of that hit. */
    @Unique private UUID ctb$lastCellEntity;
    @Unique private BlockPos ctb$lastCellPos;
    /**
     * -1 never equals a game time, so the first contraption hit is not suppressed.
     */
    @Unique private long ctb$lastCellTick = -1L;

    /**
     * Block-result store: substitutes a contraption hit when one lies nearer than vanilla's result.
     */
    @ModifyVariable(
        method = "clipAndDamage",
        at = @At(value = "STORE", ordinal = 0),
        argsOnly = false
    )
    private BlockHitResult ctb$modifyBlockResult(BlockHitResult original) {
        // The double cast is how a mixin reaches its target instance as an Entity.
        Entity self = (Entity) (Object) this;
        // Hits on ignored blocks are passed through first.
        if (self.m_9236_() != null) {
            BlockHitResult skipped = IgnoredBlockSkip.skipPastIgnored(self.m_9236_(), original);
            // Identity check: a different instance means ignored blocks were skipped, and that
            // result is used without a contraption raycast. Every return that doesn't substitute
            // clears the stash, so the block-state hook never applies a cell left from an earlier
            // call.
            if (skipped != original) {
                ctb$pendingContraptionState = null;  // nothing left to substitute downstream
                return skipped;
            }
        }
        if (self.m_9236_() == null) {
            ctb$pendingContraptionState = null;
            return original;
        }
        // Whether a shell-hit debug session is recording.
        boolean dbg = ShellHitDebug.active();
        // Nearest contraption, for the debug report of a miss.
        Entity nearEntity = null;
        double nearDist = Double.POSITIVE_INFINITY;
        if (dbg) {
            // The extra contraption search runs only while a debug session records, leaving the
            // normal path unchanged.
            for (Entity e : ContraptionCompat.findNearbyContraptionEntities(
                    self.m_9236_(), self.m_20182_(), self.m_20182_())) {
                double d = ContraptionCompat.nearestBlockDistance(e, self.m_20182_(),
                        self.m_20182_().m_82549_(self.m_20184_()));
                if (d < nearDist) { nearDist = d; nearEntity = e; }
            }
            // Projectiles farther than this from any contraption are not recorded.
            if (nearDist > 8.0) dbg = false;
        }
        // Checked after the debug scan so a shot near a contraption is still recorded while the
        // feature is off.
        if (!TBConfig.HIT_CREATE_CONTRAPTIONS.get()) {
            ctb$pendingContraptionState = null;
            if (dbg) ShellHitDebug.record(self, "OFF",
                    "hitCreateContraptions is disabled", self.m_20182_());
            return original;
        }

        try {
            long now = self.m_9236_().m_46467_();
            // Expiry above 0 means a source is held. Recorded at tick 1000, the window ends at
            // 1100 and the source is dropped on the first call at tick 1101 or later.
            if (ctb$sourceExpiry > 0 && now > ctb$sourceExpiry) {  // window elapsed — forget the source
                ctb$sourceContraption = null;
                ctb$sourceExpiry = -1L;
            }
            // At most three lookups over the projectile's life, counted whether or not they find a
            // source; once spent, no new source is recorded after a window ends.
            if (ctb$sourceExpiry < 0 && ctb$sourceChecksLeft > 0) {
                ctb$sourceChecksLeft--;  // bounded number of lookups
                Entity source = ContraptionCompat.sourceContraptionCandidate(self);
                if (source != null) {
                    ctb$sourceContraption = source.m_20148_();
                    ctb$sourceExpiry = now + 100L;
                    CTB_LOG.debug("[ctb] source contraption recorded {} (expires tick {})",
                        ctb$sourceContraption, ctb$sourceExpiry);
                }
            }

            Vec3 from = self.m_20182_();
            Vec3 to = from.m_82549_(self.m_20184_());
            ContraptionCompat.ContraptionHit hit = ContraptionCompat.raycast(
                self.m_9236_(), from, to, ctb$sourceContraption);
            if (hit == null) {
                ctb$pendingContraptionState = null;
                if (dbg && nearEntity != null)
                    ShellHitDebug.record(self, "MISS",
                        String.format("ray found no contraption cell (nearest %.2f) %s%s",
                            nearDist, ContraptionCompat.debugRayInfo(nearEntity, from, to),
                            ctb$sourceContraption != null ? " [self-hit guard active]" : ""),
                        self.m_20182_());
                return original;
            }

            // A world block nearer than the contraption cell wins.
            if (original != null
                    && original.m_6662_() != HitResult.Type.MISS) {
                // Ties go to the contraption cell, since only a strictly greater value keeps
                // vanilla's result. Math.sqrt is applied only for the debug text.
                if (from.m_82557_(hit.hitLocation())
                        > from.m_82557_(original.m_82450_())) {
                    ctb$pendingContraptionState = null;
                    if (dbg) ShellHitDebug.record(self, "SKIP",
                        String.format("vanilla world block was nearer (%.2f vs %.2f): %s",
                            Math.sqrt(from.m_82557_(original.m_82450_())),
                            Math.sqrt(from.m_82557_(hit.hitLocation())),
                            original.m_6662_()), hit.hitLocation());
                    return original;
                }
            }
            // The same contraption cell is hit at most once per tick.
            long nowTick = self.m_9236_().m_46467_();
            // Hits with no carrier entity are never de-duplicated, because the check requires a
            // non-null entity.
            if (nowTick == ctb$lastCellTick && hit.entity() != null
                    && hit.entity().m_20148_().equals(ctb$lastCellEntity)
                    && hit.localPos().equals(ctb$lastCellPos)) {
                ctb$pendingContraptionState = null;
                if (dbg) ShellHitDebug.record(self, "SKIP",
                    "same cell already consumed this tick: " + hit.localPos(), hit.hitLocation());
                return original;
            }
            ctb$lastCellEntity = hit.entity() != null ? hit.entity().m_20148_() : null;
            ctb$lastCellPos = hit.localPos();
            ctb$lastCellTick = nowTick;
            CTB_LOG.debug("[ctb] contraption hit! worldPos={} hitLoc={} dir={} normal={} state={}",
                hit.worldPos(), hit.hitLocation(), hit.direction(),
                hit.trueNormal(), hit.state());
            // Consumed by the block-state hook later in the same clipAndDamage call.
            ctb$pendingContraptionState = hit.state();
            return hit.toBlockHitResult();
        } catch (Throwable t) {
            // Throwable (not Exception) so linkage errors also fall back to the vanilla result.
            CTB_LOG.error("[ctb] contraption raycast threw", t);
            ctb$pendingContraptionState = null;
            return original;
        }
    }

    /**
     * Block-state store: when a contraption cell was stashed, replaces vanilla's state with the
     * cell's state so the damage applies to the contraption block.
     */
    @ModifyVariable(
        method = "clipAndDamage",
        at = @At(value = "STORE", ordinal = 1),
        argsOnly = false
    )
    private BlockState ctb$modifyBlockState(BlockState original) {
        if (ctb$pendingContraptionState != null) {
            BlockState state = ctb$pendingContraptionState;
            // Cleared on read so one stash replaces exactly one block-state store.
            ctb$pendingContraptionState = null;
            if (ShellHitDebug.active())
                ShellHitDebug.markSubstituted();
            return state;
        }
        return original;
    }
}

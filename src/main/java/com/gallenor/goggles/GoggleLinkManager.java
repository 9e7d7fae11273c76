package com.gallenor.goggles;

import com.gallenor.config.TBConfig;
import com.gallenor.network.ClientboundGogglesDebugPacket;
import com.gallenor.util.VSCompat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * The whole goggle-linking subsystem: link read/write on the ItemStack, and the server-side
 * recipient selection that decides which Ballistic Goggles see a shell.
 *
 * <p>A mount on a ship is stored as the ship id plus the block's offset from the ship's AABB
 * minimum; it is resolved later as {@code AABBmin + offset}, converted to world coordinates.
 * A mount off any ship is stored as its packed world block position.
 */
public final class GoggleLinkManager {
    private static final Logger LOG = LogUtils.getLogger();

    public static final String LINKS_TAG = "GoggleLinks";
    public static final int MAX_LINKS = 16;

    /** Sentinel for {@link GoggleLink#shipOffset()} meaning "no ship captured — use fallbackPos". */
    private static final long NO_SHIP_OFFSET = Long.MIN_VALUE;
    /**
     * Caps the diagnostics gathered in one goggleAudiences call across all players and stacks, not
     * per stack.
     */
    private static final int MAX_LINK_DIAGS = 16;

    /**
     * One linked mount. Resolved state (a BlockPos) is transient; only structural data persists.
     *
     * @param dimension dimension id of the mount's level
     * @param shipId VS ship id at link time, or -1 if the mount was not on a ship
     * @param shipOffset packed block offset from the ship's AABB min, or {@link #NO_SHIP_OFFSET}
     * @param fallbackPos packed BlockPos of the mount at link time, used for links without a ship
     */
    public record GoggleLink(String dimension, long shipId, long shipOffset, long fallbackPos) {
        /**
         * ShipOffset is written only for ship links, and load restores the sentinel when it is
         * missing, so a record saves and loads unchanged.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Dim", dimension);
            tag.m_128356_("ShipId", shipId);
            if (shipOffset != NO_SHIP_OFFSET) tag.m_128356_("ShipOffset", shipOffset);
            tag.m_128356_("FallbackPos", fallbackPos);
            return tag;
        }

        @Nullable
        static GoggleLink load(CompoundTag tag) {
            // Entries without Dim or FallbackPos load as null, and links() skips them.
            if (!tag.m_128441_("Dim") || !tag.m_128441_("FallbackPos")) return null;
            long offset = tag.m_128441_("ShipOffset") ? tag.m_128454_("ShipOffset") : NO_SHIP_OFFSET;
            return new GoggleLink(tag.m_128461_("Dim"), tag.m_128454_("ShipId"), offset,
                    tag.m_128454_("FallbackPos"));
        }
    }

    /** Matched by class name rather than by a direct CBC type reference. */
    public static boolean isCannonMount(BlockState state) {
        return state != null && state.m_155947_()
                && state.m_60734_().getClass().getName().contains("CannonMountBlock");
    }

    // ------------------------------------------------------------------ link read/write

    public static List<GoggleLink> links(ItemStack stack) {
        List<GoggleLink> out = new ArrayList<>();
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return out;
        // Type 10 selects compound entries. A missing or differently typed tag gives an empty
        // list.
        ListTag list = stack.m_41783_().m_128437_(LINKS_TAG, 10);
        for (int i = 0; i < list.size(); i++) {
            GoggleLink link = GoggleLink.load(list.m_128728_(i));
            if (link != null) out.add(link);
        }
        return out;
    }

    public static int linkCount(ItemStack stack) {
        return links(stack).size();
    }

    /** @return "linked", "already" or "full". */
    public static String addLink(ItemStack stack, ServerLevel level, BlockPos target) {
        GoggleLink link = linkFor(level, target);
        List<GoggleLink> existing = links(stack);
        // Record equality compares all four fields. The duplicate check runs before the size
        // check, so relinking a known mount on full goggles still reports "already".
        for (GoggleLink e : existing) if (e.equals(link)) return "already";
        if (existing.size() >= MAX_LINKS) return "full";
        // The list is put back into the tag so that a newly created list is stored on the stack.
        ListTag list = stack.m_41784_().m_128437_(LINKS_TAG, 10);
        list.add(link.save());
        stack.m_41784_().m_128365_(LINKS_TAG, list);
        return "linked";
    }

    /** @return true if a matching link existed and was removed. */
    public static boolean removeLink(ItemStack stack, ServerLevel level, BlockPos target) {
        GoggleLink link = linkFor(level, target);
        // Without a tag, the temporary empty list never matches and the stack is left unchanged.
        ListTag list = stack.m_41782_() ? stack.m_41783_().m_128437_(LINKS_TAG, 10) : new ListTag();
        for (int i = 0; i < list.size(); i++) {
            GoggleLink e = GoggleLink.load(list.m_128728_(i));
            if (link.equals(e)) {
                // The list is the instance held in the stack's tag, so removing from it in place
                // updates the stack. An emptied list is removed entirely.
                list.remove(i);
                if (list.isEmpty()) stack.m_41783_().m_128473_(LINKS_TAG);
                return true;
            }
        }
        return false;
    }

    public static void clearLinks(ItemStack stack) {
        if (stack == null || !stack.m_41782_()) return;
        stack.m_41783_().m_128473_(LINKS_TAG);
    }

    /**
     * Capture a mount's identity. On a ship: id + packed offset from the AABB min, plus the
     * packed target block. Off a ship: just the packed world block.
     */
    private static GoggleLink linkFor(ServerLevel level, BlockPos target) {
        String dimension = level.m_46472_().m_135782_().toString();
        Object ship = VSCompat.shipManaging(level, target);
        Vec3 aabbMin = VSCompat.shipAABBMin(ship);
        if (aabbMin != null) {
            long shipId = VSCompat.shipId(ship);
            if (shipId >= 0) {
                // Example: target x 100 and AABB min x 96.7, which truncates to 96, give offset 4.
                // resolveLink adds 96 back to get 100. Both sides use the same (int) truncation,
                // so the round trip holds while the AABB min stays the same.
                BlockPos offset = new BlockPos(
                        target.m_123341_() - (int) aabbMin.f_82479_,
                        target.m_123342_() - (int) aabbMin.f_82480_,
                        target.m_123343_() - (int) aabbMin.f_82481_);
                // On a ship, fallbackPos keeps the target's own coordinates untranslated. Matching
                // and rebasing compare against it.
                return new GoggleLink(dimension, shipId, offset.m_121878_(), target.m_7949_().m_121878_());
            }
        }
        // Off-ship: if the given pos is a shipyard coord, translate it to world coordinates.
        BlockPos fallback = target.m_7949_();
        // A shipyard position reaching here has no usable ship id. It is converted to world
        // coordinates once and stored. If conversion fails, the raw position is kept.
        if (VSCompat.isShipyardCoordinate(Vec3.m_82512_(fallback))) {
            Vec3 world = VSCompat.toWorldCoordinates(level, Vec3.m_82512_(fallback));
            if (world != null) fallback = BlockPos.m_274446_(world);
        }
        return new GoggleLink(dimension, -1, NO_SHIP_OFFSET, fallback.m_121878_());
    }

    // ------------------------------------------------------------------ recipient selection

    /**
     * Players whose shell view should follow this spawn: Ballistic Goggles holders with a
     * matching link (first), then any Spotter goggles holder within
     * {@link TBConfig#HITCAM_SPOTTER_RADIUS} of the spawn, sorted by distance.
     *
     * <p>Link diagnostics for {@link GogglesDebug} are only collected when it has viewers.
     */
    public static List<ServerPlayer> goggleAudiences(ServerLevel level, Vec3 spawn) {
        List<ServerPlayer> linked = new ArrayList<>();
        List<ServerPlayer> spotters = new ArrayList<>();
        double spotterRadiusSq = square(TBConfig.HITCAM_SPOTTER_RADIUS.get());
        // Shared by every player in this call so that each ship id is looked up once.
        Map<Long, Object> shipCache = new HashMap<>();
        BlockPos spawnBlock = BlockPos.m_274446_(spawn);
        // A null list turns diagnostic collection off for this call.
        List<ClientboundGogglesDebugPacket.LinkDiag> diags =
                GogglesDebug.hasViewers() ? new ArrayList<>() : null;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) continue;
            boolean matched = false;
            boolean carriesSpotter = false;
            // Only set for players who carry linked goggles that did not match this spawn.
            boolean carriesBallisticWithLinks = false;
            List<GoggleLink> unmatchedLinks = null;
            // Every slot index of the container is scanned, and any one matching goggles stack is
            // enough.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() instanceof BallisticGogglesItem) {
                    if (anyLinkMatches(level, stack, spawn, spawnBlock, shipCache)) {
                        matched = true;
                        collectLinkDiags(level, stack, spawnBlock, shipCache, diags, true);
                    } else {
                        List<GoggleLink> playerLinks = links(stack);
                        if (!playerLinks.isEmpty()) {
                            carriesBallisticWithLinks = true;
                            unmatchedLinks = playerLinks;
                            collectLinkDiags(level, stack, spawnBlock, shipCache, diags, false);
                        }
                    }
                } else if (stack.m_41720_() instanceof SpotterGogglesItem) {
                    carriesSpotter = true;
                }
            }
            // A matching link puts the player in the linked list. Linked goggles that do not match
            // keep the player out of the spotter list, even with Spotter goggles and in range.
            // Only then are spotters considered.
            if (matched) {
                linked.add(player);
                LOG.debug("[CTB-GOGGLES] shell spawn at ({}, {}, {}) matched a link of {}",
                        spawnBlock.m_123341_(), spawnBlock.m_123342_(), spawnBlock.m_123343_(),
                        player.m_36316_().getName());
            } else if (carriesBallisticWithLinks) {
                // Log every resolved link and its distance to the spawn.
                StringBuilder detail = new StringBuilder();
                // unmatchedLinks holds the links of the last non-matching stack scanned.
                for (GoggleLink link : unmatchedLinks) {
                    BlockPos resolved = resolveLink(level, link, shipCache);
                    detail.append(" [").append(link.shipId() >= 0
                                    ? "ship " + link.shipId() : "ground")
                            .append(" -> ")
                            .append(resolved == null ? "UNRESOLVED"
                                    : resolved.m_123341_() + "," + resolved.m_123342_()
                                            + "," + resolved.m_123343_())
                            .append(" d=")
                            .append(resolved == null ? "?" : String.format("%.0f",
                                    Math.sqrt(resolved.m_123331_(spawnBlock))))
                            .append(']');
                }
                LOG.info("[CTB-GOGGLES] shell spawn at ({}, {}, {}) matched NO link of {} (radius {}):{}",
                        spawnBlock.m_123341_(), spawnBlock.m_123342_(), spawnBlock.m_123343_(),
                        player.m_36316_().getName(), TBConfig.goggleMatchRadius(), detail);
            } else if (carriesSpotter && player.m_20238_(spawn) <= spotterRadiusSq) {
                spotters.add(player);
            }
        }
        // Linked players keep the server's player order and come first. Spotters follow, nearest
        // first.
        spotters.sort((a, b) -> Double.compare(a.m_20238_(spawn), b.m_20238_(spawn)));
        List<ServerPlayer> out = new ArrayList<>(linked);
        out.addAll(spotters);
        // Receives null when the debug overlay has no viewers.
        GogglesDebug.stashLinks(diags);
        return out;
    }

    /** Per-link diagnostics for the debug overlay (one goggles item). */
    private static void collectLinkDiags(ServerLevel level, ItemStack stack, BlockPos spawnBlock,
                                         Map<Long, Object> shipCache,
                                         List<ClientboundGogglesDebugPacket.LinkDiag> out,
                                         boolean matched) {
        if (out == null) return;
        for (GoggleLink link : links(stack)) {
            // The cap is shared through out, so later players can get no entries.
            if (out.size() >= MAX_LINK_DIAGS) return;
            BlockPos resolved = resolveLink(level, link, shipCache);
            String label = link.shipId() >= 0 ? "ship " + link.shipId() : "ground";
            out.add(new ClientboundGogglesDebugPacket.LinkDiag(resolved,
                    resolved == null ? -1D : Math.sqrt(resolved.m_123331_(spawnBlock)),
                    matched, label));
        }
    }

    public static boolean anyLinkMatches(ServerLevel level, ItemStack stack, Vec3 spawn,
                                         BlockPos spawnBlock, Map<Long, Object> shipCache) {
        // Squared block distances are compared, so no square root is taken per link.
        double radiusSq = square(TBConfig.goggleMatchRadius());
        for (GoggleLink link : links(stack)) {
            BlockPos resolved = resolveLink(level, link, shipCache);
            if (resolved != null && resolved.m_123331_(spawnBlock) <= radiusSq) return true;
        }
        return false;
    }

    /** Current world-coordinate position of a link, or null if it can't be resolved now. */
    @Nullable
    public static BlockPos resolveLink(ServerLevel level, GoggleLink link, Map<Long, Object> shipCache) {
        // A link made in another dimension never resolves here.
        if (!link.dimension().equals(level.m_46472_().m_135782_().toString())) return null;
        // A ship link needs both an id and an offset. Otherwise the stored fallbackPos is used as
        // it is.
        if (link.shipId() >= 0 && link.shipOffset() != NO_SHIP_OFFSET) {
            Object ship = shipCache != null ? shipCache.get(link.shipId()) : null;
            if (ship == null) {
                ship = VSCompat.shipById(level, link.shipId());
                // If the ship can't be found now, the link is unresolved. The stored pos is not
                // used in its place.
                if (ship == null) return null;
                if (shipCache != null) shipCache.put(link.shipId(), ship);
            }
            Vec3 aabbMin = VSCompat.shipAABBMin(ship);
            if (aabbMin == null) return null;
            BlockPos offset = BlockPos.m_122022_(link.shipOffset());
            BlockPos shipyard = new BlockPos(
                    offset.m_123341_() + (int) aabbMin.f_82479_,
                    offset.m_123342_() + (int) aabbMin.f_82480_,
                    offset.m_123343_() + (int) aabbMin.f_82481_);
            Vec3 world = VSCompat.toWorldCoordinates(level, Vec3.m_82512_(shipyard));
            // If world conversion fails, the shipyard position is returned.
            return world != null ? BlockPos.m_274446_(world) : shipyard;
        }
        return BlockPos.m_122022_(link.fallbackPos());
    }

    // ------------------------------------------------------------------ world-setup relink

    /**
     * Add or rebase links for the given cannon mounts on every Ballistic Goggles stack
     * a player carries. Returns the number of links added or rebased.
     */
    public static int setupRelink(ServerPlayer player, List<BlockPos> mountPositions) {
        if (player == null || mountPositions == null || mountPositions.isEmpty()) return 0;
        ServerLevel level = player.m_284548_();
        int changed = 0;
        // Every slot index of the container is walked, as goggleAudiences does.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!(stack.m_41720_() instanceof BallisticGogglesItem)) continue;
            int before = linkCount(stack);
            for (BlockPos mount : mountPositions) {
                GoggleLink link = linkFor(level, mount);
                if (rebaseOrAdd(stack, link)) changed++;
            }
            // delta counts additions only. A rebase leaves the count unchanged and sends no
            // message, though it still counts toward changed.
            int delta = linkCount(stack) - before;
            if (delta != 0) {
                player.m_5661_(Component.m_237113_("Ballistic goggles linked to "
                        + linkCount(stack) + " cannon mount(s)."), false);
            }
        }
        return changed;
    }

    /**
     * Add or REBASE a link. Ship links match by shipyard identity (shipId + packed offset),
     * so an existing record is rebased onto the new fallback pos instead of appending a
     * duplicate. Off-ship links match by exact fallback pos.
     * @return true if anything changed (added or rebased)
     */
    private static boolean rebaseOrAdd(ItemStack stack, GoggleLink link) {
        List<GoggleLink> existing = links(stack);
        for (int i = 0; i < existing.size(); i++) {
            GoggleLink e = existing.get(i);
            // Ship links match without fallbackPos, so a mount whose target pos changed is
            // rebased. Off-ship links must match fallbackPos too, so a match for them always
            // returns false below.
            boolean sameAnchor = e.shipId() == link.shipId() && e.shipOffset() == link.shipOffset()
                    && e.dimension().equals(link.dimension())
                    && (link.shipId() >= 0 || e.fallbackPos() == link.fallbackPos());
            if (sameAnchor) {
                // Same anchor and same position means nothing changes.
                if (e.fallbackPos() == link.fallbackPos()) return false;
                replaceAt(stack, i, link);
                return true;
            }
        }
        // Full goggles skip new mounts silently. Rebasing above still works when full.
        if (existing.size() >= MAX_LINKS) return false;
        ListTag list = stack.m_41784_().m_128437_(LINKS_TAG, 10);
        list.add(link.save());
        stack.m_41784_().m_128365_(LINKS_TAG, list);
        return true;
    }

    private static void replaceAt(ItemStack stack, int index, GoggleLink link) {
        ListTag list = stack.m_41784_().m_128437_(LINKS_TAG, 10);
        list.set(index, link.save());
        stack.m_41784_().m_128365_(LINKS_TAG, list);
    }

    /**
     * Widened before multiplying so large radii can't overflow int: 50000 squared is 2.5e9, above
     * Integer.MAX_VALUE.
     */
    private static double square(int radius) {
        return (double) radius * (double) radius;
    }

    private GoggleLinkManager() {
    }
}

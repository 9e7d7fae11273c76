package com.gallenor.network;

import com.gallenor.hitcam.HitcamSample;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client report of one projectile's terminal ballistics: flight path, plates hit, spall,
 * entity hits, critical entries and blast.
 */
public record ClientboundTerminalBallisticsPacket(
        int projectileId,
        String entityTypeKey,
        String summary,
        Anchor anchor,
        List<HitcamSample> path,
        List<Plate> plates,
        List<Spall> spalls,
        List<EntityHit> entities,
        List<CriticalEntry> criticals,
        Blast blast) {

    /**
     * Null blockId is allowed here; encode sends it as "".
     */
    public record CriticalEntry(Vec3 pos, String blockId, boolean crew) {}

    public record EntityHit(int entityId, Vec3 pos, float damage, boolean killed) {}

    /**
     * kind "CONTRAPTION" carries only uuid, and kind "VS" carries only localRef and worldRef. The
     * unused fields stay null.
     */
    public record Anchor(String kind, String uuid, Vec3 localRef, Vec3 worldRef) {
        public static Anchor contraption(String uuid) { return new Anchor("CONTRAPTION", uuid, null, null); }
        public static Anchor vs(Vec3 localRef, Vec3 worldRef) { return new Anchor("VS", null, localRef, worldRef); }
    }

    /**
     * One plate hit: position, outcome, damage, toughness, whether it broke and its block state id.
     * {@code shapeBoxes} holds boxes written float by float and read back as six floats
     * ({@code minX, minY, minZ, maxX, maxY, maxZ}); at most {@link #MAX_SHAPE_BOXES} are sent, and null
     * is sent as none.
     */
    public record Plate(Vec3 pos, String outcome, double damage, double toughness, boolean broken,
                         int blockStateId, float[][] shapeBoxes) {}

    /** Maximum number of shape boxes sent per plate. */
    public static final int MAX_SHAPE_BOXES = 8;

    /** A block reached by a spall cone. */
    public record SpallBlock(Vec3 pos, boolean broken, boolean armorLike) {}

    /**
     * A spall cone: origin, direction, cone cosine, range, fragment count and the blocks it reached.
     * {@code polylinePoints} is a flat coordinate list of the rays' paths and {@code rayPointCounts}
     * gives how those points split up per ray.
     */
    public record Spall(Vec3 origin, Vec3 dir, double coneCos, double range, int fragments,
                        List<SpallBlock> blocks, float[] polylinePoints, int[] rayPointCounts) {}

    /** Blast position and radius, and whether it was explosive. Null when no blast is sent. */
    public record Blast(Vec3 pos, float radius, boolean explosive) {}

    /**
     * Writes x, y, z as three doubles (24 bytes). readVec3 reads them back in the same order.
     */
    static void writeVec3(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.f_82479_);
        buf.writeDouble(v.f_82480_);
        buf.writeDouble(v.f_82481_);
    }

    static Vec3 readVec3(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Field order and the numeric second arguments (128, 256, 16, 64) must match decode exactly.
     * Any change here needs the same change there.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(projectileId);
        buf.m_130072_(entityTypeKey, 128);
        buf.m_130072_(summary, 256);
        buf.writeBoolean(anchor != null);
        if (anchor != null) {
            buf.m_130072_(anchor.kind(), 16);
            // A kind other than CONTRAPTION or VS writes only the kind string. decode then leaves
            // the anchor null.
            if ("CONTRAPTION".equals(anchor.kind())) buf.m_130072_(anchor.uuid(), 64);
            else if ("VS".equals(anchor.kind())) { writeVec3(buf, anchor.localRef()); writeVec3(buf, anchor.worldRef()); }
        }
        // path, plates and entities must be non-null. Only spalls and criticals are turned into
        // empty lists when null.
        buf.m_130130_(path.size());
        for (HitcamSample s : path) {
            buf.writeDouble(s.x()); buf.writeDouble(s.y()); buf.writeDouble(s.z());
            // Position goes as doubles; ox, oy, oz as floats.
            buf.writeFloat(s.ox()); buf.writeFloat(s.oy()); buf.writeFloat(s.oz());
        }
        buf.m_130130_(plates.size());
        for (Plate p : plates) {
            writeVec3(buf, p.pos());
            buf.m_130072_(p.outcome(), 16);
            buf.writeDouble(p.damage());
            // Toughness is narrowed to float, so it arrives with float precision.
            buf.writeFloat((float) p.toughness());
            buf.writeBoolean(p.broken());
            buf.m_130130_(p.blockStateId());
            float[][] boxes = p.shapeBoxes();
            // The count matches the number of boxes written below. Example: 11 boxes send a count
            // of 8, and the last 3 are dropped.
            buf.m_130130_(boxes == null ? 0 : Math.min(boxes.length, MAX_SHAPE_BOXES));
            if (boxes != null) {
                for (int i = 0; i < boxes.length && i < MAX_SHAPE_BOXES; i++) {
                    float[] b = boxes[i];
                    // Every float of the box is written, but decode reads back exactly six per
                    // box. Each box must therefore hold six floats for the stream to stay aligned.
                    for (float v : b) buf.writeFloat(v);
                }
            }
        }
        // Spall cones: origin, dir, coneCos, range, fragment count, blocks, then rayPointCounts and
        // the flat polyline points.
        buf.m_130130_(spalls == null ? 0 : spalls.size());
        // Uses the same null-as-empty rule as the count above, so the count and the loop always
        // agree.
        for (Spall s : spalls == null ? List.<Spall>of() : spalls) {
            writeVec3(buf, s.origin()); writeVec3(buf, s.dir());
            buf.writeFloat((float) s.coneCos()); buf.writeFloat((float) s.range());
            buf.m_130130_(s.fragments());
            buf.m_130130_(s.blocks().size());
            for (SpallBlock b : s.blocks()) {
                writeVec3(buf, b.pos()); buf.writeBoolean(b.broken()); buf.writeBoolean(b.armorLike());
            }
            // rayPointCounts precedes the polyline points. A null array goes as empty.
            buf.m_130089_(s.rayPointCounts() == null ? new int[0] : s.rayPointCounts());
            float[] poly = s.polylinePoints() == null ? new float[0] : s.polylinePoints();
            buf.m_130130_(poly.length);
            for (float v : poly) buf.writeFloat(v);
        }
        // Entity hits.
        buf.m_130130_(entities.size());
        for (EntityHit e : entities) {
            buf.m_130130_(e.entityId());
            writeVec3(buf, e.pos());
            buf.writeFloat(e.damage());
            buf.writeBoolean(e.killed());
        }
        // Critical entries; a null list is sent as empty and a null block id as "".
        List<CriticalEntry> crits = criticals == null ? List.of() : criticals;
        buf.m_130130_(crits.size());
        for (CriticalEntry c : crits) {
            writeVec3(buf, c.pos());
            buf.m_130072_(c.blockId() == null ? "" : c.blockId(), 128);
            buf.writeBoolean(c.crew());
        }
        // Optional blast.
        if (blast == null) buf.writeBoolean(false);
        else { buf.writeBoolean(true); writeVec3(buf, blast.pos()); buf.writeFloat(blast.radius()); buf.writeBoolean(blast.explosive()); }
    }

    /**
     * Reads fields in exactly encode's order. Every count is read before its entries.
     */
    public static ClientboundTerminalBallisticsPacket decode(FriendlyByteBuf buf) {
        int projectileId = buf.m_130242_();
        String entityTypeKey = buf.m_130136_(128);
        String summary = buf.m_130136_(256);
        Anchor anchor = null;
        if (buf.readBoolean()) {
            String kind = buf.m_130136_(16);
            if ("CONTRAPTION".equals(kind)) anchor = Anchor.contraption(buf.m_130136_(64));
            else if ("VS".equals(kind)) anchor = Anchor.vs(readVec3(buf), readVec3(buf));
        }
        int pathCount = buf.m_130242_();
        // The capacity is only a hint, capped at 1024. The loop still reads pathCount samples; for
        // example, a count of 5000 reads 5000 samples.
        List<HitcamSample> path = new ArrayList<>(Math.min(pathCount, 1024));
        for (int i = 0; i < pathCount; i++) {
            path.add(new HitcamSample(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat()));
        }
        int plateCount = buf.m_130242_();
        List<Plate> plates = new ArrayList<>(Math.min(plateCount, 64));
        for (int i = 0; i < plateCount; i++) {
            Vec3 pos = readVec3(buf);
            String outcome = buf.m_130136_(16);
            double damage = buf.readDouble();
            float toughness = buf.readFloat();
            boolean broken = buf.readBoolean();
            int stateId = buf.m_130242_();
            int boxCount = buf.m_130242_();
            // A count of zero or below gives no boxes. Larger counts are clamped to MAX_SHAPE_BOXES,
            // the same cap the encoder applies.
            float[][] boxes = boxCount <= 0 ? new float[0][]
                    : new float[Math.min(boxCount, MAX_SHAPE_BOXES)][];
            for (int b = 0; b < boxes.length; b++) {
                boxes[b] = new float[] { buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat() };
            }
            plates.add(new Plate(pos, outcome, damage, toughness, broken, stateId, boxes));
        }
        int spallCount = buf.m_130242_();
        List<Spall> spalls = new ArrayList<>(Math.min(spallCount, 8));
        for (int c = 0; c < spallCount; c++) {
            Vec3 origin = readVec3(buf); Vec3 dir = readVec3(buf);
            // These were sent as floats and only widen back to double here. They keep float
            // precision.
            double coneCos = buf.readFloat(); double range = buf.readFloat();
            int fragments = buf.m_130242_();
            int blockCount = buf.m_130242_();
            List<SpallBlock> blocks = new ArrayList<>(Math.min(blockCount, 64));
            for (int i = 0; i < blockCount; i++) {
                blocks.add(new SpallBlock(readVec3(buf), buf.readBoolean(), buf.readBoolean()));
            }
            int[] rayPointCounts = buf.m_130116_(16);
            int pointCount = buf.m_130242_();
            // Array length is the count clamped to 384; every float encode wrote is read, and those
            // past 384 are dropped so later fields stay aligned. Example: 400 points keep 384.
            float[] polylinePoints = new float[Math.min(pointCount, 384)];
            for (int i = 0; i < polylinePoints.length; i++) polylinePoints[i] = buf.readFloat();
            for (int i = polylinePoints.length; i < pointCount; i++) buf.readFloat();
            spalls.add(new Spall(origin, dir, coneCos, range, fragments, blocks, polylinePoints, rayPointCounts));
        }
        int entityCount = buf.m_130242_();
        List<EntityHit> entities = new ArrayList<>(Math.min(entityCount, 32));
        for (int i = 0; i < entityCount; i++) {
            entities.add(new EntityHit(buf.m_130242_(), readVec3(buf), buf.readFloat(), buf.readBoolean()));
        }
        int critCount = buf.m_130242_();
        List<CriticalEntry> criticals = new ArrayList<>(Math.min(critCount, 16));
        for (int i = 0; i < critCount; i++) {
            Vec3 pos = readVec3(buf); String blockId = buf.m_130136_(128); boolean crew = buf.readBoolean();
            criticals.add(new CriticalEntry(pos, blockId, crew));
        }
        Blast blast = null;
        if (buf.readBoolean()) { blast = new Blast(readVec3(buf), buf.readFloat(), buf.readBoolean()); }
        return new ClientboundTerminalBallisticsPacket(projectileId, entityTypeKey, summary, anchor, path, plates, spalls, entities, criticals, blast);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs the handler on the main thread, and DistExecutor limits it to the
        // client. The handler class is named only as a string, so loading this packet class does
        // not load it.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            try {
                Class<?> clazz = Class.forName("com.gallenor.client.ClientPacketHandlers");
                clazz.getMethod("handleTerminalBallistics", ClientboundTerminalBallisticsPacket.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                // A missing class or method, or an exception thrown inside the handler, is
                // rethrown unchecked on the client main thread.
                throw new RuntimeException(e);
            }
        }));
        // The packet is marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}

package com.gallenor.mixin;

import com.gallenor.client.hitcam.ArtilleryChunkCache;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps server-sent chunks that lie outside the client's view range reachable via
 * {@link ClientChunkCache#getChunk}.
 *
 * <p><b>Capture.</b> When chunk packet data arrives for a column that
 * {@link ArtilleryChunkCache#outsideViewRange} reports as out of range, a {@link LevelChunk} is built
 * from the packet, stored in {@link ArtilleryChunkCache}, its light data is marked ready and a
 * {@code ChunkEvent.Load} is posted. The built chunk is returned in place of the vanilla result.
 *
 * <p><b>Serve.</b> After {@code getChunk} runs, a missing or empty result is replaced with the cached
 * chunk for that position, if there is one.
 *
 * <p>Both targets are injected under their SRG names ({@code m_194116_} / {@code m_7587_}) and their
 * official names; {@code require = 0} keeps an unresolved target from failing.
 */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {

    // ---- capture ---------------------------------------------------------------------------------

    private static final String REPLACE_DESCRIPTOR =
            "(IILnet/minecraft/network/FriendlyByteBuf;Lnet/minecraft/nbt/CompoundTag;"
                    + "Ljava/util/function/Consumer;)Lnet/minecraft/world/level/chunk/LevelChunk;";

    /**
     * SRG-named twin of the capture hook. With require = 0, only the twin whose name exists at
     * runtime applies. Both delegate to the same body.
     */
    @Inject(method = "m_194116_" + REPLACE_DESCRIPTOR, remap = false, require = 0,
            at = @At("HEAD"), cancellable = true)
    private void ctb$retainFarChunkSrg(int chunkX, int chunkZ, FriendlyByteBuf buf, CompoundTag tag,
                                       Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityTagOutput,
                                       CallbackInfoReturnable<LevelChunk> cir) {
        ctb$retainFarChunk(chunkX, chunkZ, buf, tag, blockEntityTagOutput, cir);
    }

    /**
     * Official-name twin of the hook above. Its descriptor and parameter list must stay identical
     * to the SRG one.
     */
    @Inject(method = "replaceWithPacketData" + REPLACE_DESCRIPTOR, remap = false, require = 0,
            at = @At("HEAD"), cancellable = true)
    private void ctb$retainFarChunkNamed(int chunkX, int chunkZ, FriendlyByteBuf buf, CompoundTag tag,
                                         Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityTagOutput,
                                         CallbackInfoReturnable<LevelChunk> cir) {
        ctb$retainFarChunk(chunkX, chunkZ, buf, tag, blockEntityTagOutput, cir);
    }

    /**
     * Out-of-view-range chunk: build it from the packet, store it in {@link ArtilleryChunkCache} and
     * return it. In-range chunks fall through untouched.
     */
    private void ctb$retainFarChunk(int chunkX, int chunkZ, FriendlyByteBuf buf, CompoundTag tag,
                                    Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityTagOutput,
                                    CallbackInfoReturnable<LevelChunk> cir) {
        // When probeCaptureHook returns false, nothing is captured and vanilla handles the packet
        // as usual.
        if (!ArtilleryChunkCache.probeCaptureHook()) return;
        // In-range columns return without touching cir, so vanilla registers them normally.
        if (!ArtilleryChunkCache.outsideViewRange(chunkX, chunkZ)) return;

        // The cast goes through Object because this mixin class is not a ClientChunkCache at
        // compile time.
        ClientLevel level = ((ClientChunkCache) (Object) this).m_7653_();
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        // A fresh chunk for this position, separate from anything in the vanilla storage.
        LevelChunk chunk = new LevelChunk(level, pos);
        // Fill sections, heightmaps and block entities from the packet without registering the chunk
        // in ClientChunkCache.
        chunk.m_187971_(buf, tag, blockEntityTagOutput);
        // The chunk is stored before the load event is posted. That way, a listener calling
        // getChunk for this column already gets it through the serve hook instead of an empty
        // chunk.
        ArtilleryChunkCache.put(chunk);
        // Mark the chunk's light ready and notify chunk-load listeners as for a regular chunk.
        level.m_171649_(pos);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, /* newChunk= */ false));
        // Setting the return value cancels the vanilla method. The far chunk never enters vanilla
        // storage, and the caller receives this chunk instead.
        cir.setReturnValue(chunk);
    }

    // ---- serve -----------------------------------------------------------------------------------

    /**
     * If the real cache returned no chunk or an empty one, hand back the cached far chunk for this
     * position, if any.
     */
    @Inject(method = "m_7587_" + GET_CHUNK_DESCRIPTOR, remap = false, require = 0,
            at = @At("TAIL"), cancellable = true)
    private void ctb$serveFarChunkSrg(int chunkX, int chunkZ, ChunkStatus requiredStatus, boolean loadImmutable,
                                       CallbackInfoReturnable<LevelChunk> cir) {
        // SRG twin of the getChunk hook. Both twins end in ctb$serveFarChunk.
        ctb$serveFarChunk(chunkX, chunkZ, requiredStatus, loadImmutable, cir);
    }

    /**
     * Official-name twin. Keep its descriptor in step with the SRG hook.
     */
    @Inject(method = "getChunk" + GET_CHUNK_DESCRIPTOR, remap = false, require = 0,
            at = @At("TAIL"), cancellable = true)
    private void ctb$serveFarChunkNamed(int chunkX, int chunkZ, ChunkStatus requiredStatus, boolean loadImmutable,
                                         CallbackInfoReturnable<LevelChunk> cir) {
        ctb$serveFarChunk(chunkX, chunkZ, requiredStatus, loadImmutable, cir);
    }

    /**
     * A compile-time constant, so using it in the annotations above its declaration is valid.
     */
    private static final String GET_CHUNK_DESCRIPTOR =
            "(IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;";

    private void ctb$serveFarChunk(int chunkX, int chunkZ, ChunkStatus requiredStatus, boolean loadImmutable,
                                    CallbackInfoReturnable<LevelChunk> cir) {
        // Early exit that skips the result inspection and lookup whenever nothing is cached.
        if (ArtilleryChunkCache.isEmpty()) return;
        // Fallback only: keep a real, non-empty chunk; override a null or EmptyLevelChunk result.
        LevelChunk current = cir.getReturnValue();
        // A real vanilla chunk always wins. Only a null or EmptyLevelChunk result is eligible for
        // replacement.
        if (current != null && !(current instanceof EmptyLevelChunk)) return;
        // Null when no far chunk is held for this column; the vanilla result then stands.
        LevelChunk aux = ArtilleryChunkCache.get(chunkX, chunkZ);
        if (aux != null) {
            ArtilleryChunkCache.probeServeHook(chunkX, chunkZ);
            ArtilleryChunkCache.countServe();
            cir.setReturnValue(aux);
        }
    }
}

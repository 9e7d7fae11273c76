/*
 * Holds captured LevelChunks in a static map keyed by packed chunk position while retention is
 * active. setActive gates activation behind two config flags, and deactivating clears the store.
 * put and get store and look up chunks; sweep drops entries farther than the retention radius from
 * the shell's chunk, and clear drops every entry. In both cases a dropped chunk is also passed to
 * discard, but only when it lies outside the player's view range. The probe methods, put,
 * countServe and logSummaryIfDue only log or update counters for diagnostics.
 */
package com.gallenor.client.hitcam;

import com.gallenor.CBCTerminalBallistics;
import com.gallenor.config.TBConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * 炮弹 hitcam 用的区块暂存仓。
 *
 * <p>激活期间保存捕获到的区块；按炮弹位置清理超出保留半径的区块，
 * 并将位于玩家普通渲染范围之外的区块从客户端世界卸载、标记对应渲染段为脏。
 * 关闭后仓被清空。</p>
 */
public final class ArtilleryChunkCache {

	/**
	 * get must build its key with the same ChunkPos packing that put uses, or lookups miss.
	 */
	private static final Map<Long, LevelChunk> CHUNKS = new HashMap<>();

	private static boolean active;

	/** 为 true 时仓为空，sweep / clear 直接返回。 */
	private static boolean empty = true;

	private static boolean captureHookProbed;
	private static boolean serveHookProbed;
	private static boolean activationLogged;
	private static boolean captureLogged;
	private static int capturesSinceLog;
	private static int servesSinceLog;
	private static long lastCacheLogGameTime = -1L;

	/**
	 * Logs once on the first call, but returns capturing() on every call.
	 */
	public static boolean probeCaptureHook() {
		if (!captureHookProbed) {
			captureHookProbed = true;
			CBCTerminalBallistics.LOGGER.info(
					"[CTB-CHUNKSTREAM] ClientChunkCache capture hook applied, capturing={}",
					capturing());
		}
		return capturing();
	}

	public static void probeServeHook(int chunkX, int chunkZ) {
		if (serveHookProbed) {
			return;
		}
		serveHookProbed = true;
		CBCTerminalBallistics.LOGGER.info(
				"[CTB-CHUNKSTREAM] first chunk served to renderer at {}, {}",
				chunkX, chunkZ);
	}

	/**
	 * 开启/关闭仓。HITCAM 或 HITCAM_TERRAIN_STREAM 关闭时强行关闭。
	 */
	public static void setActive(boolean value) {
		// Both config flags must be on as well: value true with HITCAM_TERRAIN_STREAM off yields
		// false, which clears an active store.
		boolean enabled = value
				&& TBConfig.HITCAM_ENABLED.get()
				&& TBConfig.HITCAM_TERRAIN_STREAM.get();
		if (active == enabled) {
			return;
		}
		active = enabled;
		if (active && !activationLogged) {
			activationLogged = true;
			CBCTerminalBallistics.LOGGER.info("[CTB-CHUNKSTREAM] terrain retention activated");
		}
		if (!active) {
			clear();
		}
	}

	public static boolean capturing() {
		return active;
	}

	/**
	 * 仓是否为空。
	 */
	public static boolean isEmpty() {
		return empty;
	}

	@Nullable
	public static LevelChunk get(int chunkX, int chunkZ) {
		return CHUNKS.get(ChunkPos.m_45589_(chunkX, chunkZ));
	}

	/**
	 * 区块是否位于玩家普通渲染范围（渲染距离 + 3）之外。
	 */
	public static boolean outsideViewRange(int chunkX, int chunkZ) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return false;
		}
		ChunkPos center = mc.f_91074_.m_146902_();
		// The radius is the m_231984_ setting raised to at least 2, plus 3, tested on each axis
		// separately: a setting of 8 gives 11, so a chunk 12 away on x is outside.
		int radius = Math.max(2, mc.f_91066_.m_231984_().m_231551_()) + 3;
		return Math.abs(chunkX - center.f_45578_) > radius
				|| Math.abs(chunkZ - center.f_45579_) > radius;
	}

	/**
	 * 将区块加入仓。
	 */
	public static void put(LevelChunk chunk) {
		CHUNKS.put(chunk.m_7697_().m_45588_(), chunk);
		empty = false;
		capturesSinceLog++;
		if (!captureLogged) {
			captureLogged = true;
			CBCTerminalBallistics.LOGGER.info("[CTB-CHUNKSTREAM] first chunk captured at {}", chunk.m_7697_());
		}
	}

	public static void countServe() {
		servesSinceLog++;
	}

	/** 每 40 tick 最多输出一次 debug 摘要。 */
	public static void logSummaryIfDue(long gameTime) {
		// The -1 start logs on the first call from tick 39 on; after a log at 100, a call at 139
		// is skipped and one at 140 logs.
		if (gameTime - lastCacheLogGameTime < 40L) {
			return;
		}
		lastCacheLogGameTime = gameTime;
		CBCTerminalBallistics.LOGGER.debug(
				"[CTB-CHUNKSTREAM] client cache: size={} capturedDelta={} servedDelta={}",
				CHUNKS.size(), capturesSinceLog, servesSinceLog);
		capturesSinceLog = 0;
		servesSinceLog = 0;
	}

	/**
	 * 丢弃距炮弹所在区块超过保留半径的 chunk。
	 */
	public static void sweep(double shellX, double shellZ) {
		if (empty) {
			return;
		}
		// Flooring before the shift keeps negative coordinates right: -0.5 floors to -1, and -1 >>
		// 4 is chunk -1.
		int shellCx = Mth.m_14107_(shellX) >> 4;
		int shellCz = Mth.m_14107_(shellZ) >> 4;
		// The configured radius is clamped to 1..4 and widened by 8, so keep is 9 to 12 chunks,
		// measured as the larger of the x and z distances.
		int keep = Mth.m_14045_(TBConfig.HITCAM_TERRAIN_STREAM_RADIUS.get(), 1, 4) + 8;
		Iterator<Map.Entry<Long, LevelChunk>> it = CHUNKS.entrySet().iterator();
		while (it.hasNext()) {
			LevelChunk chunk = it.next().getValue();
			ChunkPos pos = chunk.m_7697_();
			if (Math.max(Math.abs(pos.f_45578_ - shellCx), Math.abs(pos.f_45579_ - shellCz)) <= keep) {
				continue;
			}
			// Removing through the iterator avoids modifying the map while its entry set is
			// iterated; chunks still inside view range leave the map but are not discarded.
			it.remove();
			if (outsideViewRange(pos.f_45578_, pos.f_45579_)) {
				discard(chunk);
			}
		}
		empty = CHUNKS.isEmpty();
	}

	public static void clear() {
		if (empty) {
			return;
		}
		for (LevelChunk chunk : CHUNKS.values()) {
			ChunkPos pos = chunk.m_7697_();
			if (!outsideViewRange(pos.f_45578_, pos.f_45579_)) {
				continue;
			}
			discard(chunk);
		}
		CHUNKS.clear();
		empty = true;
	}

	private static void discard(LevelChunk chunk) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) {
			return;
		}
		mc.f_91073_.m_104665_(chunk);
		ChunkPos pos = chunk.m_7697_();
		// m_109770_ is called once for each y from m_151560_ up to, but not including, m_151561_
		// in this chunk's column.
		for (int y = mc.f_91073_.m_151560_(); y < mc.f_91073_.m_151561_(); y++) {
			mc.f_91060_.m_109770_(pos.f_45578_, y, pos.f_45579_);
		}
	}

	private ArtilleryChunkCache() {
	}
}

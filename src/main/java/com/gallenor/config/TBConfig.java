/*
 * Declares two Forge config specs, a common one and a client-only one, and a typed handle for each
 * entry in them. A static initializer fills each spec through its own builder, entry by entry, and
 * then builds it. Each handle is assigned while its spec is built, so every field is final and set
 * once the class has loaded. Other code reads entries through the handles' get(). The one
 * exception is the goggle match radius, which is private and read through goggleMatchRadius().
 */
package com.gallenor.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's settings. COMMON holds what the server side reads (and what both sides read); CLIENT
 * holds what only the client view reads.
 */
public final class TBConfig {

    /**
     * Built from every entry defined on builder b; an entry defined on b after build() would not
     * belong to it.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * Built from builder c alone, so a client entry defined on b by mistake would land in the
     * common spec instead.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;

    // ---- common ----
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue HIT_CREATE_CONTRAPTIONS;
    public static final ForgeConfigSpec.BooleanValue HITCAM_ENABLED;
    public static final ForgeConfigSpec.IntValue HITCAM_MAX_SAMPLES;
    public static final ForgeConfigSpec.BooleanValue HITCAM_ARTILLERY_CAM;
    public static final ForgeConfigSpec.IntValue HITCAM_MAX_AUDIENCES;
    public static final ForgeConfigSpec.IntValue HITCAM_SPOTTER_RADIUS;
    /**
     * Unlike its neighbours this handle is private, so outside code can only read it through
     * goggleMatchRadius() and cannot reach the handle itself.
     */
    private static final ForgeConfigSpec.IntValue GOGGLE_MATCH_RADIUS;
    public static final ForgeConfigSpec.BooleanValue HITCAM_PREFLIGHT_CHUNKLOAD;
    public static final ForgeConfigSpec.IntValue HITCAM_TERRAIN_STREAM_RADIUS;
    public static final ForgeConfigSpec.IntValue HITCAM_TERRAIN_STREAM_LEAD_TICKS;
    public static final ForgeConfigSpec.DoubleValue HITCAM_WATER_CUT_SPEED;
    public static final ForgeConfigSpec.BooleanValue HITCAM_TERMINAL_VIEW;
    public static final ForgeConfigSpec.BooleanValue HITCAM_TERMINAL_CRITICALS;
    public static final ForgeConfigSpec.IntValue HITCAM_TERMINAL_POSTHUMOUS_TICKS;
    public static final ForgeConfigSpec.DoubleValue HITCAM_TERMINAL_PATH_BLOCKS;
    public static final ForgeConfigSpec.DoubleValue HITCAM_BLAST_RADIUS_SCALE;
    public static final ForgeConfigSpec.IntValue SPALL_PATH_RENDER_TICKS;
    public static final ForgeConfigSpec.DoubleValue SPALL_PATH_GOGGLE_RADIUS;

    // ---- client ----
    public static final ForgeConfigSpec.BooleanValue XRAY_VIEW_ENABLED;
    public static final ForgeConfigSpec.BooleanValue ARTILLERY_STICKY_CHASE;
    public static final ForgeConfigSpec.BooleanValue HITCAM_TERRAIN_STREAM;
    public static final ForgeConfigSpec.BooleanValue HITCAM_TERMINAL_STREAM;
    public static final ForgeConfigSpec.BooleanValue HITCAM_TERMINAL_BURST;
    public static final ForgeConfigSpec.IntValue HITCAM_TERMINAL_BURST_ACTORS;
    public static final ForgeConfigSpec.IntValue HITCAM_TERMINAL_BURST_QUIET_TICKS;
    public static final ForgeConfigSpec.IntValue HITCAM_TERMINAL_DURATION;
    public static final ForgeConfigSpec.DoubleValue HITCAM_BASE_SPEED;
    public static final ForgeConfigSpec.DoubleValue HITCAM_SLOWMO_END_FRACTION;
    public static final ForgeConfigSpec.DoubleValue HITCAM_SLOWMO_MIN_SPEED;
    public static final ForgeConfigSpec.IntValue HITCAM_PIP_DISPLAY_WIDTH;
    public static final ForgeConfigSpec.IntValue HITCAM_PIP_DISPLAY_HEIGHT;
    /**
     * List entries hold plain strings, not enum constants, so readers must match the exact
     * spelling and case of the allowed values.
     */
    public static final ForgeConfigSpec.ConfigValue<String> HITCAM_PIP_ANCHOR;
    public static final ForgeConfigSpec.IntValue HITCAM_PIP_FAR_FRAME_INTERVAL;
    public static final ForgeConfigSpec.ConfigValue<String> HITCAM_PIP_PARTICLES;
    public static final ForgeConfigSpec.BooleanValue HITCAM_PIP_SALVO_SHELLS;
    public static final ForgeConfigSpec.DoubleValue HITCAM_PIP_TERRAIN_ALPHA;
    public static final ForgeConfigSpec.BooleanValue HITCAM_PIP_TERRAIN_XRAY;
    public static final ForgeConfigSpec.ConfigValue<String> HITCAM_SHADER_MODE;
    public static final ForgeConfigSpec.ConfigValue<String> HITCAM_DH_MODE;
    public static final ForgeConfigSpec.DoubleValue XRAY_PATH_THICKNESS;
    public static final ForgeConfigSpec.DoubleValue XRAY_PLATE_THICKNESS;
    public static final ForgeConfigSpec.DoubleValue XRAY_SPALL_THICKNESS;
    public static final ForgeConfigSpec.DoubleValue XRAY_MARKER_SIZE;
    public static final ForgeConfigSpec.DoubleValue XRAY_IMPACT_CROSS_SIZE;
    public static final ForgeConfigSpec.DoubleValue XRAY_IMPACT_CROSS_THICKNESS;

    static {
        // Entries go into the spec in the order they are defined here, and the file lists them in
        // that order.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // The text given to comment() belongs only to the next entry defined, and it is written
        // above that entry in the config file. Renaming a key makes the spec look for a new entry,
        // so a value saved under the old key is no longer read.
        ENABLED = b.comment("Shells pass through blocks listed as ignored by data packs.")
                .define("enabled", true);
        HIT_CREATE_CONTRAPTIONS = b.comment("Shells hit blocks of Create contraptions.")
                .define("hitCreateContraptions", true);
        HITCAM_ENABLED = b.comment("Record shell flights and show the hitcam.")
                .define("hitcamEnabled", true);
        // Accepts 0 to 4096 samples per shell, with 400 as the default.
        HITCAM_MAX_SAMPLES = b.comment("Flight samples kept per shell; the oldest go first.")
                .defineInRange("hitcamMaxSamples", 400, 0, 4096);
        HITCAM_ARTILLERY_CAM = b.comment("Relay shells in flight to their audience (artillery cam).")
                .define("hitcamArtilleryCam", true);
        // The spec itself accepts 0 to 64, with a default of 8.
        HITCAM_MAX_AUDIENCES = b.comment("Most players that follow one shell (at least 1 is used).")
                .defineInRange("hitcamMaxAudiences", 8, 0, 64);
        HITCAM_SPOTTER_RADIUS = b.comment("Blocks from a shell's spawn within which spotter-goggle wearers follow it.")
                .defineInRange("hitcamSpotterRadius", 128, 0, 1024);
        // Accepts 0 to 64 blocks, default 6; it lives in the common spec and is read only through
        // goggleMatchRadius().
        GOGGLE_MATCH_RADIUS = b.comment("Blocks between a shell's spawn and a linked cannon mount that still count as a match.")
                .defineInRange("goggleMatchRadius", 6, 0, 64);
        HITCAM_PREFLIGHT_CHUNKLOAD = b.comment("Queue chunk loads ahead of a shell before it gets there.")
                .define("hitcamPreflightChunkload", true);
        // The spec accepts 1 to 8, so values from 5 to 8 pass its validation; the narrower range
        // named in the text is not enforced by the spec.
        HITCAM_TERRAIN_STREAM_RADIUS = b.comment("Chunk radius streamed around a shell (used clamped to 1..4).")
                .defineInRange("hitcamTerrainStreamRadius", 3, 1, 8);
        HITCAM_TERRAIN_STREAM_LEAD_TICKS = b.comment("Ticks ahead along the flight whose chunks are streamed too (used clamped to 0..40).")
                .defineInRange("hitcamTerrainStreamLeadTicks", 20, 0, 40);
        // A double entry: 0.0 to 10.0 blocks per tick, default 1.0.
        HITCAM_WATER_CUT_SPEED = b.comment("Below this speed (blocks/tick) a shell in water ends its artillery cam.")
                .defineInRange("hitcamWaterCutSpeed", 1.0, 0.0, 10.0);
        HITCAM_TERMINAL_VIEW = b.comment("Capture terminal ballistics (plates, spall, hits, blast) for the x-ray view.")
                .define("hitcamTerminalView", true);
        HITCAM_TERMINAL_CRITICALS = b.comment("Track critical blocks and crew kills.")
                .define("hitcamTerminalCriticals", true);
        // 0 to 200 ticks; at 20 ticks per second the default of 20 is one second and the maximum
        // is ten.
        HITCAM_TERMINAL_POSTHUMOUS_TICKS = b.comment("Ticks a finished shell's session still takes late events (0: none).")
                .defineInRange("hitcamTerminalPosthumousTicks", 20, 0, 200);
        // 10 to 512 blocks, default 48; the lower bound keeps at least 10 blocks of path.
        HITCAM_TERMINAL_PATH_BLOCKS = b.comment("Length in blocks of the flight path shown before the impact.")
                .defineInRange("hitcamTerminalPathBlocks", 48.0, 10.0, 512.0);
        HITCAM_BLAST_RADIUS_SCALE = b.comment("Scale of the blast radius drawn for exploding shells.")
                .defineInRange("hitcamBlastRadiusScale", 1.0, 0.1, 4.0);
        // 0 to 2400 ticks; at 20 ticks per second the default of 200 is 10 seconds and the maximum
        // is 120 seconds.
        SPALL_PATH_RENDER_TICKS = b.comment("Ticks a replayed spall path stays drawn; 0 turns recording off.")
                .defineInRange("spallPathRenderTicks", 200, 0, 2400);
        // 0 to 256 blocks, default 32; 0 is a special value, not a zero-sized search.
        SPALL_PATH_GOGGLE_RADIUS = b.comment("Blocks from the player within which goggles find a stored spall path (0: any distance).")
                .defineInRange("spallPathGoggleRadius", 32.0, 0.0, 256.0);
        // Closes the common spec; every common handle above has been assigned by this point.
        COMMON_SPEC = b.build();

        // A second, separate builder, so the client entries end up in their own spec.
        ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();
        XRAY_VIEW_ENABLED = c.comment("Show the artillery and terminal (x-ray) views.")
                .define("xrayViewEnabled", true);
        ARTILLERY_STICKY_CHASE = c.comment("Keep following the current shell while it lives, then the oldest live one of its salvo.")
                .define("artilleryStickyChase", true);
        HITCAM_TERRAIN_STREAM = c.comment("Ask the server for the terrain around a followed shell.")
                .define("hitcamTerrainStream", true);
        HITCAM_TERMINAL_STREAM = c.comment("Ask the server for terminal ballistics reports.")
                .define("hitcamTerminalStream", true);
        HITCAM_TERMINAL_BURST = c.comment("Gather the shells of one burst into one terminal view.")
                .define("hitcamTerminalBurst", true);
        // The spec accepts 1 to 64 shells, default 8; this already matches the range named in the
        // text.
        HITCAM_TERMINAL_BURST_ACTORS = c.comment("Most shells shown in one burst view (used clamped to 1..64).")
                .defineInRange("hitcamTerminalBurstActors", 8, 1, 64);
        // The spec allows 0 to 400 ticks, default 40; the floor of 10 named in the text is not
        // part of the spec.
        HITCAM_TERMINAL_BURST_QUIET_TICKS = c.comment("Quiet ticks that end a burst (at least 10 are used).")
                .defineInRange("hitcamTerminalBurstQuietTicks", 40, 0, 400);
        // 0 to 1200 ticks, default 100, which is five seconds at 20 ticks per second; the floor of
        // 20 named in the text is not enforced here.
        HITCAM_TERMINAL_DURATION = c.comment("Ticks the terminal view stays up (at least 20 are used).")
                .defineInRange("hitcamTerminalDuration", 100, 0, 1200);
        // 0.05 to 4.0, default 1.0.
        HITCAM_BASE_SPEED = c.comment("Replay speed before the slow-motion end.")
                .defineInRange("hitcamBaseSpeed", 1.0, 0.05, 4.0);
        // 0.0 to 1.0; the default of 0.25 means the last quarter of the flight.
        HITCAM_SLOWMO_END_FRACTION = c.comment("Last fraction of the flight played in slow motion (0: none).")
                .defineInRange("hitcamSlowmoEndFraction", 0.25, 0.0, 1.0);
        // 0.01 to 1.0, default 0.2; the floor keeps the speed above zero.
        HITCAM_SLOWMO_MIN_SPEED = c.comment("Slowest replay speed at the very end.")
                .defineInRange("hitcamSlowmoMinSpeed", 0.2, 0.01, 1.0);
        // Width and height are separate entries, so nothing ties them together. The defaults of
        // 320 by 180 and the maxima of 960 by 540 are both 16:9, while the minima of 80 by 50 are
        // not.
        HITCAM_PIP_DISPLAY_WIDTH = c.comment("Picture-in-picture width in GUI pixels.")
                .defineInRange("hitcamPipDisplayWidth", 320, 80, 960);
        HITCAM_PIP_DISPLAY_HEIGHT = c.comment("Picture-in-picture height in GUI pixels.")
                .defineInRange("hitcamPipDisplayHeight", 180, 50, 540);
        // The stored string must be one of the four listed values; the default, TOP_RIGHT, is
        // among them.
        HITCAM_PIP_ANCHOR = c.comment("Screen corner of the picture-in-picture: TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT or BOTTOM_RIGHT.")
                .defineInList("hitcamPipAnchor", "TOP_RIGHT", List.of("TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT"));
        // 1 to 10 frames, default 2, so a far camera renders every second frame.
        HITCAM_PIP_FAR_FRAME_INTERVAL = c.comment("Render the view every Nth frame while its camera is far away (1: every frame).")
                .defineInRange("hitcamPipFarFrameInterval", 2, 1, 10);
        // The default, REDUCED, is in the allowed list; only membership in the list is checked,
        // not the order of the values.
        HITCAM_PIP_PARTICLES = c.comment("Particles in the view: ALL, NONE, or REDUCED (no smoke or plumes).")
                .defineInList("hitcamPipParticles", "REDUCED", List.of("ALL", "REDUCED", "NONE"));
        HITCAM_PIP_SALVO_SHELLS = c.comment("Draw the other shells of a salvo in the view.")
                .define("hitcamPipSalvoShells", true);
        // 0.0 to 1.0, default 0.4.
        HITCAM_PIP_TERRAIN_ALPHA = c.comment("Opacity of ship terrain in the terminal view (0.999 and up: opaque).")
                .defineInRange("hitcamPipTerrainAlpha", 0.4, 0.0, 1.0);
        HITCAM_PIP_TERRAIN_XRAY = c.comment("Ship terrain in the terminal view writes no depth, so nothing hides behind it.")
                .define("hitcamPipTerrainXray", true);
        // Allowed values are LIGHTWEIGHT, ATTEMPT and SKIP; the default is LIGHTWEIGHT.
        HITCAM_SHADER_MODE = c.comment("With a shader pack: LIGHTWEIGHT view, ATTEMPT the full scene, or SKIP the hitcam.")
                .defineInList("hitcamShaderMode", "LIGHTWEIGHT", List.of("LIGHTWEIGHT", "ATTEMPT", "SKIP"));
        // Only PATCH or SUPPRESS is accepted; the default is PATCH.
        HITCAM_DH_MODE = c.comment("Distant Horizons in the view: PATCH its camera, or SUPPRESS its LODs.")
                .defineInList("hitcamDhMode", "PATCH", List.of("PATCH", "SUPPRESS"));
        // This comment() text attaches only to xrayPathThickness, so the five entries defined
        // after it have no text in the file.
        XRAY_PATH_THICKNESS = c.comment("X-ray line widths and marker sizes, in pixels (cross size in blocks).")
                .defineInRange("xrayPathThickness", 2.0, 0.5, 8.0);
        // 0.5 to 8.0 pixels, default 2.0, the same range as the path width.
        XRAY_PLATE_THICKNESS = c.defineInRange("xrayPlateThickness", 2.0, 0.5, 8.0);
        // 0.5 to 8.0, default 1.0, half the default width of path and plate lines.
        XRAY_SPALL_THICKNESS = c.defineInRange("xraySpallThickness", 1.0, 0.5, 8.0);
        // Its range reaches 12.0, wider than the 8.0 allowed for line widths.
        XRAY_MARKER_SIZE = c.defineInRange("xrayMarkerSize", 4.0, 0.5, 12.0);
        // Measured in blocks, not pixels: 0.1 to 1.5, default 0.4.
        XRAY_IMPACT_CROSS_SIZE = c.defineInRange("xrayImpactCrossSize", 0.4, 0.1, 1.5);
        XRAY_IMPACT_CROSS_THICKNESS = c.defineInRange("xrayImpactCrossThickness", 2.0, 0.5, 8.0);
        // Closes the client spec; every client handle has been assigned by this point.
        CLIENT_SPEC = c.build();
    }

    /** Blocks between a shell's spawn and a linked cannon mount that still count as a match. */
    public static int goggleMatchRadius() {
        // Reads the handle's current value on each call and keeps no copy, so an updated config
        // value is returned the next time it is called.
        return GOGGLE_MATCH_RADIUS.get();
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private TBConfig() {}
}

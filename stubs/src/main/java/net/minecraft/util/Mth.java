// Stand-in of the host API (Minecraft): math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** floor. */
    public static int m_14107_(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    /** clamp int. */
    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    /** clamp float. */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** clamp double. */
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    /** lerp double. */
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
}

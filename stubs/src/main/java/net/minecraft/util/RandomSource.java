// Stand-in of the host API (Minecraft): a random number source.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    private RandomSource(long seed) { random = new Random(seed); }

    /** create(seed). */
    public static RandomSource m_216335_(long seed) { return new RandomSource(seed); }

    /** nextDouble in [0, 1). */
    public double m_188500_() { return random.nextDouble(); }
}

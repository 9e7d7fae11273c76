// Stand-in of the host API (Minecraft): the client options the files read.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    /** renderDistance (chunks) / fov (degrees). */
    public OptionInstance<Integer> m_231984_() { return renderDistance; }
    public OptionInstance<Integer> m_231837_() { return fov; }
}

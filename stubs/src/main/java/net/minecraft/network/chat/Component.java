// Stand-in of the host API (Minecraft): chat text.
package net.minecraft.network.chat;

public interface Component {
    /** literal. */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    /** translatable: with no language loaded the key is the text. */
    static MutableComponent m_237115_(String key) { return new MutableComponent(key); }

    /** The plain text, children included. */
    String getString();
}

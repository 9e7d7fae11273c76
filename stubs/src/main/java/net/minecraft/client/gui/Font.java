// Stand-in of the host API (Minecraft): the text renderer's metrics (fixed 6-pixel advance, 9-pixel lines).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }
}

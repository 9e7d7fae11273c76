// Stand-in of the host API (Minecraft): chat text that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> styles = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    /** withStyle. */
    public MutableComponent m_130940_(ChatFormatting format) { styles.add(format); return this; }

    /** The styles given, in order. */
    public List<ChatFormatting> styles() { return styles; }

    /** append. */
    public MutableComponent m_7220_(Component other) { siblings.add(other); return this; }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public String toString() { return getString(); }
}

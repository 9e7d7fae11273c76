// Stand-in of the host API (Minecraft): one client option value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    /** get / set. */
    public T m_231551_() { return value; }
    public void m_231514_(T v) { value = v; }
}

// Stand-in of the host API (Minecraft): the light map, here only whether its layer is on.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Whether the light layer is on (stand-in: kept so a run can read it). */
    public boolean on;

    public void m_109896_() {
        on = true;
    }

    public void m_109891_() {
        on = false;
    }
}

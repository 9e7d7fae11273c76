// Stand-in of the host API (Minecraft): the light map (its layer is not drawn here).
package net.minecraft.client.renderer;

public class LightTexture {
    public void m_109896_() {
    }

    public void m_109891_() {
    }
}

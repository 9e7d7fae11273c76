// Stand-in of the host API (Forge): the game's own HUD overlays.
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.type = new NamedGuiOverlay("minecraft:" + id);
    }

    public NamedGuiOverlay type() {
        return type;
    }
}

// Stand-in of the host API (Forge): a registered HUD overlay.
package net.minecraftforge.client.gui.overlay;

public final class NamedGuiOverlay {
    private final String id;

    NamedGuiOverlay(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}

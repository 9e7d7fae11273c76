// Stand-in of the host API (Minecraft): the client: its level, player, options and renderers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    /** ON_OSX. */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");

    /** level / player: null while not in a world. */
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    /** options / levelRenderer / font / gameRenderer. */
    public final Options f_91066_ = new Options();
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer();

    /** Set by the host once a GL window exists (null without one). */
    public Window window;
    public RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /** itemColors: the mods register theirs at the client's start. */
    private final ItemColors f_91040_ = new ItemColors();

    /** The client becomes the instance getInstance answers. */
    public Minecraft() { instance = this; }

    /** getInstance. */
    public static Minecraft m_91087_() { return instance; }

    /** getConnection: the player's connection to the server, null while not connected. */
    public ClientPacketListener m_91403_() { return f_91074_ == null ? null : f_91074_.f_108617_; }

    /** One client tick: queued main-thread work (e.g. from packet handlers) runs, then ClientTickEvent START and END. */
    public void tick() {
        m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** getWindow / renderBuffers / getEntityRenderDispatcher / getMainRenderTarget. */
    public Window m_91268_() { return window; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public RenderTarget m_91385_() { return mainRenderTarget; }
    /** getItemColors. */
    public ItemColors m_91298_() { return f_91040_; }

    /** Host start of the graphics, before the first frame: the hidden GL window and the main target at its size. */
    public void openWindow(int width, int height) {
        window = Window.open(width, height);
        if (mainRenderTarget == null) {
            mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget(window.m_85445_(), window.m_85446_(), true, f_91002_);
        }
    }
}

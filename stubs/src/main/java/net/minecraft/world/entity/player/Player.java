// Stand-in of the host API (Minecraft): a player: profile, inventory, sneaking, eye position, shown messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private boolean shiftKeyDown;
    /** Messages shown to this player (chat or action bar), oldest first. */
    public final List<Component> shownMessages = new ArrayList<>();

    public Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    /** getGameProfile / getInventory. */
    public GameProfile m_36316_() { return profile; }
    public Inventory m_150109_() { return inventory; }

    /** isShiftKeyDown / setShiftKeyDown. */
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean v) { shiftKeyDown = v; }

    /** getEyePosition: 1.62 above the feet. */
    public Vec3 m_146892_() { return m_20182_().m_82520_(0, 1.62, 0); }

    /** displayClientMessage (action bar or chat). */
    public void m_5661_(Component message, boolean actionBar) { shownMessages.add(message); }

    @Override public ItemStack m_21120_(InteractionHand hand) {
        return inventory.m_36056_();
    }
}

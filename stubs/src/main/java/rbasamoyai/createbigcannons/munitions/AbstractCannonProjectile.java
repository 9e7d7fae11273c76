// Stand-in of another mod's API (Create Big Cannons): a cannon shell: flies by its motion, faces its flight.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractCannonProjectile extends Projectile {
    /** The direction the shell faces. */
    protected Vec3 orientation = Vec3.f_82478_;

    protected AbstractCannonProjectile(EntityType<?> type, Level level) { super(type, level); }

    @Override public void m_8119_() {
        super.m_8119_();
        Vec3 v = m_20184_();
        m_146884_(m_20182_().m_82549_(v));
        if (v.m_82556_() > 1.0E-8) orientation = v.m_82541_();
    }
}

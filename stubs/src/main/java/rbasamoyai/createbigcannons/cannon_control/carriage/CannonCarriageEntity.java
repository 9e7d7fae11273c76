// Stand-in of another mod's API (Create Big Cannons): a cannon carriage, which a gunner rides.
package rbasamoyai.createbigcannons.cannon_control.carriage;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CannonCarriageEntity extends Entity {
    public CannonCarriageEntity(EntityType<?> type, Level level) { super(type, level); }
}

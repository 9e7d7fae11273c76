// Stand-in of another mod's API (Create Big Cannons): the mounted cannon's contraption entity, which a gunner rides.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PitchOrientedContraptionEntity extends OrientedContraptionEntity {
    public PitchOrientedContraptionEntity(EntityType<?> type, Level level, Contraption contraption) {
        super(type, level, contraption);
    }
}

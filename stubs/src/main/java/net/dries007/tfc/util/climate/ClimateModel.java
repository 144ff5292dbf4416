// Stand-in for TerraFirmaCraft 1.21: a level's climate.
package net.dries007.tfc.util.climate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public interface ClimateModel {
    default boolean supportsRain() {
        return false;
    }

    /** Rain intensity in [0, 1]; negative when it is not raining. */
    default float getRain(long calendarTicks) {
        return -1;
    }

    float getInstantRainfall(LevelReader level, BlockPos pos);

    float getInstantTemperature(LevelReader level, BlockPos pos);
}

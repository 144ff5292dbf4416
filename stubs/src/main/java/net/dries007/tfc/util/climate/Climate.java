// Stand-in for TerraFirmaCraft 1.21: climate queries.
package net.dries007.tfc.util.climate;

import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class Climate {
    private Climate() {
    }

    public static ClimateModel get(Level level) {
        return WorldTracker.get(level).getClimateModel();
    }

    public static float getInstantTemperature(Level level, BlockPos pos) {
        return get(level).getInstantTemperature(level, pos);
    }
}

// Stand-in for TerraFirmaCraft 1.21: one temperature and rain intensity for the whole level, set from the stand-in console.
package net.dries007.tfc.util.climate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public class OverworldClimateModel implements ClimateModel {
    /** As wet as TFC's climate goes, so the rain set is the real rain intensity. */
    static final float RAINFALL = 500f;
    private volatile float temperature = 10f;
    private volatile float rain = -1f;

    public void setClimate(float temperature, float rain) {
        this.temperature = temperature;
        this.rain = rain > 0 ? rain : -1f;
    }

    @Override
    public boolean supportsRain() { return true; }
    @Override
    public float getRain(long calendarTicks) { return rain; }
    @Override
    public float getInstantRainfall(LevelReader level, BlockPos pos) { return RAINFALL; }
    @Override
    public float getInstantTemperature(LevelReader level, BlockPos pos) { return temperature; }
}

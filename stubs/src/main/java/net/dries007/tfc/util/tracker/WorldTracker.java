// Stand-in for TerraFirmaCraft 1.21: per-level weather state, attached to the level.
package net.dries007.tfc.util.tracker;

import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class WorldTracker {
    private static final AttachmentType<WorldTracker> WORLD_TRACKER = new AttachmentType<>(WorldTracker::new);
    private ClimateModel climateModel = new OverworldClimateModel();
    private boolean weatherEnabled = true;

    public static WorldTracker get(Level level) {
        return level.getData(WORLD_TRACKER);
    }

    public ClimateModel getClimateModel() { return climateModel; }
    public void setClimateModel(ClimateModel model) { climateModel = model; }
    public boolean isWeatherEnabled() { return weatherEnabled; }
    public void setWeatherEnabled(boolean enabled) { weatherEnabled = enabled; }
}

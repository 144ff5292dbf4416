package com.pellavex.deepsnowstack;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin adapter for the TFC weather and temperature queries DSS needs. If weather is
 * disabled or a TFC query fails, DSS turns the current decision into a no-op instead
 * of fabricating a fallback intensity.
 */
public final class PrecipTfcCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrecipTfcCompat.class);

    /**
     * Never reset, so at most one warning is logged per run no matter how many queries fail.
     */
    private static boolean queryFailureLogged;

    private PrecipTfcCompat() {}

    /**
     * The real rain intensity here, in [0, 1], computed by
     * {@code WeatherHelpers.calculateRealRainIntensity} from the climate model's
     * rain value and the instant rainfall at this position. Failures read as 0.
     */
    public static float realIntensity(Level level, BlockPos pos) {
        float intensity = realIntensityOrUnknown(level, pos);
        // NaN ("unknown") becomes 0, so callers here cannot tell a failed query from no rain.
        return Float.isFinite(intensity) ? intensity : 0f;
    }

    /** Like {@link #realIntensity}, but distinguishes "no rain" from failure (NaN). */
    static float realIntensityOrUnknown(Level level, BlockPos pos) {
        try {
            WorldTracker tracker = WorldTracker.get(level);
            ClimateModel climateModel = tracker.getClimateModel();
            // Disabled weather is a real zero rather than a failure, so it returns 0 and not NaN.
            if (!climateModel.supportsRain() || !tracker.isWeatherEnabled()) {
                return 0f;
            }

            long calendarTicks = Calendars.get(level).getCalendarTicks();
            float rain = climateModel.getRain(calendarTicks);
            float instantRainfall = climateModel.getInstantRainfall(level, pos);
            if (!Float.isFinite(rain) || !Float.isFinite(instantRainfall)) {
                return Float.NaN;
            }

            float intensity = WeatherHelpers.calculateRealRainIntensity(rain, instantRainfall);
            // Out-of-range results are pinned to [0, 1], for example 1.3 becomes 1 and -0.2
            // becomes 0.
            return Float.isFinite(intensity) ? Math.clamp(intensity, 0f, 1f) : Float.NaN;
        } catch (RuntimeException e) {
            reportFailure(e);
            return Float.NaN;
        }
    }

    public static boolean isSnowingHere(Level level, BlockPos pos, float partialTick) {
        try {
            // NONE is the fallback; only SNOW counts, so rain or no precipitation gives false.
            return WeatherHelpers.getPrecipitationAt(level, pos, Biome.Precipitation.NONE) == Biome.Precipitation.SNOW;
        } catch (RuntimeException e) {
            reportFailure(e);
            return false;
        }
    }

    public static float temperatureHere(Level level, BlockPos pos) {
        try {
            float temperature = Climate.getInstantTemperature(level, pos);
            // Infinities are turned into NaN so callers need to check only one sentinel.
            return Float.isFinite(temperature) ? temperature : Float.NaN;
        } catch (RuntimeException e) {
            reportFailure(e);
            return Float.NaN;
        }
    }

    /**
     * False above 2 C, when the temperature or intensity is unknown, and while
     * precipitation is falling at or below 0 C; true otherwise.
     */
    public static boolean canSettle(Level level, BlockPos pos) {
        try {
            float temperature = Climate.getInstantTemperature(level, pos);
            if (!Float.isFinite(temperature) || temperature > 2f) {
                return false;
            }

            float intensity = realIntensityOrUnknown(level, pos);
            if (!Float.isFinite(intensity)) {
                return false;
            }
            // Any falling precipitation at 0 C or colder blocks settling: -3 C with intensity 0.2
            // gives false, while 1 C with intensity 0.5 gives true.
            if (intensity > 0f && temperature <= 0f) {
                return false;
            }
            return true;
        } catch (RuntimeException e) {
            reportFailure(e);
            return false;
        }
    }

    /**
     * Synchronized so concurrent failures cannot both pass the check and log twice.
     */
    private static synchronized void reportFailure(RuntimeException e) {
        if (!queryFailureLogged) {
            queryFailureLogged = true;
            LOGGER.warn("A TFC climate query failed; optional snow work is skipped.", e);
        }
    }
}

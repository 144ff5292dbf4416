/*
 * Decides whether this mod stays passive, which is the case whenever the mod id tfcweathersystems
 * is among the loaded mods.
 */
package com.pellavex.deepsnowstack;

import java.util.Collection;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;

public final class WeatherSystemsCooperation {
    public static final String WEATHER_SYSTEMS_ID = "tfcweathersystems";
    public static final int PROTOCOL = 1;

    private WeatherSystemsCooperation() {
    }

    public static boolean isPassive() {
        LoadingModList loading = FMLLoader.getLoadingModList();
        // The mod list is absent until the loader has built it, so calling this earlier fails
        // rather than guessing.
        if (loading == null) {
            throw new IllegalStateException("Cannot select DeepSnowStack hooks before loader metadata is available");
        }
        return shouldBePassive(loading.getMods().stream().map(mod -> mod.getModId()).toList());
    }

    public static boolean shouldBePassive(Collection<String> installedIds) {
        return installedIds.contains(WEATHER_SYSTEMS_ID);
    }
}

/*
 * Client-only entry point that, unless the weather-systems mod is present, registers the client
 * config file and attaches fog handlers to the game event bus. In passive mode nothing is
 * registered and the flag stays false.
 */
package com.pellavex.deepsnowstack.client;

import com.pellavex.deepsnowstack.DeepSnowConfig;
import com.pellavex.deepsnowstack.WeatherSystemsCooperation;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

@Mod(value = "deepsnowstack", dist = Dist.CLIENT)
public final class DeepSnowClientMod {
    /**
     * Set only after every listener is added; other code can read it to tell whether the client
     * fog handlers are live.
     */
    private static boolean runtimeRegistered;

    public static boolean runtimeRegistered() {
        return runtimeRegistered;
    }

    public DeepSnowClientMod(ModContainer container) {
        if (WeatherSystemsCooperation.isPassive()) {
            LogUtils.getLogger().info("Deep Snow Stack client presentation inactive: TFC Weather Systems owns fog and snow");
            return;
        }
        container.registerConfig(ModConfig.Type.CLIENT, DeepSnowConfig.CLIENT_SPEC, "deepsnowstack-client-v141.toml");
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, DeepSnowFogClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, DeepSnowFogClient::onLevelUnload);
        // Lowest priority with receiveCancelled true, so this runs after other fog handlers and
        // even when one of them cancelled the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ViewportEvent.RenderFog.class,
                DeepSnowFogClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ViewportEvent.ComputeFogColor.class,
                DeepSnowFogClient::onFogColor);
        runtimeRegistered = true;
    }
}

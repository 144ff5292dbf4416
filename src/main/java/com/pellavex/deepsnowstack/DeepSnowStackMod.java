package com.pellavex.deepsnowstack;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(DeepSnowStackMod.MODID)
public final class DeepSnowStackMod {
    public static final String MODID = "deepsnowstack";

    /**
     * Set only at the end of the constructor, so it stays false if passive mode returns early.
     */
    private static boolean runtimeRegistered;

    /**
     * Whether the runtime hooks and configs are actually registered.
     * Stays false under passive mode.
     */
    public static boolean runtimeRegistered() {
        return runtimeRegistered;
    }

    public DeepSnowStackMod(IEventBus modEventBus, ModContainer container) {
        // DeepSnowStack yields entirely to TFC Weather Systems when both are
        // present: under passive mode the mod loads as an inert no-op, with no
        // config registration and no event listeners.
        if (WeatherSystemsCooperation.isPassive()) {
            LogUtils.getLogger().info("DeepSnowStack is passive because TFC Weather Systems is installed; no DSS hooks, configs or listeners are registered");
            return;
        }

        // The server config is registered before its load, reload and unload listeners are added.
        container.registerConfig(ModConfig.Type.SERVER, DeepSnowConfig.SERVER_SPEC, "deepsnowstack-server.toml");

        // Config events are delivered on the mod bus, while tick, level and server events go to
        // the NeoForge game bus.
        modEventBus.addListener(ModConfigEvent.Loading.class, DeepSnowConfig::onLoad);
        modEventBus.addListener(ModConfigEvent.Reloading.class, DeepSnowConfig::onReload);
        modEventBus.addListener(ModConfigEvent.Unloading.class, DeepSnowConfig::onUnload);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, SnowLevelerHandler::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, SnowLevelerHandler::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, SnowLevelerHandler::onServerStopped);
        // Both handlers listen for the same stop event, so each releases its own state
        // independently.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, SnowAccumulation::onServerStopped);
        // Assigned last so it reads true only once every hook above is in place.
        runtimeRegistered = true;
    }
}

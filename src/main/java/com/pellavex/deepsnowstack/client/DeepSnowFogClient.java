package com.pellavex.deepsnowstack.client;

import com.pellavex.deepsnowstack.DeepSnowConfig;
import com.pellavex.deepsnowstack.PrecipTfcCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Closes the fog in while it snows where the player stands, easing in and out over the transition ticks. */
public final class DeepSnowFogClient {
    /** The snow-white grey the fog colour is blended toward. */
    private static final float SNOW_RED = 0.86F;
    private static final float SNOW_GREEN = 0.88F;
    private static final float SNOW_BLUE = 0.9F;
    private static float previousStrength;
    private static float strength;

    private DeepSnowFogClient() {
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        DeepSnowConfig.Client config = DeepSnowConfig.CLIENT;
        float target = 0.0F;
        // Without a level or player the fog eases back to none.
        if (minecraft.level != null && minecraft.player != null) {
            BlockPos pos = minecraft.player.blockPosition();
            if (PrecipTfcCompat.isSnowingHere(minecraft.level, pos, 1.0F)) {
                target = SnowFogMath.strength(PrecipTfcCompat.realIntensity(minecraft.level, pos),
                        config.fogStartIntensity.get(), config.fogMaxIntensity.get(), config.fogCurve.get());
            }
        }
        // The previous value is kept so a frame can interpolate between ticks.
        previousStrength = strength;
        strength = SnowFogMath.advance(strength, target, config.fogTransitionTicks.get());
    }

    public static void onRenderFog(ViewportEvent.RenderFog event) {
        float current = SnowFogMath.interpolate(previousStrength, strength, event.getPartialTick());
        if (current <= 0.0F) return;
        SnowFogMath.Distances distances = SnowFogMath.distances(event.getNearPlaneDistance(),
                event.getFarPlaneDistance(), DeepSnowConfig.CLIENT.fogTargetNear.get(),
                DeepSnowConfig.CLIENT.fogTargetFar.get(), current);
        event.setNearPlaneDistance(distances.near());
        event.setFarPlaneDistance(distances.far());
        // NeoForge applies the changed distances only to a cancelled event.
        event.setCanceled(true);
    }

    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float current = SnowFogMath.interpolate(previousStrength, strength, event.getPartialTick());
        if (current <= 0.0F) return;
        event.setRed(SnowFogMath.interpolate(event.getRed(), SNOW_RED, current));
        event.setGreen(SnowFogMath.interpolate(event.getGreen(), SNOW_GREEN, current));
        event.setBlue(SnowFogMath.interpolate(event.getBlue(), SNOW_BLUE, current));
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide()) return;
        previousStrength = 0.0F;
        strength = 0.0F;
    }
}

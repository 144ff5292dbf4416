/*
 * Drives DeepSnowConfig's load, reload and unload handlers through an FML ConfigTracker that
 * writes server.toml into a temporary directory. After the first load, the test checks that the
 * defaults are in force, then accepts one valid edit. It then makes two rejected edits: one
 * outside an entry's range, one breaking the rule between extremeThreshold and heavyThreshold.
 * Each time it checks that the last accepted settings stay, that the loaded config keeps the
 * earlier value and that one warning is logged. Unloading restores the defaults.
 */
package com.pellavex.deepsnowstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeepSnowConfigTest {
    @TempDir
    Path dir;

    @Test
    void rejectedReloadsKeepTheLastAcceptedSettings() throws Exception {
        // A bus of its own delivers the tracker's config events straight to DeepSnowConfig's
        // handlers.
        IEventBus bus = BusBuilder.builder().build();
        bus.addListener(ModConfigEvent.Loading.class, DeepSnowConfig::onLoad);
        bus.addListener(ModConfigEvent.Reloading.class, DeepSnowConfig::onReload);
        bus.addListener(ModConfigEvent.Unloading.class, DeepSnowConfig::onUnload);
        // A tracker of its own, so the game's global one never sees this registration.
        ConfigTracker tracker = new ConfigTracker();
        ModConfig config = tracker.registerConfig(ModConfig.Type.SERVER, DeepSnowConfig.SERVER_SPEC,
                new ModContainer("deepsnowstack", bus), "server.toml");
        // The first load writes server.toml with default values into the temporary directory;
        // reload later edits that file.
        tracker.loadConfigs(ModConfig.Type.SERVER, dir);
        assertEquals(DeepSnowConfig.DEFAULTS, DeepSnowConfig.server());

        // 0.6 is in range and stays below the extremeThreshold of 0.9, so it is accepted without a
        // warning.
        reload(tracker, "heavyThreshold = 0.5", "heavyThreshold = 0.6", 0);
        DeepSnowConfig.ServerSettings accepted = DeepSnowConfig.server();
        assertEquals(0.6, accepted.heavyThreshold());

        reload(tracker, "maxDepthBlocks = 2", "maxDepthBlocks = 99", 1);
        assertEquals(accepted, DeepSnowConfig.server());
        // The loaded config keeps 2 rather than 99, so the out-of-range edit never reached the
        // loaded values.
        assertEquals(2, config.getLoadedConfig().config().<Integer>get("growth.maxDepthBlocks"));

        // 0.55 lies within its own range but below the accepted heavyThreshold of 0.6, so only the
        // record's cross-field rule rejects it.
        reload(tracker, "extremeThreshold = 0.9", "extremeThreshold = 0.55", 1);
        assertEquals(accepted, DeepSnowConfig.server());
        assertEquals(0.9, config.getLoadedConfig().config().<Double>get("accumulation.extremeThreshold"));
        // refresh has already consumed this rejection.
        assertNull(DeepSnowConfig.SERVER_SPEC.consumeRejection());

        tracker.unloadConfigs(ModConfig.Type.SERVER);
        assertEquals(DeepSnowConfig.DEFAULTS, DeepSnowConfig.server());
    }

    /** Edits the file, reloads it, and checks how many rejection warnings were logged. */
    private void reload(ConfigTracker tracker, String from, String to, int warnings) throws Exception {
        Path file = dir.resolve("server.toml");
        // Plain text replacement, so from must match the file's exact formatting, such as
        // heavyThreshold = 0.5.
        Files.writeString(file, Files.readString(file).replace(from, to));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The warning is counted in what reaches System.err during the reload; the finally block
        // restores the stream even if the reload throws.
        System.setErr(new PrintStream(log, true));
        try {
            tracker.reloadConfigs(ModConfig.Type.SERVER);
        } finally {
            System.setErr(err);
        }
        // split with limit -1 keeps a trailing empty piece, so the number of pieces minus one
        // counts every match: one warning gives two pieces, hence 1.
        assertEquals(warnings, log.toString().split("values rejected", -1).length - 1, log::toString);
    }
}

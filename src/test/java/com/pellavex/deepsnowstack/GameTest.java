/*
 * Starts the game through Main.run with the mod on the class path and checks its jobs end to end.
 * It checks that the mod registers its runtime and writes both config files, and that it registers
 * nothing and writes neither file when a mod with id tfcweathersystems is present. Through inGame
 * it also checks extra accumulation, melting from the top, leveling, cleanup of the leveler's
 * state and the snowfall fog. inGame loads GameTest again through the loader the started game
 * returns and invokes one public static method reflectively. Those method bodies therefore run
 * against the game's classes, with the mod's hooks joined.
 */
package com.pellavex.deepsnowstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** The jobs through the stand-in game, which loads the mod and applies its mixins as the host does. */
public class GameTest {
    private static final Path SERVER_CONFIG = Path.of("config", "deepsnowstack-server.toml");
    private static final Path CLIENT_CONFIG = Path.of("config", "deepsnowstack-client-v141.toml");

    /**
     * Deleting both files first means the existence checks reflect only this start. The game reads
     * stop as its console input, and its output is discarded.
     */
    private static ClassLoader start(ClassLoader base) throws Exception {
        Files.deleteIfExists(SERVER_CONFIG);
        Files.deleteIfExists(CLIENT_CONFIG);
        return Main.run(base, new StringReader("stop\n"), new PrintStream(OutputStream.nullOutputStream()));
    }

    /**
     * Looked up by name through the game's loader, so the answer comes from the copy of the class
     * that the started game initialised.
     */
    private static boolean registered(ClassLoader game, String modClass) throws Exception {
        return (boolean) game.loadClass(modClass).getMethod("runtimeRegistered").invoke(null);
    }

    /** Runs one of the static methods below inside a started game, where the mod's hooks are joined. */
    private static void inGame(String method) throws Throwable {
        ClassLoader game = start(GameTest.class.getClassLoader());
        try {
            // GameTest is loaded again by name, so the named method runs inside the started game;
            // getCause rethrows the method's own failure instead of the reflective wrapper.
            game.loadClass(GameTest.class.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }

    @Test
    void modStartsWithConfigsAndHooks() throws Exception {
        ClassLoader game = start(getClass().getClassLoader());
        assertTrue(registered(game, "com.pellavex.deepsnowstack.DeepSnowStackMod"));
        assertTrue(registered(game, "com.pellavex.deepsnowstack.client.DeepSnowClientMod"));
        assertTrue(Files.exists(SERVER_CONFIG) && Files.exists(CLIENT_CONFIG));
    }

    @Test
    void staysPassiveBesideWeatherSystems(@TempDir Path weatherSystems) throws Exception {
        Files.createDirectories(weatherSystems.resolve("META-INF"));
        Files.writeString(weatherSystems.resolve("META-INF/neoforge.mods.toml"),
                "modLoader = \"javafml\"\nloaderVersion = \"[4,)\"\nlicense = \"x\"\n[[mods]]\nmodId = \"tfcweathersystems\"\n");
        // The temporary directory, holding a mods.toml that declares the mod id tfcweathersystems,
        // is on the class path the game starts from.
        ClassLoader game = start(new URLClassLoader(new URL[] {weatherSystems.toUri().toURL()}, getClass().getClassLoader()));
        assertFalse(registered(game, "com.pellavex.deepsnowstack.DeepSnowStackMod"));
        assertFalse(registered(game, "com.pellavex.deepsnowstack.client.DeepSnowClientMod"));
        // In passive mode, neither config file is written.
        assertFalse(Files.exists(SERVER_CONFIG) || Files.exists(CLIENT_CONFIG));
    }

    @Test
    void extraAccumulation() throws Throwable {
        inGame("accumulateInGame");
    }

    public static void accumulateInGame() throws Exception {
        TestWorld world = new TestWorld();
        world.climate(-12, 1);
        Method snowfall = WeatherHelpers.class.getDeclaredMethod("handleSnowAccumulation", ServerLevel.class, BlockPos.class);
        snowfall.setAccessible(true);
        // Reflection reaches the private TFC method, which the mixin has wrapped, so the mod's
        // accumulation runs around TFC's snowfall.
        snowfall.invoke(null, world.level, new BlockPos(5, TestWorld.Y, 5));
        // TFC alone places one layer.
        assertTrue(world.layers(5, 5) > 1);
        snowfall.invoke(null, world.level, new BlockPos(5, TestWorld.Y + 1, 5));
        // The second event reaches the cap: with the default maxDepthBlocks of 2, the column ends
        // at 2 * 8 = 16 layers.
        assertEquals(DeepSnowConfig.server().maxDepthBlocks() * 8, world.layers(5, 5));
    }

    @Test
    void meltingFromTheTop() throws Throwable {
        inGame("meltInGame");
    }

    public static void meltInGame() throws Exception {
        TestWorld world = new TestWorld();
        world.column(5, 5, 12);
        Method melt = WeatherHelpers.class.getDeclaredMethod("removeSnowAt", ServerLevel.class, BlockPos.class);
        melt.setAccessible(true);
        // As the assertions show, the 12 layers stand as a full block at Y with 4 layers above.
        // Melting takes one layer from the top, leaving 8 + 3 = 11.
        melt.invoke(null, world.level, new BlockPos(5, TestWorld.Y, 5));
        assertEquals(TestWorld.snow(8), world.at(5, TestWorld.Y, 5));
        assertEquals(TestWorld.snow(3), world.at(5, TestWorld.Y + 1, 5));
    }

    /** A tall column beside bare ground, cold and dry: ticks until one layer has moved. */
    private static TestWorld settled() {
        TestWorld world = new TestWorld();
        world.climate(-5, 0);
        world.column(3, 3, 24);
        // Runs up to 400 server ticks and stops as soon as the column drops below 24 layers; the
        // supplier passed to tickServer always reports time left.
        for (int tick = 0; tick < 400 && world.layers(3, 3) == 24; tick++) world.server.tickServer(() -> true);
        return world;
    }

    @Test
    void leveling() throws Throwable {
        inGame("levelInGame");
    }

    public static void levelInGame() {
        TestWorld world = settled();
        assertEquals(23, world.layers(3, 3));
        int around = 0;
        for (int x = 1; x <= 5; x++) {
            for (int z = 1; z <= 5; z++) around += world.layers(x, z);
        }
        // One layer left the column, and the 5x5 square around (3, 3) still sums to 24, so the
        // layer stayed within two columns in each direction and none was lost.
        assertEquals(24, around);
    }

    @Test
    void cleanUp() throws Throwable {
        inGame("cleanUpInGame");
    }

    private static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null receiver; any other owner is
        // searched on its own runtime class.
        Field field = (owner instanceof Class<?> type ? type : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class<?> ? null : owner);
    }

    public static void cleanUpInGame() throws Exception {
        TestWorld world = settled();
        Map<?, ?> states = (Map<?, ?>) field(SnowLevelerHandler.class, "STATES");
        Object state = states.get(world.server);
        Collection<?> queue = (Collection<?>) field(state, "queue");
        Map<?, ?> cooldowns = (Map<?, ?>) field(state, "cooldowns");
        // After a settle, both the leveler's queue and its cooldowns hold entries, so the
        // emptiness checks that follow show real clearing.
        assertFalse(queue.isEmpty() || cooldowns.isEmpty());
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(world.level));
        // Unloading the level clears both; stopping the server then removes the server's whole
        // entry from STATES.
        assertTrue(queue.isEmpty() && cooldowns.isEmpty());
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(world.server));
        assertFalse(states.containsKey(world.server));
    }

    @Test
    void snowfallFog() throws Throwable {
        inGame("fogInGame");
    }

    private static ViewportEvent.RenderFog frameAfter(int ticks) {
        for (int tick = 0; tick < ticks; tick++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Partial tick 1.0, near plane 172.8 and far plane 192.0; post returns the event, so the
        // distances it changed can be read back.
        return NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(1.0, 172.8F, 192.0F));
    }

    public static void fogInGame() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, 1L);
        minecraft.player = new LocalPlayer(minecraft.level, new BlockPos(0, TestWorld.Y, 0));
        OverworldClimateModel climate = (OverworldClimateModel) WorldTracker.get(minecraft.level).getClimateModel();
        climate.setClimate(-10, 0.9F);
        // Five ticks into the default 20-tick transition the fog is already in effect; 40 more
        // ticks pass the whole transition, so the later frame closes in further.
        ViewportEvent.RenderFog early = frameAfter(5);
        ViewportEvent.RenderFog full = frameAfter(40);
        assertTrue(early.isCanceled() && early.getFarPlaneDistance() < 192.0F);
        assertTrue(full.getFarPlaneDistance() < early.getFarPlaneDistance() && full.getNearPlaneDistance() < 172.8F);
        ViewportEvent.ComputeFogColor colour = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(1.0, 0.5F, 0.6F, 0.8F));
        // Each input channel (0.5, 0.6, 0.8) lies below the snow grey it is blended toward (0.86,
        // 0.88, 0.9), so each must rise.
        assertTrue(colour.getRed() > 0.5F && colour.getGreen() > 0.6F && colour.getBlue() > 0.8F);

        climate.setClimate(-10, 0);
        // Forty ticks let the strength ease out fully, so onRenderFog returns before cancelling
        // and the far distance stays at 192.
        ViewportEvent.RenderFog clear = frameAfter(40);
        assertFalse(clear.isCanceled());
        assertEquals(192.0F, clear.getFarPlaneDistance());

        climate.setClimate(-10, 0.9F);
        frameAfter(40);
        // The unload zeroes both strengths, so even a frame with no tick in between shows no fog.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
        assertFalse(frameAfter(0).isCanceled());
    }
}

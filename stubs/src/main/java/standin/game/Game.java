// Part of the stand-in host: loads the mods as FML does and plays single player (a client with its integrated
// server) on a flat TFC world, driven by plain commands.
package standin.game;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class Game {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final Path CONFIG_DIR = Path.of("config");
    private static final long SEED = 1401L;
    private static final int CHUNK_RADIUS = 2;
    /** The renderer's own fog for a 12-chunk view distance and a clear sky colour. */
    private static final float NATIVE_NEAR = 172.8F;
    private static final float NATIVE_FAR = 192.0F;
    private static final float[] NATIVE_COLOUR = {0.5F, 0.6F, 0.8F};

    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer();
    private ServerLevel level;
    private ServerPlayer player;

    private Game(PrintStream out) {
        this.out = out;
    }

    public static void run(Reader in, PrintStream out) throws Exception {
        Game game = new Game(out);
        game.start();
        BufferedReader lines = new BufferedReader(in);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            if (!line.isBlank() && !game.command(line.trim().split("\\s+"))) return;
        }
        game.stop();
    }

    private void start() throws Exception {
        ClassLoader loader = Game.class.getClassLoader();
        List<ModInfo> mods = new ArrayList<>();
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        List<Class<?>> modClasses = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
            CommentedConfig toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            for (CommentedConfig mod : toml.<List<CommentedConfig>>get("mods")) {
                String modId = mod.get("modId");
                mods.add(new ModInfo(modId));
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                containers.put(modId, new ModContainer(modId, bus));
            }
            modClasses.addAll(findModClasses(url, loader));
        }
        FMLLoader.setLoadingModList(new LoadingModList(mods));
        out.println("mods: " + String.join(", ", containers.keySet()));
        // Common entry classes first; this process is a client, so client-only ones start too.
        modClasses.sort(Comparator.comparing(modClass -> !List.of(modClass.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER)));
        for (Class<?> modClass : modClasses) construct(modClass, containers.get(modClass.getAnnotation(Mod.class).value()));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, CONFIG_DIR);

        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, CONFIG_DIR);
        level = server.createLevel(Level.OVERWORLD, SEED);
        for (int x = -CHUNK_RADIUS; x <= CHUNK_RADIUS; x++) {
            for (int z = -CHUNK_RADIUS; z <= CHUNK_RADIUS; z++) level.getChunkSource().getChunk(x, z, true);
        }
        BlockPos spawn = new BlockPos(0, LevelChunk.GROUND_Y + 1, 0);
        player = new ServerPlayer(level, spawn);

        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, SEED);
        // In single player the client sees the server's weather.
        WorldTracker.get(minecraft.level).setClimateModel(WorldTracker.get(level).getClimateModel());
        minecraft.player = new LocalPlayer(minecraft.level, spawn);
        out.println("ready: player at 0 " + spawn.getY() + " 0, " + (2 * CHUNK_RADIUS + 1) + "x" + (2 * CHUNK_RADIUS + 1) + " chunks loaded");
    }

    /** The @Mod entry classes beside a neoforge.mods.toml; only class files that name the annotation are loaded. */
    private static List<Class<?>> findModClasses(URL toml, ClassLoader loader) throws Exception {
        String location = toml.toString();
        String root = location.substring(0, location.length() - MODS_TOML.length());
        List<Class<?>> found = new ArrayList<>();
        FileSystem jar = root.startsWith("jar:") ? FileSystems.newFileSystem(Path.of(new URL(root.substring(4, root.length() - 2)).toURI())) : null;
        Path top = jar != null ? jar.getPath("/") : Path.of(new URL(root).toURI());
        try (Stream<Path> files = Files.walk(top)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION)) continue;
                String name = top.relativize(file).toString().replace('/', '.');
                Class<?> modClass = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
                if (modClass.isAnnotationPresent(Mod.class)) found.add(modClass);
            }
        } finally {
            if (jar != null) jar.close();
        }
        return found;
    }

    /** Calls the entry class's constructor with what it declares: the mod bus, the container, the side. */
    private static void construct(Class<?> modClass, ModContainer container) throws Exception {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = Dist.CLIENT;
            else throw new IllegalStateException(modClass + " asks for an unknown " + types[i]);
        }
        constructor.newInstance(args);
    }

    /** Runs one command; false once the game has stopped. */
    private boolean command(String[] words) {
        try {
            switch (words[0]) {
                case "climate" -> {
                    float temperature = Float.parseFloat(words[1]);
                    float rain = Float.parseFloat(words[2]);
                    if (rain < 0 || rain > 1) throw new IllegalArgumentException("rain must be within [0, 1]");
                    ((OverworldClimateModel) WorldTracker.get(level).getClimateModel()).setClimate(temperature, rain);
                    out.println("climate: " + temperature + " C, rain " + rain);
                }
                case "snow" -> {
                    int x = Integer.parseInt(words[1]);
                    int z = Integer.parseInt(words[2]);
                    int layers = Integer.parseInt(words[3]);
                    if (layers < 0) throw new IllegalArgumentException("layers must not be negative");
                    placeColumn(x, z, layers);
                    out.println("snow: " + layers + " layers at " + x + " " + z);
                }
                case "tick" -> {
                    int ticks = Integer.parseInt(words[1]);
                    for (int i = 0; i < ticks; i++) tick();
                    out.println("tick: " + server.getTickCount());
                }
                case "show" -> show(words.length > 1 ? Integer.parseInt(words[1]) : 4);
                case "frame" -> frame(words.length > 1 ? Double.parseDouble(words[1]) : 1.0);
                case "reload" -> {
                    ConfigTracker.INSTANCE.reloadConfigs(ModConfig.Type.SERVER);
                    out.println("reloaded: server config");
                }
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> out.println("error: unknown command " + words[0]
                        + " (climate <C> <rain>, snow <x> <z> <layers>, tick <n>, show [radius], frame [partial], reload, stop)");
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            out.println("error: malformed " + words[0] + ": " + e.getMessage());
        } catch (RuntimeException e) {
            out.println("error: " + words[0] + " failed: " + e);
        }
        return true;
    }

    /** As a player would: bottom up, full blocks of eight layers, and no snow above what was asked. */
    private void placeColumn(int x, int z, int layers) {
        BlockPos pos = new BlockPos(x, LevelChunk.GROUND_Y + 1, z);
        for (int left = layers; left > 0 || WeatherHelpers.isSnow(level.getBlockState(pos)); left -= 8, pos = pos.above()) {
            BlockState state = left > 0 ? Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, Math.min(8, left))
                    : Blocks.AIR.defaultBlockState();
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }
    }

    private void tick() {
        server.tickServer(() -> true);
        Calendars.SERVER.onServerTick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Total snow layers of each column around the player; rows run north to south. */
    private void show(int radius) {
        BlockPos centre = player.blockPosition();
        for (int dz = -radius; dz <= radius; dz++) {
            StringBuilder row = new StringBuilder();
            for (int dx = -radius; dx <= radius; dx++) {
                int layers = 0;
                BlockPos pos = new BlockPos(centre.getX() + dx, LevelChunk.GROUND_Y + 1, centre.getZ() + dz);
                for (BlockState state = level.getBlockState(pos); WeatherHelpers.isSnow(state); pos = pos.above(), state = level.getBlockState(pos)) {
                    layers += state.getValue(SnowLayerBlock.LAYERS);
                }
                row.append(String.format("%4d", layers));
            }
            out.println(row);
        }
    }

    /** Posts the two fog events with the renderer's own values and prints what the frame uses. */
    private void frame(double partialTick) {
        ViewportEvent.RenderFog fog = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(partialTick, NATIVE_NEAR, NATIVE_FAR));
        // As in NeoForge, changed distances apply only when the event was cancelled.
        float near = fog.isCanceled() ? fog.getNearPlaneDistance() : NATIVE_NEAR;
        float far = fog.isCanceled() ? fog.getFarPlaneDistance() : NATIVE_FAR;
        ViewportEvent.ComputeFogColor colour = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeFogColor(partialTick, NATIVE_COLOUR[0], NATIVE_COLOUR[1], NATIVE_COLOUR[2]));
        out.printf("fog: near %.2f far %.2f cancelled %b colour %.3f %.3f %.3f%n", near, far, fog.isCanceled(),
                colour.getRed(), colour.getGreen(), colour.getBlue());
    }

    private void stop() {
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        Minecraft minecraft = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
        minecraft.level = null;
        minecraft.player = null;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        // As in NeoForge, server configs unload after the stop event.
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        out.println("stopped");
    }
}

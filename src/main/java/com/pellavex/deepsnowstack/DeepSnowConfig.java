/*
 * Defines the mod's server and client configs on NeoForge's ModConfigSpec and turns the server
 * entries into one validated, immutable ServerSettings record that game code fetches through
 * server(). The static block builds both specs, and DEFAULTS is then read from the entries'
 * defaults; current starts as DEFAULTS. Load and reload events both run refresh. It reads the
 * spec's values into a new record and falls back to DEFAULTS if the record's rules throw. It logs
 * any rejection the ValidatedConfigSpec recorded, then publishes the result through the volatile
 * current field. Unloading the server config restores DEFAULTS. Client entries are not
 * snapshotted: DeepSnowFogClient reads them live.
 */
package com.pellavex.deepsnowstack;

import static com.pellavex.deepsnowstack.ConfigValidation.decimal;
import static com.pellavex.deepsnowstack.ConfigValidation.integer;
import static com.pellavex.deepsnowstack.ConfigValidation.require;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.ModConfigSpec.DoubleValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeepSnowConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeepSnowConfig.class);
    /**
     * Assigned in the static block below, which must stay above DEFAULTS: static initialisers run
     * in text order, and DEFAULTS reads this field, which would still be null if the block came
     * later.
     */
    private static final Server VALUES;
    /**
     * The handlers compare an event's spec against this instance by identity to tell the server
     * config from the client one.
     */
    public static final ValidatedConfigSpec SERVER_SPEC;
    /**
     * Public so the fog code can read each entry with get() as it goes; no snapshot or cross-field
     * check stands between the file and those readers.
     */
    public static final Client CLIENT;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // All entries must be defined on the builder before build(). The Server constructor does
        // this, which is why VALUES is assigned before SERVER_SPEC.
        ModConfigSpec.Builder server = new ModConfigSpec.Builder();
        VALUES = new Server(server);
        // Validation builds the settings from the values the spec now holds.
        SERVER_SPEC = new ValidatedConfigSpec(server.build(), () -> VALUES.read(false));
        // A builder of its own keeps the client entries out of the server spec, so they end up in
        // a spec and file of their own.
        ModConfigSpec.Builder client = new ModConfigSpec.Builder();
        CLIENT = new Client(client);
        CLIENT_SPEC = client.build();
    }

    /** Used before the first accepted load, after unload, and when the first values are rejected. */
    static final ServerSettings DEFAULTS = VALUES.read(true);
    /** Read on every tick and snow event, so it is swapped whole on load instead of rebuilt per call. */
    private static volatile ServerSettings current = DEFAULTS;

    private DeepSnowConfig() {}

    /**
     * A caller that reads several settings from one returned record sees values that passed
     * validation together, even if a reload swaps current in the meantime.
     */
    public static ServerSettings server() {
        return current;
    }

    /**
     * The first load and later file reloads go through the same refresh, so a rejected first load
     * and a rejected reload take the same path.
     */
    public static void onLoad(ModConfigEvent.Loading event) {
        refresh(event);
    }

    public static void onReload(ModConfigEvent.Reloading event) {
        refresh(event);
    }

    /**
     * Unloading the server config drops the last accepted settings, so server() returns DEFAULTS
     * until the next load.
     */
    public static void onUnload(ModConfigEvent.Unloading event) {
        if (event.getConfig().getSpec() == SERVER_SPEC) current = DEFAULTS;
    }

    private static void refresh(ModConfigEvent event) {
        // The client config's events reach the same listeners; they return here without touching
        // current or the pending rejection.
        if (event.getConfig().getSpec() != SERVER_SPEC) return;
        // Taken whether or not the read below succeeds, so each rejection is logged by one
        // refresh. Afterwards consumeRejection returns null, as DeepSnowConfigTest checks.
        String rejection = SERVER_SPEC.consumeRejection();
        ServerSettings settings;
        try {
            // Builds a new record on each call. Its constructor throws IllegalArgumentException
            // when any range or cross-field rule fails.
            settings = VALUES.read(false);
        } catch (IllegalArgumentException invalid) {
            // Only when the very first values were rejected: nothing was accepted to fall back on.
            settings = DEFAULTS;
        }
        if (rejection != null) {
            // The == check tells the two cases apart. read(false) always builds a fresh record, so
            // only the catch branch yields the DEFAULTS instance itself, even when the accepted
            // values equal the defaults.
            LOGGER.warn("Deep Snow Stack server config values rejected: {}; {} stay in force", rejection,
                    settings == DEFAULTS ? "the default values" : "the last accepted values");
        }
        // A single volatile write publishes the whole record, so a thread calling server() gets
        // either the old settings or the new ones, never a mix.
        current = settings;
    }

    /**
     * Immutable snapshot of the server entries. The component order is the order in which
     * Server.read passes its arguments.
     */
    public record ServerSettings(
            boolean accumulationEnabled, boolean precipitationScalingEnabled, double heavyThreshold,
            boolean intensityWeightedSteps, int maxStepsNormal, double chanceSecondStep,
            double chanceThirdStep, boolean extremeDoublesSteps, double extremeThreshold,
            int maxStepsExtreme, boolean temperatureScalingEnabled, double tempMultMild,
            double tempMultNormal, double tempMultCold, double tempMultColder, double tempMultFrigid,
            double tempMultArctic, double tempMultExtreme, int growthColumnsPerTick,
            int growthReadsPerTick, int growthWritesPerTick, int columnScanLimit, int maxDepthBlocks,
            boolean verticalGrowthEnabled, boolean levelingEnabled, double levelingTransferChance,
            int levelingIntervalTicks, int levelingCandidatesPerInterval,
            int levelingTransfersPerInterval, int levelingRadiusChunks, int levelingQueueLimit,
            int levelingReadsPerTick, int levelingMinSourceLayers, int levelingMinDifference,
            int levelingCooldownLimit, int levelingCooldownTicks, boolean levelingAllowNewPlacement) {
        /** The same ranges as the spec, plus the rules between values that the code relies on. */
        public ServerSettings {
            // Below 1, since AccumulationLogic divides by 1 - heavyThreshold.
            decimal("heavyThreshold", heavyThreshold, 0.0D, 0.99D);
            // Each range check repeats the bounds of its entry's defineInRange in Server, so a
            // changed bound must be changed in both places. A failed check throws
            // IllegalArgumentException, which refresh catches.
            integer("maxStepsNormal", maxStepsNormal, 1, 8);
            decimal("chanceSecondStep", chanceSecondStep, 0.0D, 1.0D);
            decimal("chanceThirdStep", chanceThirdStep, 0.0D, 1.0D);
            decimal("extremeThreshold", extremeThreshold, 0.0D, 1.0D);
            // Neither entry's own range can catch this. With heavyThreshold at 0.6, an
            // extremeThreshold of 0.55 lies inside 0.0 to 1.0 yet fails here.
            require(extremeThreshold >= heavyThreshold, "extremeThreshold must not be below heavyThreshold");
            integer("maxStepsExtreme", maxStepsExtreme, 1, 16);
            // The defaults 4 and 8 pass. A maxStepsNormal of 8 needs a maxStepsExtreme of at least
            // 8, although the extreme entry on its own accepts values down to 1.
            require(maxStepsExtreme >= maxStepsNormal, "maxStepsExtreme must not be below maxStepsNormal");
            // The seven temperature multipliers share one range, 0 to 4, and 0 is allowed.
            decimal("tempMultMild", tempMultMild, 0.0D, 4.0D);
            decimal("tempMultNormal", tempMultNormal, 0.0D, 4.0D);
            decimal("tempMultCold", tempMultCold, 0.0D, 4.0D);
            decimal("tempMultColder", tempMultColder, 0.0D, 4.0D);
            decimal("tempMultFrigid", tempMultFrigid, 0.0D, 4.0D);
            decimal("tempMultArctic", tempMultArctic, 0.0D, 4.0D);
            decimal("tempMultExtreme", tempMultExtreme, 0.0D, 4.0D);
            // The per-tick growth budgets may be 0, unlike columnScanLimit and maxDepthBlocks,
            // which must be at least 1.
            integer("growthColumnsPerTick", growthColumnsPerTick, 0, 4096);
            integer("growthReadsPerTick", growthReadsPerTick, 0, 65536);
            integer("growthWritesPerTick", growthWritesPerTick, 0, 65536);
            integer("columnScanLimit", columnScanLimit, 1, 256);
            // At the default of 2, a column holds at most 2 * 8 = 16 layers, which GameTest's
            // accumulation check expects; 99 is rejected.
            integer("maxDepthBlocks", maxDepthBlocks, 1, 16);
            decimal("levelingTransferChance", levelingTransferChance, 0.0D, 1.0D);
            // At least 1, since SnowLevelerHandler divides by it.
            integer("levelingIntervalTicks", levelingIntervalTicks, 1, 72000);
            // The candidate, transfer and queue limits may all be 0.
            integer("levelingCandidatesPerInterval", levelingCandidatesPerInterval, 0, 72000);
            integer("levelingTransfersPerInterval", levelingTransfersPerInterval, 0, 72000);
            integer("levelingRadiusChunks", levelingRadiusChunks, 0, 8);
            integer("levelingQueueLimit", levelingQueueLimit, 0, 65536);
            // A settle's scans of its 5x5 area take at least 51 reads, and 32 more are kept for its
            // commit checks.
            integer("levelingReadsPerTick", levelingReadsPerTick, 128, 65536);
            integer("levelingMinSourceLayers", levelingMinSourceLayers, 1, 128);
            // At least 2, since SettlingLogic throws below that.
            integer("levelingMinDifference", levelingMinDifference, 2, 128);
            // At least 2, since a transfer puts both its source and its target on cooldown.
            integer("levelingCooldownLimit", levelingCooldownLimit, 2, 65536);
            // The cooldown may last 0 ticks, while the set of cooled columns must still allow at
            // least 2.
            integer("levelingCooldownTicks", levelingCooldownTicks, 0, 72000);
        }
    }

    /** The server spec's entries, in the order of ServerSettings. */
    private static final class Server {
        /**
         * The fields are grouped by value type, not by section. The order that matters is set by
         * the define calls in the constructor and the argument list in read.
         */
        private final BooleanValue accumulationEnabled, precipitationScalingEnabled, intensityWeightedSteps,
                extremeDoublesSteps, temperatureScalingEnabled, verticalGrowthEnabled, levelingEnabled,
                levelingAllowNewPlacement;
        private final DoubleValue heavyThreshold, chanceSecondStep, chanceThirdStep, extremeThreshold,
                tempMultMild, tempMultNormal, tempMultCold, tempMultColder, tempMultFrigid, tempMultArctic,
                tempMultExtreme, levelingTransferChance;
        private final IntValue maxStepsNormal, maxStepsExtreme, growthColumnsPerTick, growthReadsPerTick,
                growthWritesPerTick, columnScanLimit, maxDepthBlocks, levelingIntervalTicks,
                levelingCandidatesPerInterval, levelingTransfersPerInterval, levelingRadiusChunks,
                levelingQueueLimit, levelingReadsPerTick, levelingMinSourceLayers, levelingMinDifference,
                levelingCooldownLimit, levelingCooldownTicks;

        /**
         * The define order and the push/pop calls lay out the file: entries land under
         * accumulation, growth and leveling, giving keys such as growth.maxDepthBlocks.
         */
        private Server(ModConfigSpec.Builder b) {
            b.comment("Extra snow layers added on top of TFC's own snowfall").push("accumulation");
            accumulationEnabled = b.comment("Add extra layers where TFC places snow").define("accumulationEnabled", true);
            precipitationScalingEnabled = b.comment("Add more layers in heavy snowfall").define("precipitationScalingEnabled", true);
            heavyThreshold = b.comment("Snowfall intensity (0-1) from which snowfall counts as heavy").defineInRange("heavyThreshold", 0.5D, 0.0D, 0.99D);
            intensityWeightedSteps = b.comment("Scale heavy snowfall's steps with intensity above heavyThreshold").define("intensityWeightedSteps", true);
            maxStepsNormal = b.comment("Most layers per snow event in heavy snowfall").defineInRange("maxStepsNormal", 4, 1, 8);
            chanceSecondStep = b.comment("Chance of one more layer in heavy snowfall").defineInRange("chanceSecondStep", 0.25D, 0.0D, 1.0D);
            chanceThirdStep = b.comment("Chance of yet another layer in heavy snowfall").defineInRange("chanceThirdStep", 0.1D, 0.0D, 1.0D);
            extremeDoublesSteps = b.comment("Double the layers in extreme snowfall").define("extremeDoublesSteps", true);
            extremeThreshold = b.comment("Snowfall intensity from which snowfall is extreme; not below heavyThreshold").defineInRange("extremeThreshold", 0.9D, 0.0D, 1.0D);
            maxStepsExtreme = b.comment("Most layers per snow event in extreme snowfall; not below maxStepsNormal").defineInRange("maxStepsExtreme", 8, 1, 16);
            temperatureScalingEnabled = b.comment("Scale the layers by the temperature bands below").define("temperatureScalingEnabled", true);
            tempMultMild = b.comment("Layer multiplier from 0 down to -2 °C").defineInRange("tempMultMild", 0.25D, 0.0D, 4.0D);
            tempMultNormal = b.comment("Layer multiplier from -2 down to -5 °C").defineInRange("tempMultNormal", 0.5D, 0.0D, 4.0D);
            tempMultCold = b.comment("Layer multiplier from -5 down to -8 °C").defineInRange("tempMultCold", 0.75D, 0.0D, 4.0D);
            tempMultColder = b.comment("Layer multiplier from -8 down to -10 °C").defineInRange("tempMultColder", 1.0D, 0.0D, 4.0D);
            tempMultFrigid = b.comment("Layer multiplier from -10 down to -15 °C").defineInRange("tempMultFrigid", 1.25D, 0.0D, 4.0D);
            tempMultArctic = b.comment("Layer multiplier from -15 down to -20 °C").defineInRange("tempMultArctic", 1.5D, 0.0D, 4.0D);
            tempMultExtreme = b.comment("Layer multiplier at -20 °C and colder").defineInRange("tempMultExtreme", 2.0D, 0.0D, 4.0D);
            // pop() returns the builder, so this comment attaches to the growth section that the
            // same chain pushes next.
            b.pop().comment("How far and how fast snow columns grow").push("growth");
            growthColumnsPerTick = b.comment("Most columns given extra layers per server tick").defineInRange("growthColumnsPerTick", 16, 0, 4096);
            growthReadsPerTick = b.comment("Most block reads for extra layers per server tick").defineInRange("growthReadsPerTick", 1024, 0, 65536);
            growthWritesPerTick = b.comment("Most block writes for extra layers, rollbacks included, per server tick").defineInRange("growthWritesPerTick", 128, 0, 65536);
            columnScanLimit = b.comment("Most snow blocks read down one column").defineInRange("columnScanLimit", 16, 1, 256);
            maxDepthBlocks = b.comment("Deepest snow column, in blocks, that accumulation and leveling build").defineInRange("maxDepthBlocks", 2, 1, 16);
            verticalGrowthEnabled = b.comment("Let a full snow block grow into the block above").define("verticalGrowthEnabled", true);
            b.pop().comment("Deep snow settling into lower neighbouring columns").push("leveling");
            levelingEnabled = b.comment("Let deep snow settle").define("levelingEnabled", true);
            levelingTransferChance = b.comment("Chance that a checked column gives one layer away; 0 turns leveling off").defineInRange("levelingTransferChance", 0.5D, 0.0D, 1.0D);
            levelingIntervalTicks = b.comment("Length in ticks of one leveling interval").defineInRange("levelingIntervalTicks", 20, 1, 72000);
            levelingCandidatesPerInterval = b.comment("Most columns checked per interval, one per tick").defineInRange("levelingCandidatesPerInterval", 20, 0, 72000);
            levelingTransfersPerInterval = b.comment("Most layers moved per interval").defineInRange("levelingTransfersPerInterval", 4, 0, 72000);
            levelingRadiusChunks = b.comment("Chunks around a player in which columns are sampled").defineInRange("levelingRadiusChunks", 2, 0, 8);
            levelingQueueLimit = b.comment("Most columns waiting to be checked").defineInRange("levelingQueueLimit", 256, 0, 65536);
            levelingReadsPerTick = b.comment("Most block reads per settle; 32 of them are kept for the commit checks").defineInRange("levelingReadsPerTick", 512, 128, 65536);
            levelingMinSourceLayers = b.comment("Fewest layers a column needs to give one away").defineInRange("levelingMinSourceLayers", 3, 1, 128);
            levelingMinDifference = b.comment("Fewest layers a neighbour must be lower by to take one").defineInRange("levelingMinDifference", 2, 2, 128);
            levelingCooldownLimit = b.comment("Most columns kept on cooldown at once").defineInRange("levelingCooldownLimit", 1024, 2, 65536);
            levelingCooldownTicks = b.comment("Ticks a column rests after a transfer").defineInRange("levelingCooldownTicks", 40, 0, 72000);
            levelingAllowNewPlacement = b.comment("Let snow settle onto bare ground next to a column").define("levelingAllowNewPlacement", true);
            // Closes the leveling section, so every push above is matched before server.build()
            // runs in the static block.
            b.pop();
        }

        /** Throws IllegalArgumentException when the values break a rule of ServerSettings. */
        private ServerSettings read(boolean defaults) {
            // Arguments are matched to the record's components by position. Several neighbours
            // share a type, so swapping two of them would compile and quietly move a value to the
            // wrong setting.
            return new ServerSettings(
                    v(accumulationEnabled, defaults), v(precipitationScalingEnabled, defaults),
                    v(heavyThreshold, defaults), v(intensityWeightedSteps, defaults),
                    v(maxStepsNormal, defaults), v(chanceSecondStep, defaults), v(chanceThirdStep, defaults),
                    v(extremeDoublesSteps, defaults), v(extremeThreshold, defaults), v(maxStepsExtreme, defaults),
                    v(temperatureScalingEnabled, defaults), v(tempMultMild, defaults), v(tempMultNormal, defaults),
                    v(tempMultCold, defaults), v(tempMultColder, defaults), v(tempMultFrigid, defaults),
                    v(tempMultArctic, defaults), v(tempMultExtreme, defaults), v(growthColumnsPerTick, defaults),
                    v(growthReadsPerTick, defaults), v(growthWritesPerTick, defaults), v(columnScanLimit, defaults),
                    v(maxDepthBlocks, defaults), v(verticalGrowthEnabled, defaults), v(levelingEnabled, defaults),
                    v(levelingTransferChance, defaults), v(levelingIntervalTicks, defaults),
                    v(levelingCandidatesPerInterval, defaults), v(levelingTransfersPerInterval, defaults),
                    v(levelingRadiusChunks, defaults), v(levelingQueueLimit, defaults),
                    v(levelingReadsPerTick, defaults), v(levelingMinSourceLayers, defaults),
                    v(levelingMinDifference, defaults), v(levelingCooldownLimit, defaults),
                    v(levelingCooldownTicks, defaults), v(levelingAllowNewPlacement, defaults));
        }

        /**
         * BooleanValue, DoubleValue and IntValue are ConfigValues of Boolean, Double and Integer,
         * so one helper serves all three and the result unboxes into the record. getDefault takes
         * the value from the definition rather than from the loaded file.
         */
        private static <T> T v(ConfigValue<T> value, boolean defaults) {
            return defaults ? value.getDefault() : value.get();
        }
    }

    /** Snowfall fog on the client; DeepSnowFogClient reads these and hands them to SnowFogMath. */
    public static final class Client {
        /**
         * DeepSnowFogClient reads these with get() on every client tick or fog event, so an edited
         * value takes effect without any refresh step.
         */
        public final DoubleValue fogStartIntensity;
        public final DoubleValue fogMaxIntensity;
        public final DoubleValue fogCurve;
        public final IntValue fogTransitionTicks;
        public final DoubleValue fogTargetNear;
        public final DoubleValue fogTargetFar;

        /**
         * Pushed under fog, so the keys read fog.fogStartIntensity and so on.
         */
        private Client(ModConfigSpec.Builder b) {
            b.comment("Fog that closes in while snow falls where the player stands").push("fog");
            fogStartIntensity = b.comment("Snowfall intensity (0-1) at which fog starts").defineInRange("fogStartIntensity", 0.0D, 0.0D, 0.99D);
            fogMaxIntensity = b.comment("Snowfall intensity at which fog is strongest; above fogStartIntensity").defineInRange("fogMaxIntensity", 1.0D, 0.01D, 1.0D);
            fogCurve = b.comment("Shape of the fog's rise: 1 is linear, higher rises faster at first").defineInRange("fogCurve", 2.0D, 0.1D, 10.0D);
            // At least 1 tick. The value goes to SnowFogMath.advance on every client tick.
            fogTransitionTicks = b.comment("Ticks for the fog to ease fully in or out").defineInRange("fogTransitionTicks", 20, 1, 1200);
            fogTargetNear = b.comment("Fog start distance in blocks at full strength; fog only ever closes in").defineInRange("fogTargetNear", 8.0D, 0.0D, 1024.0D);
            fogTargetFar = b.comment("Fog end distance in blocks at full strength").defineInRange("fogTargetFar", 48.0D, 1.0D, 1024.0D);
            b.pop();
        }
    }
}

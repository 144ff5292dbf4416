/*
 * Runs a per-server snow leveling pass on each server tick. It moves one snow layer at a time from
 * a deep column onto a lower nearby spot on the same base level. Each tick takes at most one
 * candidate position, either from a queue of recently touched spots or from a random surface
 * sample near a player, who is picked in rotation. It scans the column there and its 5x5
 * neighbourhood within a block-read budget. If SettlingLogic picks a target, the two block changes
 * go through TransferTransaction. The shared State holds the queue, the cooldowns, a tick clock
 * and per-interval counters, and a runtime failure or a failed rollback suspends leveling for that
 * server.
 */
package com.pellavex.deepsnowstack;

import com.pellavex.deepsnowstack.leveling.SettlingLogic;
import com.pellavex.deepsnowstack.leveling.TransferTransaction;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.WeakHashMap;

import net.dries007.tfc.common.blocks.TFCBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public final class SnowLevelerHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed weakly by server. Entries are also dropped on server stop, or on any tick that finds
     * leveling disabled.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private SnowLevelerHandler() {}

    public static void onServerTickPost(final ServerTickEvent.Post event) {
        var server = event.getServer();
        final DeepSnowConfig.ServerSettings settings = DeepSnowConfig.server();
        // Disabling drops the whole State, so re-enabling starts again with a fresh clock, queue
        // and cooldowns and clears suspension.
        if (!settings.levelingEnabled() || settings.levelingTransferChance() == 0) {
            STATES.remove(server);
            return;
        }

        final State state = STATES.computeIfAbsent(server, State::new);
        // The clock advances even while suspended or with no players online, so cooldown expiry
        // times stay measured in real server ticks.
        state.clock++;
        if (state.suspended || server.getPlayerList().getPlayers().isEmpty()) return;

        try {
            trim(state, settings);
            // Integer division buckets ticks into intervals. With an interval of 20, clocks 40 to
            // 59 give period 2, and reaching 60 resets both counters.
            long period = state.clock / settings.levelingIntervalTicks();
            if (period != state.period) {
                state.period = period;
                state.candidates = 0;
                state.transfers = 0;
            }
            if (state.candidates >= settings.levelingCandidatesPerInterval()
                    || state.transfers >= settings.levelingTransfersPerInterval()) {
                return;
            }
            // Counted before anything is checked, so a candidate that is skipped or fails later
            // still uses up this interval's candidate budget.
            state.candidates++;

            // Since candidates is at least 1 here, values 4, 8, 12 and so on skip the queue and
            // sample at random. This keeps new spots being found even when the queue never
            // empties. An empty queue or a cooling head also falls back to sampling.
            Candidate candidate = (state.candidates & 3) == 0
                    ? null
                    : poll(state);
            if (candidate == null) {
                candidate = sample(server, state, settings.levelingRadiusChunks());
            }
            if (candidate == null || state.cooldowns.getOrDefault(candidate, 0L) > state.clock) return;

            ServerLevel level = server.getLevel(candidate.dimension());
            if (level == null || level.players().isEmpty()) return;
            BlockPos start = BlockPos.of(candidate.position());
            if (!loadedArea(level, start)) return;
            settle(level, start, state, settings);
        } catch (RuntimeException exception) {
            state.suspended = true;
            state.queue.clear();
            state.queued.clear();
            LOGGER.error(
                    "Snow leveling suspended for this server after an unexpected failure",
                    exception);
        }
    }

    /**
     * Ignored while a transfer is writing blocks, so the handler's own changes do not queue
     * themselves. settle queues source and target explicitly after a commit.
     */
    public static void enqueue(final ServerLevel level, final BlockPos pos) {
        DeepSnowConfig.ServerSettings settings = DeepSnowConfig.server();
        if (!settings.levelingEnabled() || settings.levelingTransferChance() == 0) {
            return;
        }
        State state = STATES.computeIfAbsent(level.getServer(), State::new);
        if (!state.suspended && !state.mutating) {
            add(state, key(level, pos), settings.levelingQueueLimit());
        }
    }

    public static void onLevelUnload(final LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        State state = STATES.get(level.getServer());
        if (state == null) return;
        // All three collections are filtered together so queue and queued stay in step.
        state.queue.removeIf(candidate -> candidate.dimension().equals(level.dimension()));
        state.queued.removeIf(candidate -> candidate.dimension().equals(level.dimension()));
        state.cooldowns.keySet().removeIf(candidate -> candidate.dimension().equals(level.dimension()));
    }

    public static void onServerStopped(final ServerStoppedEvent event) {
        STATES.remove(event.getServer());
    }

    /**
     * Does at most one single-layer transfer, and returns early without changing anything on any
     * failed check. Reads during the scan phase all go through one ReadBudget, and if it runs out
     * part-way the attempt is dropped.
     */
    private static void settle(
            final ServerLevel level,
            final BlockPos start,
            final State state,
            final DeepSnowConfig.ServerSettings settings
    ) {
        ReadBudget reader = new ReadBudget(level, settings.levelingReadsPerTick());
        SnowColumn source = SnowColumn.scan(level, start, settings.columnScanLimit(), reader);
        if (source == null
                || !source.editable()
                || source.totalLayers() < settings.levelingMinSourceLayers()
                || !SnowColumn.hasLoadedHorizontalNeighbors(level, source.top())) return;

        // Cooldowns are keyed by the column bottom, so every entry point into the same column
        // shares one cooldown.
        Candidate sourceKey = key(level, source.bottom());
        if (state.cooldowns.getOrDefault(sourceKey, 0L) > state.clock) return;
        if (!PrecipTfcCompat.canSettle(level, source.top())) return;
        // A failed chance roll puts the source back in the queue for a later try. With chance
        // 0.25, three rolls in four end here.
        if (state.random.nextDouble() >= settings.levelingTransferChance()) {
            add(state, sourceKey, settings.levelingQueueLimit());
            return;
        }

        BlockState ground = reader.read(source.bottom().below());
        BlockState blockAboveSource = reader.read(source.top().above());
        if (ground == null
                || blockAboveSource == null
                || !blockAboveSource.isAir()
                || !ground.isFaceSturdy(level, source.bottom().below(), Direction.UP)) return;

        int sourceTopLayers = source.topState().getValue(SnowLayerBlock.LAYERS);
        // A single-layer TFC snow pile is never drained to air.
        if (sourceTopLayers == 1 && source.topState().is(TFCBlocks.SNOW_PILE.get())) return;

        // Grids are indexed row by row. Index % WIDTH and index / WIDTH, each minus 2, give the x
        // and z offsets, so index 0 is at (-2, -2) from the source bottom.
        Cell[] cells = new Cell[25];
        int[] heights = new int[25];
        boolean[] passable = new boolean[25];
        heights[SettlingLogic.CENTER] = source.totalLayers();
        passable[SettlingLogic.CENTER] = true;
        for (int index = 0; index < cells.length; index++) {
            if (index == SettlingLogic.CENTER) continue;
            // Each neighbour is probed one block above the source base. inspectCell rejects
            // columns with a different base, so only cells on the same ground level take part.
            BlockPos bottom = new BlockPos(
                    source.bottom().getX() + (index % SettlingLogic.WIDTH) - 2,
                    source.baseY() + 1,
                    source.bottom().getZ() + (index / SettlingLogic.WIDTH) - 2);
            Cell cell = inspectCell(level, bottom, source.baseY(), reader, settings);
            // An exhausted budget aborts the whole attempt, so no target is ever chosen from a
            // partly scanned grid.
            if (reader.exhausted) return;
            cells[index] = cell;
            // Impassable cells get height -1 and passable false. The source cell itself always
            // counts as passable, with its full layer count.
            heights[index] = cell == null ? -1 : cell.layers();
            passable[index] = cell != null;
        }

        int targetIndex = SettlingLogic.selectTarget(
                heights, passable, settings.levelingMinDifference());
        if (targetIndex < 0) return;
        Cell target = cells[targetIndex];
        if (!SnowColumn.hasLoadedHorizontalNeighbors(level, target.editPosition())) return;
        Candidate targetKey = key(level, target.bottom());
        if (state.cooldowns.getOrDefault(targetKey, 0L) > state.clock
                || !PrecipTfcCompat.canSettle(level, target.editPosition())
                || reader.remaining < 32) return;

        // Counts how many of the two keys would be new. With a limit of 100 and 99 entries, two
        // new keys make 101, and the transfer is skipped.
        int newCooldowns = (state.cooldowns.containsKey(sourceKey) ? 0 : 1)
                + (state.cooldowns.containsKey(targetKey) ? 0 : 1);
        if (state.cooldowns.size() + newCooldowns > settings.levelingCooldownLimit()) return;
        reader.remaining -= 32;

        // Live states are re-read without the cache and must still match what the scan saw.
        // Otherwise the attempt stops before writing.
        WorldStore store = new WorldStore(level);
        BlockSnapshot sourceBefore = store.read(source.top());
        BlockSnapshot targetBefore = store.read(target.editPosition());
        if (sourceBefore == null
                || targetBefore == null
                || !sourceBefore.state().equals(source.topState())
                || !targetBefore.state().equals(target.editState())) return;

        // The source loses one layer and becomes air at one. An air target becomes one layer of
        // vanilla snow, and a layered target gains one. inspectCell only returns air or a top
        // below 8 layers, so the result never passes 8.
        BlockState sourceAfter = sourceTopLayers == 1
                ? Blocks.AIR.defaultBlockState()
                : source.topState().setValue(SnowLayerBlock.LAYERS, sourceTopLayers - 1);
        BlockState targetAfter = target.editState().isAir()
                ? Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1)
                : target.editState().setValue(
                        SnowLayerBlock.LAYERS,
                        target.editState().getValue(SnowLayerBlock.LAYERS) + 1);
        if (!targetAfter.canSurvive(level, target.editPosition())
                || !SnowColumn.hasLoadedHorizontalNeighbors(level, source.top())
                || !SnowColumn.hasLoadedHorizontalNeighbors(level, target.editPosition())) return;
        // Block entity data must be saved before any write, so that restore can reload it if the
        // commit rolls back.
        store.capture(source.top(), sourceBefore);
        store.capture(target.editPosition(), targetBefore);

        TransferTransaction.Result result;
        // The finally block clears mutating even if commit or a notification throws.
        state.mutating = true;
        try {
            result = TransferTransaction.commit(
                    store,
                    source.top(),
                    sourceBefore,
                    new BlockSnapshot(sourceAfter, sourceBefore.entity()),
                    target.editPosition(),
                    targetBefore,
                    new BlockSnapshot(targetAfter, targetBefore.entity()));
            // The writes use UPDATE_KNOWN_SHAPE, so client and neighbour updates are only sent
            // here, once both sides have committed.
            if (result == TransferTransaction.Result.COMMITTED) {
                notifyCommitted(level, source.top(), sourceBefore.state(), sourceAfter);
                notifyCommitted(level, target.editPosition(), targetBefore.state(), targetAfter);
            }
        } finally {
            state.mutating = false;
        }
        // A failed rollback can leave the world half changed, so leveling stops for the whole
        // server instead of trying again.
        if (result == TransferTransaction.Result.ROLLBACK_FAILED) {
            state.suspended = true;
            LOGGER.error(
                    "Snow leveling suspended: failed rollback at {} and {} in {}",
                    source.top(),
                    target.editPosition(),
                    level.dimension().location());
            return;
        }
        if (result != TransferTransaction.Result.COMMITTED) return;
        state.transfers++;
        // Both ends cool down and are queued again. poll rotates cooling entries to the back until
        // they expire.
        cooldown(
                state,
                sourceKey,
                settings.levelingCooldownTicks(),
                settings.levelingCooldownLimit());
        cooldown(
                state,
                targetKey,
                settings.levelingCooldownTicks(),
                settings.levelingCooldownLimit());
        add(state, sourceKey, settings.levelingQueueLimit());
        add(state, targetKey, settings.levelingQueueLimit());
    }

    /**
     * Returns where a single layer would land in a neighbouring cell, or null if the cell cannot
     * take one. Ground must be sturdy and not snow. Air gives a new placement with 0 layers when
     * that is allowed. Layer snow must form a column on the same base, below maxDepthBlocks * 8
     * layers, so 3 blocks caps it at 24 layers. A partial top is raised in place, and a full top
     * grows into the air above it only when vertical growth is enabled.
     */
    private static Cell inspectCell(
            final ServerLevel level,
            final BlockPos bottom,
            final int baseY,
            final ReadBudget reader,
            final DeepSnowConfig.ServerSettings settings
    ) {
        BlockPos groundPos = bottom.below();
        BlockState ground = reader.read(groundPos);
        BlockState first = reader.read(bottom);
        if (ground == null
                || first == null
                || SnowColumn.isSnowSegment(ground)
                || !ground.isFaceSturdy(level, groundPos, Direction.UP)) return null;
        if (first.isAir()) {
            return settings.levelingAllowNewPlacement()
                    ? new Cell(bottom, bottom, first, 0)
                    : null;
        }
        if (!SnowColumn.isLayerSnow(first)) return null;
        SnowColumn column = SnowColumn.scan(
                level,
                bottom,
                settings.columnScanLimit(),
                reader);
        if (column == null
                || !column.editable()
                || column.baseY() != baseY
                || column.totalLayers() >= settings.maxDepthBlocks() * 8) return null;
        if (column.topState().getValue(SnowLayerBlock.LAYERS) < 8) {
            return new Cell(
                    column.bottom(),
                    column.top(),
                    column.topState(),
                    column.totalLayers());
        }
        if (!settings.verticalGrowthEnabled()) return null;
        BlockPos above = column.top().above();
        BlockState air = reader.read(above);
        return air != null && air.isAir()
                ? new Cell(column.bottom(), above, air, column.totalLayers())
                : null;
    }

    /**
     * Players are taken in turn through playerCursor. floorMod keeps the index in range when the
     * list size changes or the cursor wraps negative.
     */
    private static Candidate sample(
            final MinecraftServer server,
            final State state,
            final int radius
    ) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) return null;
        ServerPlayer player = players.get(Math.floorMod(state.playerCursor++, players.size()));
        ServerLevel level = player.serverLevel();
        BlockPos playerPos = player.blockPosition();
        // nextInt(2r + 1) - r is uniform over -r to r, so radius 2 gives chunk offsets from -2 to
        // 2.
        int chunkX = (playerPos.getX() >> 4) + state.random.nextInt(radius * 2 + 1) - radius;
        int chunkZ = (playerPos.getZ() >> 4) + state.random.nextInt(radius * 2 + 1) - radius;
        // getChunkNow does not load chunks. Unloaded chunks simply give no candidate this tick.
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk == null) return null;
        int localX = state.random.nextInt(16);
        int localZ = state.random.nextInt(16);
        return key(
                level,
                new BlockPos(
                        (chunkX << 4) + localX,
                        chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ),
                        (chunkZ << 4) + localZ));
    }

    /**
     * True only when the position is entity-ticking, has players nearby in the distance manager,
     * and every chunk within three blocks of it is already loaded.
     */
    private static boolean loadedArea(final ServerLevel level, final BlockPos center) {
        if (!level.isPositionEntityTicking(center)
                || !level.getChunkSource().chunkMap.getDistanceManager()
                        .hasPlayersNearby(ChunkPos.asLong(center))) {
            return false;
        }
        // Subtraction binds tighter than >>, so this is (x - 3) >> 4. For x = 14 that covers
        // chunks 0 and 1, and the arithmetic shift floors negatives, so x = -1 gives chunk -1.
        for (int chunkX = center.getX() - 3 >> 4; chunkX <= (center.getX() + 3 >> 4); chunkX++) {
            for (int chunkZ = center.getZ() - 3 >> 4; chunkZ <= (center.getZ() + 3 >> 4); chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    /**
     * Takes the queue head. If it is still cooling, it goes to the back and null is returned, so
     * the tick falls back to sampling.
     */
    private static Candidate poll(final State state) {
        Candidate candidate = state.queue.pollFirst();
        if (candidate == null) return null;
        state.queued.remove(candidate);
        if (state.cooldowns.getOrDefault(candidate, 0L) > state.clock) {
            state.queue.addLast(candidate);
            state.queued.add(candidate);
            return null;
        }
        return candidate;
    }

    private static void add(
            final State state,
            final Candidate candidate,
            final int limit
    ) {
        // Size is checked first, so a full queue never adds to queued. queued.add returning false
        // rejects duplicates, so each candidate is queued at most once.
        if (state.queue.size() < limit && state.queued.add(candidate)) {
            state.queue.addLast(candidate);
        }
    }

    private static void cooldown(
            final State state,
            final Candidate candidate,
            final int duration,
            final int limit
    ) {
        // Removing before putting moves the key to the end of the LinkedHashMap's insertion order.
        // The entries trim checks first are then the least recently set.
        state.cooldowns.remove(candidate);
        state.cooldowns.put(candidate, state.clock + duration);
    }

    private static void trim(
            final State state,
            final DeepSnowConfig.ServerSettings settings
    ) {
        // Lowering the queue limit at runtime is handled here by dropping the oldest entries,
        // keeping queued in step.
        while (state.queue.size() > settings.levelingQueueLimit()) {
            state.queued.remove(state.queue.removeFirst());
        }
        // Check at most eight of the oldest cooldowns per tick and drop the expired ones.
        var oldest = state.cooldowns.entrySet().iterator();
        for (int checks = 0; checks < 8 && oldest.hasNext(); checks++) {
            if (oldest.next().getValue() <= state.clock) oldest.remove();
        }
    }

    /**
     * Positions are packed with BlockPos.asLong, so equal dimension and coordinates always give
     * equal keys.
     */
    private static Candidate key(final ServerLevel level, final BlockPos pos) {
        return new Candidate(level.dimension(), pos.asLong());
    }

    /**
     * Sends the client update and the neighbour and shape updates that the UPDATE_KNOWN_SHAPE
     * writes left out. Shapes are refreshed for both the old and the new state.
     */
    private static void notifyCommitted(
            final ServerLevel level,
            final BlockPos pos,
            final BlockState before,
            final BlockState after
    ) {
        level.sendBlockUpdated(pos, before, after, Block.UPDATE_ALL);
        level.updateNeighborsAt(pos, after.getBlock());
        before.updateIndirectNeighbourShapes(level, pos, Block.UPDATE_ALL);
        after.updateNeighbourShapes(level, pos, Block.UPDATE_ALL);
        after.updateIndirectNeighbourShapes(level, pos, Block.UPDATE_ALL);
    }

    private record Candidate(ResourceKey<Level> dimension, long position) {}

    /**
     * bottom is the column bottom used as the cooldown key. editPosition and editState are the
     * block to change and its expected state, and layers is the column total, 0 for bare air.
     */
    private record Cell(BlockPos bottom, BlockPos editPosition, BlockState editState, int layers) {}

    private static final class State {
        private final ArrayDeque<Candidate> queue = new ArrayDeque<>();
        private final Set<Candidate> queued = new HashSet<>();
        /**
         * Maps each key to the clock value when its cooldown ends. Iteration order is insertion
         * order, as kept by cooldown.
         */
        private final LinkedHashMap<Candidate, Long> cooldowns = new LinkedHashMap<>();
        private final SplittableRandom random;
        private long clock;
        /**
         * Starting at -1 makes the first tick always reset the per-interval counters.
         */
        private long period = -1;
        private int candidates;
        private int transfers;
        private int playerCursor;
        private boolean mutating;
        private boolean suspended;

        private State(final MinecraftServer server) {
            // Seeded from the overworld seed when one exists, otherwise from 0, so the sample
            // sequence depends on the world.
            long worldSeed = server.overworld() == null ? 0L : server.overworld().getSeed();
            this.random = new SplittableRandom(worldSeed ^ 0xdee5_1401L);
        }
    }

    /**
     * Only cache hits are free. Each uncached read, including ones that come back null and are
     * therefore not cached, costs one unit. Once the budget is spent, exhausted is set and null is
     * returned.
     */
    private static final class ReadBudget implements SnowColumn.Reader {
        private final ServerLevel level;
        private final Map<Long, BlockState> cache = new HashMap<>();
        private int remaining;
        private boolean exhausted;

        private ReadBudget(final ServerLevel level, final int limit) {
            this.level = level;
            this.remaining = limit;
        }

        @Override
        public BlockState read(final BlockPos pos) {
            BlockState cached = cache.get(pos.asLong());
            if (cached != null) return cached;
            if (remaining <= 0) {
                exhausted = true;
                return null;
            }
            remaining--;
            BlockState read = SnowColumn.readLoaded(level, pos);
            if (read != null) cache.put(pos.asLong(), read);
            return read;
        }
    }

    private record BlockSnapshot(BlockState state, BlockEntity entity) {}

    /**
     * Lets TransferTransaction read, write and restore live blocks. Writes are gated on the
     * position being loaded and use UPDATE_KNOWN_SHAPE. Restore puts back the captured block
     * entity object with its saved data.
     */
    private static final class WorldStore implements TransferTransaction.Store<BlockPos, BlockSnapshot> {
        private final ServerLevel level;
        private final Map<BlockPos, CompoundTag> originalEntityData = new HashMap<>(2);

        private WorldStore(final ServerLevel level) {
            this.level = level;
        }

        private void capture(
                final BlockPos position,
                final BlockSnapshot snapshot
        ) {
            if (snapshot.entity() == null) return;
            // At most two entries, for the source and the target. Capturing the same position
            // twice replaces its data.
            if (originalEntityData.size() >= 2
                    && !originalEntityData.containsKey(position)) {
                throw new IllegalStateException(
                        "A snow transfer may snapshot at most two block entities");
            }
            // The key is stored immutable so a mutable position passed in cannot change a map key
            // later.
            originalEntityData.put(
                    position.immutable(),
                    snapshot.entity().saveWithoutMetadata(level.registryAccess()).copy());
        }

        @Override
        public BlockSnapshot read(final BlockPos key) {
            BlockState state = SnowColumn.readLoaded(level, key);
            return state == null
                    ? null
                    : new BlockSnapshot(state, level.getBlockEntity(key));
        }

        @Override
        public boolean write(final BlockPos key, final BlockSnapshot value) {
            // setBlock returns false when nothing changed, so writing an identical state counts as
            // a failed write.
            return SnowColumn.readLoaded(level, key) != null
                    && level.setBlock(key, value.state(), Block.UPDATE_KNOWN_SHAPE);
        }

        @Override
        public boolean restore(final BlockPos key, final BlockSnapshot value) {
            // Restore succeeds only if the state matches and the block entity at the key is
            // exactly the captured object, or none at all when none was captured.
            if (SnowColumn.readLoaded(level, key) == null) return false;
            boolean result = level.getBlockState(key).equals(value.state())
                    || level.setBlock(key, value.state(), Block.UPDATE_KNOWN_SHAPE);
            if (!result || !value.state().equals(SnowColumn.readLoaded(level, key))) {
                return false;
            }
            if (value.entity() != null) {
                CompoundTag originalData = originalEntityData.get(key);
                if (originalData == null) return false;
                // Reuse the exact entity object captured before the transfer.
                BlockEntity original = value.entity();
                // The block entity may have been marked removed when the block was replaced.
                // Clearing that lets the same object be reattached and reloaded.
                original.clearRemoved();
                original.setBlockState(value.state());
                original.loadWithComponents(originalData.copy(), level.registryAccess());
                if (level.getBlockEntity(key) != original) {
                    level.setBlockEntity(original);
                }
                original.setChanged();
                if (level.getBlockEntity(key) != original
                        || !originalData.equals(
                                original.saveWithoutMetadata(level.registryAccess()))) {
                    return false;
                }
            } else if (level.getBlockEntity(key) != null) {
                level.removeBlockEntity(key);
            }
            return level.getBlockEntity(key) == value.entity()
                    && value.state().equals(SnowColumn.readLoaded(level, key));
        }
    }
}

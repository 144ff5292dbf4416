/*
 * Adds extra snow layers after a native snow placement: runNative installs a thread-local Context,
 * the record hooks note which layer the native code placed or found while it runs, and augment
 * then sizes the growth with AccumulationLogic, plans changes over the SnowColumn and commits
 * them. Reads through Context.read and all setBlock writes are charged to one shared GrowthBudget.
 * Each write is checked, and a mismatch undoes applied changes newest first; neighbour and client
 * updates go out only once every change holds. A runtime failure suspends extra accumulation for
 * that server until it stops.
 */
package com.pellavex.deepsnowstack;

import java.util.ArrayList;
import java.util.List;

import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Adds extra snow layers on top of native TFC snow placement. */
public final class SnowAccumulation {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnowAccumulation.class);
    /**
     * Holds the innermost placement's Context on this thread; nested runNative calls stack and
     * each restores its predecessor on exit.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();
    private static final GrowthBudget BUDGET = new GrowthBudget();
    private static final int MAX_NESTING = 8;
    /** Server on which extra accumulation is suspended after a failure. */
    private static Object suspendedServer;

    private SnowAccumulation() {}

    public static void runNative(ServerLevel level, BlockPos origin, Runnable original) {
        Context previous = ACTIVE.get();
        DeepSnowConfig.ServerSettings settings = DeepSnowConfig.server();
        BUDGET.update(level.getServer(), level.getServer().getTickCount(), settings);
        // The column is claimed last, so budget is spent only when accumulation is enabled, the
        // server is not suspended and nesting allows; a call under a depth-8 context gets no
        // context.
        Context current = settings.accumulationEnabled() && suspendedServer != level.getServer()
                && (previous == null || previous.depth < MAX_NESTING)
                && BUDGET.claimColumn()
                ? new Context(level, origin, settings, previous == null ? 1 : previous.depth + 1) : null;
        // Clearing instead of keeping the previous context stops hooks fired by this native run
        // from recording into an outer placement.
        if (current == null) ACTIVE.remove();
        else ACTIVE.set(current);
        try {
            original.run();
            // Rechecked because the native run, or a placement nested inside it, may have
            // suspended this server.
            if (current != null && suspendedServer != level.getServer()) {
                try {
                    current.augment();
                } catch (RuntimeException failure) {
                    suspend(level, failure);
                }
            }
        } finally {
            if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
        }
    }

    /** Remembers the first existing snow layer requested during the active placement. */
    public static void recordRequested(ServerLevel level, BlockPos pos) {
        Context context = ACTIVE.get();
        // Only the first layer is kept, and only for the active context's level; a read that is
        // over budget or hits an unloaded chunk returns null and records nothing.
        if (context == null || context.level != level || context.existing != null) return;
        BlockState state = context.read(pos);
        if (SnowColumn.isLayerSnow(state)) context.existing = pos.immutable();
    }

    public static void recordPlacement(ServerLevel level, BlockPos pos, BlockState before,
            boolean success) {
        Context context = ACTIVE.get();
        if (context == null || context.level != level) return;
        BlockState after = context.read(pos);
        // Placements that did not leave layer snow are ignored.
        if (!SnowColumn.isLayerSnow(after)) return;
        if (success && context.placed == null) {
            context.placed = pos.immutable();
            // Native layers are the placement's own gain: 3 layers growing to 5 gives 2, air
            // becoming 1 layer gives 1, and a shrinking count gives 0.
            context.nativeLayers = SnowColumn.isLayerSnow(before)
                    ? Math.max(0, after.getValue(SnowLayerBlock.LAYERS)
                            - before.getValue(SnowLayerBlock.LAYERS))
                    : after.getValue(SnowLayerBlock.LAYERS);
        } else if (context.existing == null && SnowColumn.isLayerSnow(before)) {
            context.existing = pos.immutable();
        }
    }

    /** Clears the thread context, budget and suspension when the server stops. */
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE.remove();
        BUDGET.clear();
        suspendedServer = null;
    }

    private static void suspend(ServerLevel level, RuntimeException failure) {
        if (suspendedServer != level.getServer()) {
            suspendedServer = level.getServer();
            LOGGER.error("Extra snow accumulation is suspended until server restart after a failed world operation. Native TFC weather remains active.", failure);
        }
    }

    /** Mutable per-placement state; only one placement may exist in each thread-local context. */
    private static final class Context {
        private final ServerLevel level;
        private final BlockPos origin;
        private final DeepSnowConfig.ServerSettings settings;
        private final int depth;
        /**
         * existing is the fallback position, placed the first successful native layer, and
         * nativeLayers the layers that placement added.
         */
        private BlockPos existing;
        private BlockPos placed;
        private int nativeLayers;

        private Context(ServerLevel level, BlockPos origin, DeepSnowConfig.ServerSettings settings, int depth) {
            this.level = level;
            this.origin = origin.immutable();
            this.settings = settings;
            this.depth = depth;
        }

        private BlockState read(BlockPos pos) {
            return BUDGET.read() ? SnowColumn.readLoaded(level, pos) : null;
        }

        private void augment() {
            // A successful native placement takes priority over snow that was only found.
            BlockPos candidate = placed != null ? placed : existing;
            if (candidate == null || BUDGET.remainingWrites() < 2) return;
            if (!SnowColumn.hasLoadedHorizontalNeighbors(level, candidate)) return;
            SnowColumn column = SnowColumn.scan(
                    level, candidate, settings.columnScanLimit(), this::read);
            if (column == null || !column.editable()) return;
            float temperature = PrecipTfcCompat.temperatureHere(level, candidate);
            // Only temperatures below -2 grow extra snow, so the mild multiplier band is not
            // reached from here.
            if (!Float.isFinite(temperature) || temperature >= -2.0F) return;
            long calendarTicks = Calendars.get(level).getCalendarTicks();
            // Mixes world seed, origin, calendar time, dimension and the tick's claimed-column
            // count, so repeat calls at the same place and time decide alike.
            long seed = level.getSeed() ^ origin.asLong() ^ Long.rotateLeft(calendarTicks, 17)
                    ^ ((long) level.dimension().location().hashCode() << 32)
                    ^ BUDGET.columns();
            int desired = AccumulationLogic.steps(
                    PrecipTfcCompat.realIntensityOrUnknown(level, candidate), temperature,
                    settings, new AccumulationLogic.RandomStream(seed));
            // Example: desired 5 after a native gain of 2 leaves 3, then the depth cap applies:
            // maxDepthBlocks 2 allows 16 layers, so a 14-layer column takes 2. With only existing
            // snow nothing is subtracted.
            int extra = Math.min(Math.max(0, desired - (placed == null ? 0 : nativeLayers)),
                    settings.maxDepthBlocks() * 8 - column.totalLayers());
            if (extra <= 0) return;
            List<Change> changes = plan(column, extra);
            // Each change reserves two writes and four reads, covering the commit's write and two
            // reads plus the rollback's; short of that, nothing changes.
            if (changes.isEmpty() || BUDGET.remainingWrites() < changes.size() * 2
                    || BUDGET.remainingReads() < changes.size() * 4) return;
            commit(changes);
        }

        private List<Change> plan(SnowColumn column, int extra) {
            List<Change> changes = new ArrayList<>(
                    Math.min(9, (extra + 7) / 8 + 1));
            // Starts at the column's top layer, filling it toward 8 before stacking new blocks
            // above.
            BlockPos cursor = column.top();
            BlockState state = column.topState();
            while (extra > 0) {
                int current = state.getValue(SnowLayerBlock.LAYERS);
                int add = Math.min(8 - current, extra);
                if (add > 0) {
                    BlockState next = state.setValue(SnowLayerBlock.LAYERS, current + add);
                    // Only the existing top is checked for survival here; if its grown state
                    // cannot survive, no changes are planned.
                    if (cursor.equals(column.top()) && !next.canSurvive(level, cursor)) break;
                    // The block entity snapshot is taken now so rollback can restore it.
                    changes.add(change(cursor, state, next, level.getBlockEntity(cursor)));
                    extra -= add;
                }
                // Without vertical growth, layers beyond the top block are dropped.
                if (extra == 0 || !settings.verticalGrowthEnabled()) break;
                cursor = cursor.above();
                // Height counts from the bottom: bottom at y 60 with maxDepthBlocks 2 stops at y
                // 62, so only 60 and 61 hold snow.
                if (cursor.getY() - column.bottom().getY() >= settings.maxDepthBlocks()) break;
                BlockState above = read(cursor);
                // New blocks go only into loaded air without a block entity; anything else ends
                // planning with the changes so far.
                if (above == null || !above.isAir() || above.hasBlockEntity()) break;
                int newLayers = Math.min(8, extra);
                // Trace: top at 6 with extra 11 becomes 8 (extra 9), a full block goes above
                // (extra 1), and a 1-layer block goes above that.
                state = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, newLayers);
                changes.add(change(cursor, above, state, null));
                extra -= newLayers;
            }
            return changes;
        }

        private void commit(List<Change> changes) {
            int applied = 0;
            try {
                for (Change change : changes) {
                    // Each change is rechecked just before writing: same state, same block entity,
                    // survivable, surrounding chunks loaded and a write left; any mismatch undoes
                    // the applied changes without suspending.
                    if (!change.before.equals(read(change.pos))
                            || level.getBlockEntity(change.pos) != change.entity
                            || !change.after.canSurvive(level, change.pos)
                            || !SnowColumn.hasLoadedHorizontalNeighbors(level, change.pos)
                            || !BUDGET.write()) {
                        rollback(changes, applied);
                        return;
                    }
                    // Counted before setBlock so a write that fails or throws is still included in
                    // the rollback.
                    applied++;
                    // Neighbours and clients are notified in publish once every change has succeeded.
                    boolean changed = level.setBlock(change.pos, change.after, Block.UPDATE_KNOWN_SHAPE);
                    // A write that reports no change or reads back a different state or block
                    // entity is treated as a failure: rolled back and the server suspended.
                    if (!changed || !change.after.equals(read(change.pos))
                            || level.getBlockEntity(change.pos) != change.entity) {
                        rollback(changes, applied);
                        suspend(level, new IllegalStateException(
                                "Snow placement did not preserve the expected state at " + change.pos));
                        return;
                    }
                }
            } catch (RuntimeException failure) {
                // An exception rolls back the applied prefix and suspends the server.
                rollback(changes, applied);
                suspend(level, failure);
                return;
            }
            // Runs only after every change held, so a rolled-back attempt publishes nothing.
            for (Change change : changes) publish(change.pos, change.before, change.after);
        }

        private Change change(BlockPos pos, BlockState before, BlockState after, BlockEntity entity) {
            // The entity's saved data is copied so later changes to the live entity leave the
            // snapshot intact.
            CompoundTag data = entity == null ? null
                    : entity.saveWithoutMetadata(level.registryAccess()).copy();
            return new Change(pos, before, after, entity, data);
        }

        private void rollback(List<Change> changes, int applied) {
            // Walks the applied changes newest first.
            for (int index = applied - 1; index >= 0; index--) {
                Change change = changes.get(index);
                try {
                    // A position already back in its old state is not rewritten; otherwise a
                    // budgeted write must succeed and read back as before, or this step fails.
                    if (!change.before.equals(read(change.pos))
                            && (!BUDGET.write()
                            || !level.setBlock(change.pos, change.before, Block.UPDATE_KNOWN_SHAPE)
                            || !change.before.equals(read(change.pos))))
                        throw new IllegalStateException(
                                "Snow growth rollback failed at " + change.pos);
                    if (change.entity != null) {
                        // Revives the original entity object, reloads it from the snapshot and
                        // reattaches it if the level holds a different one.
                        change.entity.clearRemoved();
                        change.entity.setBlockState(change.before);
                        change.entity.loadWithComponents(change.entityData.copy(), level.registryAccess());
                        if (level.getBlockEntity(change.pos) != change.entity) {
                            level.setBlockEntity(change.entity);
                        }
                        change.entity.setChanged();
                        // The restored entity must hold exactly the original data, not only the original state.
                        if (level.getBlockEntity(change.pos) != change.entity
                                || !change.entity.getBlockState().equals(change.before)
                                || !change.entityData.equals(
                                        change.entity.saveWithoutMetadata(level.registryAccess()))) {
                            throw new IllegalStateException(
                                    "Snow growth block entity rollback failed at " + change.pos);
                        }
                    } else if (level.getBlockEntity(change.pos) != null) {
                        level.removeBlockEntity(change.pos);
                    }
                } catch (RuntimeException failure) {
                    // A failed position suspends the server, but rollback carries on with the
                    // earlier changes.
                    suspend(level, failure);
                }
            }
        }

        private void publish(BlockPos pos, BlockState before, BlockState after) {
            // Sends the final state to clients, notifies neighbours of the block change, and
            // refreshes shapes around the old and new states.
            level.sendBlockUpdated(pos, before, after, Block.UPDATE_ALL);
            level.blockUpdated(pos, after.getBlock());
            before.updateIndirectNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
            after.updateNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
            after.updateIndirectNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * entity and entityData are null for positions that held no block entity.
     */
    private record Change(BlockPos pos, BlockState before, BlockState after,
            BlockEntity entity, CompoundTag entityData) {}
}

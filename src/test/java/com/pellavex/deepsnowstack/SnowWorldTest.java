/*
 * Integration tests that drive snow accumulation, melting and leveling through small server worlds
 * from TestWorld, or through FlakyLevel where chosen block writes must fail. Settings are swapped
 * by writing DeepSnowConfig's private static current field, and the @AfterEach hook restores
 * DEFAULTS so no test's overrides reach the next. Snowfall is replayed by snowfall(), which nests
 * runNative calls around one placement, and leveling only advances when tick() fires post-tick
 * events, so leveling tests enqueue positions first and then tick.
 */
package com.pellavex.deepsnowstack;

import static com.pellavex.deepsnowstack.TestWorld.Y;
import static com.pellavex.deepsnowstack.TestWorld.snow;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.dries007.tfc.common.blockentities.PileBlockEntity;
import net.dries007.tfc.common.blocks.TFCBlocks;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SnowWorldTest {
    /** Snow of a kind the mod does not know. */
    private static final BlockState POWDER = new SnowLayerBlock("test:powder").defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /**
     * The block a pile hides above itself in the melting test; a full snow block, not layer snow.
     */
    private static final BlockState HIDDEN = Blocks.SNOW_BLOCK.defaultBlockState();

    /** A stand-in world whose writes fail where allow says so. */
    private static final class FlakyLevel extends ServerLevel {
        Predicate<BlockPos> allow = pos -> true;

        FlakyLevel(float temperature, float rain) {
            // The Host is pointed at this level right after super returns, so code reaching the
            // level through getServer().getLevel finds it; chunks, player and climate then follow
            // as in TestWorld.
            super(new Host(), Level.OVERWORLD, 1L);
            ((Host) getServer()).level = this;
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) getChunkSource().getChunk(x, z, true);
            }
            new ServerPlayer(this, new BlockPos(0, Y, 0));
            ((OverworldClimateModel) WorldTracker.get(this).getClimateModel()).setClimate(temperature, rain);
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state, int flags) {
            // The predicate runs first, so a refused write leaves the block unchanged and returns
            // false as a failed write does.
            return allow.test(pos) && super.setBlock(pos, state, flags);
        }
    }

    private static final class Host extends MinecraftServer {
        ServerLevel level;

        @Override
        public ServerLevel getLevel(ResourceKey<Level> dimension) { return level; }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The field is static, so the target object passed to set is null.
     */
    private static void use(DeepSnowConfig.ServerSettings settings) throws ReflectiveOperationException {
        field(DeepSnowConfig.class, "current").set(null, settings);
    }

    @AfterEach
    void defaults() throws ReflectiveOperationException {
        use(DeepSnowConfig.DEFAULTS);
    }

    private static BlockState pile(int layers) {
        return TFCBlocks.SNOW_PILE.get().defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers);
    }

    /** TFC's snowfall inside depth nested runs: one layer more at pos, recorded as TFC's hooks do. */
    private static void snowfall(ServerLevel level, BlockPos pos, int depth) {
        // Each depth wraps the next in runNative, so depth 9 nests nine runs around one placement
        // and only the innermost run writes: air becomes one layer, anything else gains one, and
        // recordPlacement gets the old state and whether setBlock succeeded.
        SnowAccumulation.runNative(level, pos, depth > 1 ? () -> snowfall(level, pos, depth - 1) : () -> {
            BlockState before = level.getBlockState(pos);
            BlockState after = snow(before.isAir() ? 1 : before.getValue(SnowLayerBlock.LAYERS) + 1);
            SnowAccumulation.recordPlacement(level, pos, before, level.setBlock(pos, after, Block.UPDATE_ALL));
        });
    }

    private static void tick(MinecraftServer server, int ticks) {
        for (int tick = 0; tick < ticks; tick++) SnowLevelerHandler.onServerTickPost(new ServerTickEvent.Post(() -> true, server));
    }

    private static SnowColumn scan(TestWorld world, int x, int y, int limit) {
        return SnowColumn.scan(world.level, new BlockPos(x, y, 5), limit, pos -> SnowColumn.readLoaded(world.level, pos));
    }

    @Test
    void scanRefusesUncertainColumns() {
        var world = new TestWorld();
        // A 20-layer column is 8 at Y, 8 at Y+1 and 4 at Y+2; scanned from Y+3 with a limit of 3
        // it yields the base Y, the top Y+2, Y-1, 20 layers, the 4-layer top state and editable.
        world.column(5, 5, 20);
        assertEquals(new SnowColumn(new BlockPos(5, Y, 5), new BlockPos(5, Y + 2, 5), Y - 1, 20, snow(4), true),
                scan(world, 5, Y + 3, 3));
        // With a limit of 2 the result is null rather than a partial column, whether scanning from
        // above or from the base.
        assertNull(scan(world, 5, Y + 3, 2));
        assertNull(scan(world, 5, Y, 2));
        // A read that gives null, as for an unloaded block, either just below the base or at the
        // top makes the whole scan null.
        for (int unloaded : new int[] {Y - 1, Y + 2}) {
            assertNull(SnowColumn.scan(world.level, new BlockPos(5, Y + 1, 5), 3,
                    pos -> pos.getY() == unloaded ? null : world.level.getBlockState(pos)));
        }
        world.set(5, Y + 3, 5, Blocks.STONE.defaultBlockState());
        assertNull(scan(world, 5, Y + 3, 3));
        // Unknown layer snow under or over regular snow makes either column null.
        world.set(6, Y, 5, POWDER);
        world.set(6, Y + 1, 5, snow(8));
        world.set(7, Y, 5, snow(8));
        world.set(7, Y + 1, 5, POWDER);
        assertNull(scan(world, 6, Y + 1, 3));
        assertNull(scan(world, 7, Y, 3));
        // A partial layer with more snow on it gives a column that is read but not editable.
        world.set(8, Y, 5, snow(4));
        world.set(8, Y + 1, 5, snow(2));
        assertFalse(scan(world, 8, Y, 3).editable() || scan(world, 8, Y + 1, 3).editable());
        world.set(9, Y, 5, pile(3));
        assertTrue(scan(world, 9, Y, 3).editable());
        // A pile with its default hidden states is editable; once its internal state is null, or
        // its block entity is gone, it is not.
        BlockPos pile = new BlockPos(9, Y, 5);
        ((PileBlockEntity) world.level.getBlockEntity(pile)).setHiddenStates(null, null, false);
        assertFalse(scan(world, 9, Y, 3).editable());
        world.level.removeBlockEntity(pile);
        assertFalse(scan(world, 9, Y, 3).editable());
    }

    @Test
    void meltingLeavesPilesThatHideBlocks() {
        var world = new TestWorld();
        assertFalse(SnowMelting.removeSnowTop(world.level, new BlockPos(5, Y - 1, 5)));
        BlockPos pile = new BlockPos(5, Y, 5);
        BlockPos top = new BlockPos(6, 319, 5);
        // Two one-layer piles hide air inside and a snow block above; one gets stone over it, the
        // other stands at y 319.
        for (BlockPos pos : List.of(pile, top)) {
            world.level.setBlock(pos, pile(1), Block.UPDATE_KNOWN_SHAPE);
            ((PileBlockEntity) world.level.getBlockEntity(pos)).setHiddenStates(AIR, HIDDEN, false);
        }
        world.set(5, Y + 1, 5, Blocks.STONE.defaultBlockState());
        // Both calls report true, but neither pile gives up its last layer; for the first, stone
        // fills the space its hidden snow block would return to.
        assertTrue(SnowMelting.removeSnowTop(world.level, pile) && SnowMelting.removeSnowTop(world.level, top));
        assertEquals(List.of(pile(1), pile(1)), List.of(world.at(5, Y, 5), world.at(6, 319, 5)));
        world.set(5, Y + 1, 5, AIR);
        // With that space empty, the last layer goes and the pile gives back air in place and the
        // hidden block above.
        assertTrue(SnowMelting.removeSnowTop(world.level, pile));
        assertEquals(List.of(AIR, HIDDEN), List.of(world.at(5, Y, 5), world.at(5, Y + 1, 5)));
    }

    @Test
    void refusedPlacementsAddNothing() throws Exception {
        use(RulesTest.settings("growthColumnsPerTick", 18));
        var world = new TestWorld();
        world.climate(-25, 1);
        world.column(3, 3, 20);
        // Expected totals: the 20-layer column gains one layer, nine nested runs leave only the
        // native layer while eight reach 8 layers, and at (9, 9), with the column budget spent,
        // only the native layer remains.
        snowfall(world.level, new BlockPos(3, Y + 2, 3), 1);
        snowfall(world.level, new BlockPos(5, Y, 5), 9);
        snowfall(world.level, new BlockPos(7, Y, 7), 8);
        // The outer run claims the last column, the inner one finds no budget.
        snowfall(world.level, new BlockPos(9, Y, 9), 2);
        assertEquals(List.of(21, 1, 8, 1),
                List.of(world.layers(3, 3), world.layers(5, 5), world.layers(7, 7), world.layers(9, 9)));
    }

    @Test
    void failedWriteRollsBackAndSuspendsUntilStop() {
        var level = new FlakyLevel(-25, 1);
        BlockPos failing = new BlockPos(5, Y, 5);
        BlockPos other = new BlockPos(8, Y, 8);
        level.setBlock(failing, snow(6), Block.UPDATE_KNOWN_SHAPE);
        // Only the block above the failing column refuses writes, so growth that would spill into
        // it fails.
        level.allow = pos -> !pos.equals(failing.above());
        snowfall(level, failing, 1);
        // The native layer stays (6 to 7) while no growth is kept, leaving air above.
        assertEquals(List.of(snow(7), AIR),
                List.of(level.getBlockState(failing), level.getBlockState(failing.above())));
        // After the failure growth is suspended, and another column gets only its native layer.
        snowfall(level, other, 1);
        assertEquals(snow(1), level.getBlockState(other));
        // Server stop lifts the suspension, and the next snowfall there grows the column from 1
        // layer to 8.
        SnowAccumulation.onServerStopped(new ServerStoppedEvent(level.getServer()));
        snowfall(level, other, 1);
        assertEquals(snow(8), level.getBlockState(other));
    }

    @Test
    void levelingCountersAndCooldown() throws Exception {
        use(RulesTest.settings("levelingCandidatesPerInterval", 2, "levelingTransfersPerInterval", 1,
                "levelingTransferChance", 1.0, "levelingCooldownTicks", 0));
        var world = new TestWorld();
        world.climate(-5, 0);
        world.column(5, 5, 16);
        // Two bare cells use up the first interval's candidates.
        for (int x : new int[] {1, 2, 5}) SnowLevelerHandler.enqueue(world.level, new BlockPos(x, Y, 5));
        // Nothing leaves the column in the first 19 ticks; within the next 20 one layer moves.
        tick(world.server, 19);
        assertEquals(16, world.layers(5, 5));
        tick(world.server, 20);
        assertEquals(15, world.layers(5, 5));
        // With a cooldown, the next transfer from this column, queued at any height, waits 40 ticks.
        use(RulesTest.settings("levelingTransfersPerInterval", 1, "levelingTransferChance", 1.0));
        SnowLevelerHandler.enqueue(world.level, new BlockPos(5, Y + 1, 5));
        tick(world.server, 40);
        assertEquals(14, world.layers(5, 5));
        tick(world.server, 10);
        assertEquals(13, world.layers(5, 5));
    }

    @Test
    void levelingAtTheLeastAcceptedBudgets() throws Exception {
        // Lower values could never fit a settle's scans or its two cooldowns.
        assertThrows(InvocationTargetException.class, () -> RulesTest.settings("levelingReadsPerTick", 127));
        assertThrows(InvocationTargetException.class, () -> RulesTest.settings("levelingCooldownLimit", 1));
        // At exactly the least accepted read budget and cooldown limit, a single tick moves a
        // layer off a 16-layer column.
        use(RulesTest.settings("levelingReadsPerTick", 128, "levelingCooldownLimit", 2, "levelingTransferChance", 1.0));
        var world = new TestWorld();
        world.climate(-5, 0);
        world.column(5, 5, 16);
        SnowLevelerHandler.enqueue(world.level, new BlockPos(5, Y, 5));
        tick(world.server, 1);
        assertEquals(15, world.layers(5, 5));
    }

    @Test
    void levelingQueueLimit() throws Exception {
        var world = new TestWorld();
        // 300 different positions are offered, but the queue stops at 256 under the default limit.
        for (int i = 0; i < 300; i++) SnowLevelerHandler.enqueue(world.level, new BlockPos(i, Y, 40));
        // Leveling state is kept per server in the private static STATES map and read here by
        // reflection.
        Object state = ((Map<?, ?>) field(SnowLevelerHandler.class, "STATES").get(null)).get(world.server);
        Collection<?> queue = (Collection<?>) field(state.getClass(), "queue").get(state);
        assertEquals(256, queue.size());
        // A lower limit trims the queue on the next tick, which then takes one candidate.
        use(RulesTest.settings("levelingQueueLimit", 10));
        tick(world.server, 1);
        // Trimmed to 10, less the one candidate taken: 9.
        assertEquals(9, queue.size());
    }

    @Test
    void failedRollbackSuspendsLeveling() {
        var level = new FlakyLevel(-5, 0);
        BlockPos source = new BlockPos(5, Y, 5);
        for (int y = 0; y < 3; y++) level.setBlock(source.offset(0, y, 0), snow(8), Block.UPDATE_KNOWN_SHAPE);
        // The source's write goes through; the target's write and the source's restore fail.
        int[] writes = {1};
        // Every write lowers the counter, and only a write made while it was still positive goes
        // through.
        level.allow = pos -> writes[0]-- > 0;
        SnowLevelerHandler.enqueue(level, source);
        // Ticks until the first write is used up, which is when a transfer starts, for at most 400
        // ticks.
        for (int tick = 0; tick < 400 && writes[0] == 1; tick++) tick(level.getServer(), 1);
        // From 1 to -2 is exactly three writes in that tick: the source, the target and the
        // source's restore, and none after.
        assertEquals(-2, writes[0]);
        // With every write allowed and the source queued again, 200 ticks still leave the top at
        // the 7 layers the unrestored source write left, so leveling stays suspended.
        level.allow = pos -> true;
        SnowLevelerHandler.enqueue(level, source);
        tick(level.getServer(), 200);
        assertEquals(snow(7), level.getBlockState(source.offset(0, 2, 0)));
    }
}

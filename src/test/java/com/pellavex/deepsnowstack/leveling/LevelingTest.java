/*
 * Unit tests for selectTarget, which picks a target cell from 25-cell height and passability
 * arrays, and for TransferTransaction.commit, which moves a value from one key to another in a
 * Store and reports STALE, ROLLED_BACK or ROLLBACK_FAILED. The test Store reads a map and hands
 * each write to a predicate, so a case can refuse, fake or throw on chosen writes.
 */
package com.pellavex.deepsnowstack.leveling;

import static com.pellavex.deepsnowstack.leveling.SettlingLogic.selectTarget;
import static com.pellavex.deepsnowstack.leveling.TransferTransaction.Result.*;
import static com.pellavex.deepsnowstack.leveling.TransferTransaction.commit;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;

class LevelingTest {
    private static boolean[] open(int... cells) {
        boolean[] passable = new boolean[25];
        for (int cell : cells) passable[cell] = true;
        return passable;
    }

    @Test
    void settlingTarget() {
        int[] heights = new int[25];
        Arrays.fill(heights, 3);
        heights[SettlingLogic.CENTER] = 10;
        heights[24] = 2;
        boolean[] all = new boolean[25];
        Arrays.fill(all, true);
        // With every cell passable, the lowest cell, 24 at height 2, wins.
        assertEquals(24, selectTarget(heights, all, 2));
        heights[24] = 3;
        // Cell 0 at -1 is passed over; among the equal cells left, 7 comes before 11, and 11 is
        // chosen once 7 is within 1 of the center.
        heights[0] = -1;
        assertEquals(7, selectTarget(heights, all, 2));
        heights[7] = 9;
        assertEquals(11, selectTarget(heights, all, 2));
        // 8 exceeds the center's lead of 7, so there is no target.
        assertEquals(-1, selectTarget(heights, all, 8));
        // Opening only the center and one other cell, 24 or 18, gives no target.
        assertEquals(-1, selectTarget(heights, open(12, 24), 2));
        assertEquals(-1, selectTarget(heights, open(12, 18), 2));
        assertThrows(IllegalArgumentException.class, () -> selectTarget(new int[24], all, 2));
        assertThrows(IllegalArgumentException.class, () -> selectTarget(heights, all, 1));
    }

    private static TransferTransaction.Store<String, Integer> store(Map<String, Integer> map,
            BiPredicate<String, Integer> write) {
        return new TransferTransaction.Store<>() {
            @Override
            public Integer read(String key) { return map.get(key); }
            @Override
            public boolean write(String key, Integer value) { return write.test(key, value); }
        };
    }

    private static boolean put(Map<String, Integer> map, String key, Integer value) {
        map.put(key, value);
        return true;
    }

    @Test
    void transferCommit() {
        Map<String, Integer> map = new HashMap<>(Map.of("a", 5, "b", 1));
        List<String> writes = new ArrayList<>();
        var logged = store(map, (key, value) -> writes.add(key));
        // Arguments are source key, expected value, new value, then the same for the target;
        // either expectation failing gives STALE before any write.
        assertEquals(STALE, commit(logged, "a", 4, 3, "b", 1, 2));
        assertEquals(STALE, commit(logged, "a", 5, 4, "b", 0, 2));
        assertTrue(writes.isEmpty());
        // The target refuses its write, then keeps its old value while reporting success.
        assertEquals(ROLLED_BACK, commit(store(map, (key, value) -> !key.equals("b") && put(map, key, value)),
                "a", 5, 4, "b", 1, 2));
        assertEquals(Map.of("a", 5, "b", 1), map);
        assertEquals(ROLLED_BACK, commit(store(map, (key, value) -> key.equals("b") || put(map, key, value)),
                "a", 5, 4, "b", 1, 2));
        // The target claimed success but still holds 1, so commit noticed the unchanged value and
        // restored a.
        assertEquals(Map.of("a", 5, "b", 1), map);
        // The first write succeeds and every later one throws, so the restore fails too; commit
        // reports this instead of letting the exception out.
        int[] left = {1};
        assertEquals(ROLLBACK_FAILED, commit(store(map, (key, value) -> {
            if (left[0]-- <= 0) throw new IllegalStateException();
            return put(map, key, value);
        }), "a", 5, 4, "b", 1, 2));
    }
}

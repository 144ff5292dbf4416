/*
 * Picks where snow on the center of a 5x5 area should settle: a flood fill finds the cells
 * reachable from the center, then the lowest reachable cell at least minimumDifference below the
 * center wins. Cells are indexed z * 5 + x, so the center is 12.
 */
package com.pellavex.deepsnowstack.leveling;

public final class SettlingLogic {
    public static final int WIDTH = 5;
    public static final int CENTER = 12;

    private SettlingLogic() {
    }

    public static int selectTarget(int[] heights, boolean[] passable, int minimumDifference) {
        if (heights.length != 25 || passable.length != 25 || minimumDifference < 2) {
            throw new IllegalArgumentException("Settling requires a 5x5 area and a difference of at least two layers");
        }
        // A blocked center, no reachable cell, or no cell low enough all yield -1.
        if (!passable[CENTER]) return -1;

        boolean[] reached = new boolean[25];
        int[] pending = new int[25];
        int head = 0;
        int tail = 1;
        pending[0] = CENTER;
        reached[CENTER] = true;
        while (head < tail) {
            int current = pending[head++];
            int x = current % WIDTH;
            int z = current / WIDTH;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx;
                    int nz = z + dz;
                    if ((dx == 0 && dz == 0) || nx < 0 || nx >= WIDTH || nz < 0 || nz >= WIDTH) continue;
                    int next = nz * WIDTH + nx;
                    if (reached[next] || !passable[next]) continue;
                    // Diagonal moves need both side cells passable, so the fill cannot cut between
                    // two blocked cells.
                    if (dx != 0 && dz != 0 && (!passable[z * WIDTH + nx] || !passable[nz * WIDTH + x])) continue;
                    reached[next] = true;
                    pending[tail++] = next;
                }
            }
        }

        int selected = -1;
        int bestHeight = Integer.MAX_VALUE;
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < 25; index++) {
            if (index == CENTER || !reached[index] || heights[index] < 0) continue;
            if (heights[CENTER] - heights[index] < minimumDifference) continue;
            int distance = Math.abs(index % WIDTH - 2) + Math.abs(index / WIDTH - 2);
            // Ties on height go to the smaller Manhattan distance from the center, then to the
            // lower index; index 7 (x 2, z 1) has distance 1.
            if (heights[index] < bestHeight || heights[index] == bestHeight && distance < bestDistance) {
                selected = index;
                bestHeight = heights[index];
                bestDistance = distance;
            }
        }
        return selected;
    }
}

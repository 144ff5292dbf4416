/*
 * Meters column claims, block reads and block writes for the current server tick. update resets
 * the counters whenever it sees a different server object or tick, and reloads the limits on every
 * call, so a config change applies within the same tick.
 */
package com.pellavex.deepsnowstack;

/** Server-tick budget covering planning reads and both commit and rollback writes. */
public final class GrowthBudget {
    private Object owner;
    private long tick;
    private int columns;
    private int reads;
    private int writes;
    private int columnLimit;
    private int readLimit;
    private int writeLimit;

    public void update(Object server, long serverTick, DeepSnowConfig.ServerSettings settings) {
        if (owner != server || tick != serverTick) {
            owner = server;
            tick = serverTick;
            writes = 0;
            reads = 0;
            columns = 0;
        }
        columnLimit = settings.growthColumnsPerTick();
        readLimit = settings.growthReadsPerTick();
        writeLimit = settings.growthWritesPerTick();
    }

    public boolean claimColumn() {
        // A column is claimed only while a read and at least two writes remain, enough for one
        // change and its rollback.
        if (columns >= columnLimit || reads >= readLimit || remainingWrites() < 2) return false;
        columns++;
        return true;
    }

    public boolean read() {
        if (reads >= readLimit) return false;
        reads++;
        return true;
    }

    public boolean write() {
        if (writes >= writeLimit) return false;
        writes++;
        return true;
    }

    public int remainingWrites() {
        return Math.max(0, writeLimit - writes);
    }

    public int remainingReads() {
        return Math.max(0, readLimit - reads);
    }

    public int columns() {
        return columns;
    }

    public int reads() {
        return reads;
    }

    public int writes() {
        return writes;
    }

    public void clear() {
        // Dropping the owner makes the next update reset the counters even for the same tick.
        owner = null;
        writes = reads = columns = 0;
    }
}

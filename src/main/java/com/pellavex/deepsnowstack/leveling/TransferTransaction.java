/*
 * Moves a value pair between two keys of a Store with optimistic checks: both keys must still hold
 * their expected before values, then source and target are written and reread in order. Any false
 * write, mismatched read or RuntimeException rolls back target then source, and the Result tells
 * which outcome happened.
 */
package com.pellavex.deepsnowstack.leveling;

import java.util.Objects;

public final class TransferTransaction {
    public enum Result {
        COMMITTED,
        STALE,
        ROLLED_BACK,
        ROLLBACK_FAILED
    }

    public interface Store<K, V> {
        V read(K key);

        boolean write(K key, V value);

        default boolean restore(K key, V value) {
            // Skips the write when the key already holds the value.
            return Objects.equals(read(key), value) || write(key, value);
        }
    }

    private TransferTransaction() {
    }

    public static <K, V> Result commit(
            Store<K, V> store,
            K source,
            V sourceBefore,
            V sourceAfter,
            K target,
            V targetBefore,
            V targetAfter) {
        // With one key both writes would hit the same entry, so equal keys are refused up front.
        if (Objects.equals(source, target)) {
            throw new IllegalArgumentException("Transfer positions must differ");
        }
        if (!Objects.equals(store.read(source), sourceBefore)
                || !Objects.equals(store.read(target), targetBefore)) {
            return Result.STALE;
        }
        try {
            // The target is rechecked between writes and the source after the last one, to catch
            // either changing during the transfer.
            if (store.write(source, sourceAfter)
                    && Objects.equals(store.read(source), sourceAfter)
                    && Objects.equals(store.read(target), targetBefore)
                    && store.write(target, targetAfter)
                    && Objects.equals(store.read(target), targetAfter)
                    && Objects.equals(store.read(source), sourceAfter)) {
                return Result.COMMITTED;
            }
        } catch (RuntimeException ignored) {
            // A failed step falls through to the rollback below.
        }

        boolean targetRestored = restore(store, target, targetBefore);
        boolean sourceRestored = restore(store, source, sourceBefore);
        return targetRestored && sourceRestored ? Result.ROLLED_BACK : Result.ROLLBACK_FAILED;
    }

    private static <K, V> boolean restore(Store<K, V> store, K key, V value) {
        try {
            return store.restore(key, value) && Objects.equals(store.read(key), value);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}

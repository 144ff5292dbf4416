/*
 * Wraps a ModConfigSpec so each load is checked twice, first by the delegate's own correction and
 * then by a supplied validation callback, and rolls a bad load back to the last accepted snapshot.
 * Structural calls pass straight through to the delegate. acceptConfig drives the flow: it
 * corrects if needed, hands the config to the delegate, runs the validation, then either snapshots
 * the result or restores the previous snapshot. A rejection reason is kept until consumeRejection
 * reads and clears it.
 */
package com.pellavex.deepsnowstack;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.List;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ValidatedConfigSpec implements IConfigSpec {
    private final ModConfigSpec delegate;
    /**
     * Its return value is ignored; only an IllegalArgumentException or IllegalStateException it
     * throws counts as a rejection.
     */
    private final Supplier<?> validation;
    /**
     * Deep copy of the last config that passed; null before the first accepted load, and in that
     * state a bad load is corrected but not rolled back.
     */
    private CommentedConfig lastAccepted;
    private String rejectedReason;

    ValidatedConfigSpec(ModConfigSpec delegate, Supplier<?> validation) {
        this.delegate = delegate;
        this.validation = validation;
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public void validateSpec(ModConfig config) {
        delegate.validateSpec(config);
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        return delegate.isCorrect(config);
    }

    @Override
    public synchronized void correct(CommentedConfig config) {
        // Each value the delegate fixes marks a rejection, but only once a snapshot exists, so a
        // first load just gets its defaults filled in.
        delegate.correct(config, (action, path, oldValue, newValue) -> {
            if (lastAccepted != null) {
                rejectedReason = "invalid or missing value at " + String.join(".", path);
            }
        });
        if (rejectedReason != null && lastAccepted != null) {
            restore(config);
        }
    }

    @Override
    public synchronized void acceptConfig(ILoadedConfig loaded) {
        if (loaded == null) {
            lastAccepted = null;
            rejectedReason = null;
            delegate.acceptConfig(null);
            return;
        }
        if (!delegate.isCorrect(loaded.config())) {
            correct(loaded.config());
        }
        delegate.acceptConfig(loaded);
        try {
            validation.get();
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            rejectedReason = invalid.getMessage();
        }
        if (rejectedReason != null) {
            if (lastAccepted != null) {
                restore(loaded.config());
                delegate.afterReload();
            }
        } else {
            lastAccepted = copy(loaded.config());
        }
    }

    synchronized String consumeRejection() {
        String reason = rejectedReason;
        rejectedReason = null;
        return reason;
    }

    private void restore(CommentedConfig config) {
        CommentedConfig restored = copy(lastAccepted);
        config.clear();
        config.clearComments();
        config.putAll(restored);
        config.putAllComments(restored);
    }

    /**
     * Nested sections are copied recursively and written over the top-level copy's entries, so the
     * snapshot shares no nested config objects with its source.
     */
    private static CommentedConfig copy(UnmodifiableConfig config) {
        CommentedConfig result = config instanceof UnmodifiableCommentedConfig commented
                ? CommentedConfig.copy(commented) : CommentedConfig.copy(config);
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            Object value = entry.getRawValue();
            if (value instanceof UnmodifiableConfig nested) {
                result.set(List.of(entry.getKey()), copy(nested));
            }
        }
        return result;
    }
}

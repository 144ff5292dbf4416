// Stand-in for NeoForge 21.1: a kind of data attached to a level, made on first use.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public record AttachmentType<T>(Supplier<T> defaultValue) {
}

// Stand-in for TerraFirmaCraft 1.21: a registered object's holder; get() stays a default method, as in TFC.
package net.dries007.tfc.util.registry;

import java.util.function.Supplier;

import net.neoforged.neoforge.registries.DeferredHolder;

public interface RegistryHolder<R, T extends R> extends Supplier<T> {
    DeferredHolder<R, T> holder();

    @Override
    default T get() {
        return holder().get();
    }
}

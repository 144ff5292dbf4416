// Stand-in for FML 4 (NeoForge 21.1): ModContainer, a plain concrete one holding the mod id and mod bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public final String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        // As in FML, an empty spec is ignored.
        if (!configSpec.isEmpty()) ConfigTracker.INSTANCE.registerConfig(type, configSpec, this, fileName);
    }
}

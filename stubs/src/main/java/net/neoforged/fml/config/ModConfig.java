// Stand-in for FML 4 (NeoForge 21.1): ModConfig, one registered config of a mod.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    final ModContainer container;
    private final String fileName;
    IConfigSpec.ILoadedConfig loadedConfig;

    ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public IConfigSpec.ILoadedConfig getLoadedConfig() {
        return loadedConfig;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}

// Stand-in for FML 4: one [[mods]] entry of a neoforge.mods.toml.
package net.neoforged.fml.loading.moddiscovery;

public class ModInfo {
    private final String modId;

    public ModInfo(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}

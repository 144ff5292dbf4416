// Stand-in for FML 4: holds the mods found before any mod class is constructed.
package net.neoforged.fml.loading;

public class FMLLoader {
    private static LoadingModList loadingModList;

    public static LoadingModList getLoadingModList() {
        return loadingModList;
    }

    public static void setLoadingModList(LoadingModList mods) {
        loadingModList = mods;
    }
}

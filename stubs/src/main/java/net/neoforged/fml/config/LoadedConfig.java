// Stand-in for FML 4 (NeoForge 21.1): LoadedConfig, public here (package-private in FML) so tests can make one.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;

import net.neoforged.fml.event.config.ModConfigEvent;

public record LoadedConfig(CommentedConfig config, Path path, ModConfig modConfig) implements IConfigSpec.ILoadedConfig {
    @Override
    public void save() {
        if (path != null) TomlFormat.instance().createWriter().write(config, path, WritingMode.REPLACE);
        modConfig.container.getEventBus().post(new ModConfigEvent.Reloading(modConfig));
    }
}

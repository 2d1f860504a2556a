// Stand-in for Fabric Loader's FabricLoader: the config folder and mod lookup of the stand-in loader.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getConfigDir();

    Optional<ModContainer> getModContainer(String id);
}

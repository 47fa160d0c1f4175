// Stand-in for FML's ModContainer: a loaded mod's id, version, mod bus and the extension points it registered.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Built by the loader for each mod before the mod's constructor runs; the loader keeps the bus
 * and reads the registered extension points (such as the config screen factory) back.
 */
public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new LinkedHashMap<>();

    public ModContainer(String modId, String version, IEventBus eventBus) {
        this(modId, modId, version, eventBus);
    }

    /** The display name is the mods.toml {@code displayName}; without one a mod shows its id. */
    public ModContainer(String modId, String displayName, String version, IEventBus eventBus) {
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public String toString() {
                return modId + " " + version;
            }
        };
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, () -> extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> supplier = extensionPoints.get(point);
        return supplier == null ? Optional.empty() : Optional.of(point.cast(supplier.get()));
    }
}

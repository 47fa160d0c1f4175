// Stand-in for Minecraft's SavedData: world data that is saved as NBT when marked dirty.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean value) {
        this.dirty = value;
    }

    /** Writes {"data": ..., "DataVersion": ...} gzip-compressed to {@code file}, then clears the dirty flag. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!dirty) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        root.putInt("DataVersion", net.minecraft.SharedConstants.getCurrentVersion().dataVersion());
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            NbtIo.writeCompressed(root, temp);
            Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            // Throws where Minecraft logs the failure and goes on; here setDirty(false) is then
            // skipped, so the data stays dirty.
            throw new java.io.UncheckedIOException("Could not save data " + file, failure);
        }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                               BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                               Object type) {
        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
            this(constructor, deserializer, null);
        }
    }
}

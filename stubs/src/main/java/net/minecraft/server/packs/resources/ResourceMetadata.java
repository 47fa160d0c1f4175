// Stand-in for Minecraft's ResourceMetadata: the sections of a resource's .mcmeta file.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

/**
 * Sections of a parsed .mcmeta object, found by the serializer's section name; a missing or
 * non-object section gives empty.
 */
public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
            return Optional.empty();
        }
    };

    <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer);

    /** Sections of the parsed .mcmeta object, read by name. */
    static ResourceMetadata of(JsonObject root) {
        return new ResourceMetadata() {
            @Override
            public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
                String name = serializer.getMetadataSectionName();
                return root.has(name) && root.get(name).isJsonObject()
                        ? Optional.ofNullable(serializer.fromJson(root.getAsJsonObject(name))) : Optional.empty();
            }
        };
    }
}

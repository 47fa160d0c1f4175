// Stand-in for Minecraft's Resource: one file of a pack, opened on demand, with its .mcmeta metadata.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String sourcePackId;
    private final IoSupplier<InputStream> streamSupplier;
    private final IoSupplier<ResourceMetadata> metadataSupplier;
    private ResourceMetadata metadata;

    /**
     * Takes a plain string for the source pack, where Minecraft's Resource takes the pack itself.
     */
    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier, IoSupplier<ResourceMetadata> metadataSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
        this.metadataSupplier = metadataSupplier;
    }

    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) {
        this(sourcePackId, streamSupplier, () -> ResourceMetadata.EMPTY);
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    /** Read once, on first use. */
    public ResourceMetadata metadata() throws IOException {
        if (metadata == null) {
            metadata = metadataSupplier.get();
        }
        return metadata;
    }

    @FunctionalInterface
    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}

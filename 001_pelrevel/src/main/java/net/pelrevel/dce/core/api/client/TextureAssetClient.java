/*
 * Pages texture asset ids and resolves configured ids to textures, thumbnails and optional pixel
 * data, which is null unless overridden; close only calls clear, allowing try-with-resources.
 */
package net.pelrevel.dce.core.api.client;

public interface TextureAssetClient extends AutoCloseable {
    int PAGE_SIZE = 20;

    TextureAssetPage page(String query, int offset, int limit);

    TextureAssetReference texture(String configuredId);

    TextureAssetReference thumbnail(String configuredId);

    default TexturePixelData pixels(String configuredId) {
        return null;
    }

    void clear();

    @Override
    default void close() {
        clear();
    }
}

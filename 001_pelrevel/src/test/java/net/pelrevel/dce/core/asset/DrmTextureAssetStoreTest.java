/*
 * Checks texture ids and loading from a temporary game root. One test checks how normalizeId
 * spells ids, giving an empty string for any id it refuses. The other writes PNG files of chosen
 * sizes, plus a short file of bytes, and checks size limits, thumbnail scaling, the PNG bytes sent
 * to clients, the legacy core folder and listing.
 */
package net.pelrevel.dce.core.asset;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.pelrevel.dce.core.DochiEditorPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Texture ids, the size checks a texture passes before it is sent, thumbnails and the legacy folder. */
class DrmTextureAssetStoreTest {
    /**
     * Writes a blank ARGB PNG of the given size, creating the parent folders first.
     */
    static void png(Path file, int width, int height) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    @Test
    void idSpelling() {
        // The id is trimmed, backslashes become slashes, it is lower-cased, and it gets the
        // default namespace, a textures/ folder and .png.
        assertEquals("dochi_rpg_maker:textures/gui/frame.png", DrmTextureAssetStore.normalizeId(" gui\\Frame "));
        assertEquals("ns:textures/x.png", DrmTextureAssetStore.normalizeId("assets/ns/textures/x.png"));
        // Upper-case namespaces are lower-cased too.
        assertEquals("ns:textures/x.png", DrmTextureAssetStore.normalizeId("NS:x"));
        // Climbing, empty path parts, a space in the namespace and a namespace with no path each
        // give an empty string.
        assertEquals("", DrmTextureAssetStore.normalizeId("ns:../x"));
        assertEquals("", DrmTextureAssetStore.normalizeId("ns:a//b"));
        assertEquals("", DrmTextureAssetStore.normalizeId("my ns:x"));
        assertEquals("", DrmTextureAssetStore.normalizeId("assets/ns"));
    }

    /** Oversized or truncated files are refused; a thumbnail fits 64 px on the longer side; old core textures are still served. */
    @Test
    void sizeChecksThumbnailsAndLegacyFolder(@TempDir Path dir) throws Exception {
        // Points the store at this test's temporary folder.
        DochiEditorPaths.setServerGameRoot(dir);
        Path textures = dir.resolve("config/dochi_rpg_maker/assets/textures");
        // 4097 pixels is one over 4096, so this file is refused as too wide.
        png(textures.resolve("t/gui/wide.png"), 4097, 1);
        png(textures.resolve("t/gui/banner.png"), 128, 32);
        // Twenty zero bytes are too short to be a PNG, so loading fails.
        Files.write(textures.resolve("t/gui/short.png"), new byte[20]);
        // Placed in the old cobble_npc_core folder, which the store still reads.
        png(dir.resolve("config/dochi_rpg_maker/assets/cobble_npc_core/textures/gui/old.png"), 3, 5);
        assertThrows(IOException.class, () -> DrmTextureAssetStore.load("t:gui/wide"));
        assertThrows(IOException.class, () -> DrmTextureAssetStore.load("t:gui/short"));
        assertEquals(List.of(128, 32), List.of(DrmTextureAssetStore.load("t:gui/banner").width(), DrmTextureAssetStore.load("t:gui/banner").height()));
        DrmTextureAssetStore.LoadedTexture thumbnail = DrmTextureAssetStore.loadThumbnail("t:gui/banner");
        // 128 by 32 is scaled so the longer side is 64, which halves both and gives 64 by 16.
        assertEquals(List.of(64, 16), List.of(thumbnail.width(), thumbnail.height()));
        // Decodes the bytes meant for transfer, proving they are a PNG of the thumbnail's size.
        BufferedImage decoded = ImageIO.read(new java.io.ByteArrayInputStream(thumbnail.pngForTransfer()));
        assertEquals(List.of(64, 16), List.of(decoded.getWidth(), decoded.getHeight()));
        assertEquals(5, DrmTextureAssetStore.load("cobble_npc_core:gui/old").height());
        assertTrue(DrmTextureAssetStore.list(dir).contains("cobble_npc_core:textures/gui/old.png"));
        // A missing file gives NoSuchFileException, which the size checks above do not throw.
        assertThrows(java.nio.file.NoSuchFileException.class, () -> DrmTextureAssetStore.load("t:gui/none"));
    }
}

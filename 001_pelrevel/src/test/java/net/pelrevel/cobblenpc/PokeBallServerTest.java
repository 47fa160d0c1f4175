/*
 * Boots a dedicated server whose config defines one custom Poké Ball, then checks that the ball is
 * registered and that design-file edits from the ball editor come back with the expected statuses.
 * The config file is written before the loader boots, and both tests share that one server until
 * stop() runs after the last test. The edit helper calls the network's private handler directly
 * and reads the status of the last Sync payload sent back to the player.
 */
package net.pelrevel.cobblenpc;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.item.PokeBallItem;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Poké Balls defined in the config at startup, and the design files the ball editor saves. */
class PokeBallServerTest {
    /**
     * A minimal style, used both as the ball's initialStyle in the config and as the design body
     * each edit sends.
     */
    static final String STYLE = "{\"skin\":\"\",\"parts\":[]}";
    /**
     * Static, so the config written in boot() and the files the server saves share one folder for
     * the whole class.
     */
    @TempDir
    static Path dir;
    static StandInLoader loader;

    @BeforeAll
    static void boot() throws Exception {
        Path config = dir.resolve("config/dochi_cobblemon_editor/pokeball_items.json");
        Files.createDirectories(config.getParent());
        // Declares sun_ball on top of cobblemon:net_ball; the first test checks that this mapping
        // survives registration.
        Files.writeString(config, "{\"dochi_cobblemon_editor:sun_ball\":{\"base\":\"cobblemon:net_ball\",\"initialStyle\":" + STYLE + "}}");
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    @Test
    void configuredBallIsRegisteredFromItsBase() {
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse("dochi_cobblemon_editor:sun_ball"));
        assertInstanceOf(PokeBallItem.class, item);
        assertEquals("dochi_cobblemon_editor:sun_ball", ((PokeBallItem) item).getPokeBall().getName().toString());
        // The ball's own name is the configured id, and CustomPokeBallItems.base maps that name
        // back to net_ball.
        assertEquals("cobblemon:net_ball", CustomPokeBallItems.base(((PokeBallItem) item).getPokeBall().getName()).toString());
    }

    @Test
    void designFilesAreCreatedOnceAndEditedAgainstTheStoredCopy() {
        ServerPlayer op = loader.joinPlayer("Painter");
        // Drops the payloads sent on join, so edit() only sees the Syncs that answer its own
        // request.
        loader.drainPayloads(op);
        // An empty expected copy creates the file; sending it again finds the file and gives
        // file_exists, and an expected copy that differs from the stored one gives file_conflict.
        assertEquals("file_saved", edit(op, "file:Sunny", "", STYLE));
        assertTrue(Files.isRegularFile(dir.resolve("config/dochi_rpg_maker/cobblemon/pokeball_designs/designs/Sunny.json")));
        assertEquals("file_exists", edit(op, "file:Sunny", "", STYLE));
        assertEquals("file_conflict", edit(op, "file:Sunny", "{\"skin\":\"moon\",\"parts\":[]}", STYLE));
        // Guest joins with 0, unlike Painter, and is refused with "permission".
        assertEquals("permission", edit(loader.joinPlayer("Guest", 0), "file:Other", "", STYLE));
    }

    /** What the ball editor sends; the network hands it to the handler on the server thread. */
    static String edit(ServerPlayer player, String ball, String expected, String style) {
        try {
            // The handler is private, so it is reached by reflection and invoked with a null
            // receiver as a static method.
            var handle = PokeBallStyleNetwork.class.getDeclaredMethod("handle", ServerPlayer.class, PokeBallStyleNetwork.Edit.class);
            handle.setAccessible(true);
            handle.invoke(null, player, new PokeBallStyleNetwork.Edit(7, ball, expected, style));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        var syncs = loader.drainPayloads(player).stream().filter(p -> p instanceof PokeBallStyleNetwork.Sync).toList();
        // If no Sync came back, get(-1) throws and the test fails there.
        return ((PokeBallStyleNetwork.Sync) syncs.get(syncs.size() - 1)).status();
    }
}

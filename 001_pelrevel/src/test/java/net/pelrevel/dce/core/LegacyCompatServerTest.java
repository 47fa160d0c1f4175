/*
 * Checks old item ids on a dedicated server in two ways: through the item registry, where old
 * names must give the same registered items as new ones, and through the mixin's private rewrite
 * method, called by reflection with a table of ids that should or should not change.
 */
package net.pelrevel.dce.core;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compatibility with old item ids, on a dedicated server. */
class LegacyCompatServerTest {
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        // Boots once and joins one player, who is held in a static field.
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
        op = loader.joinPlayer("Tester");
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    /** Old item ids resolve to the current items in the item registry. */
    @Test
    void legacyItemIdsResolve() {
        // assertSame requires the old id to give the very item object registered under the current
        // name.
        assertSame(DochiGameEditorItems.DIALOGUE_EDITOR.get(), BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobble_npc_core:dialogue_editor")));
        assertSame(BuiltInRegistries.ITEM.get(ResourceLocation.parse("dochi_cobblemon_editor:cobblephone_gengar")),
                BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobble_npc:cobblephone_gengar")));
        // The old phone id stays present in the registry under its own name.
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("cobble_npc:cobblephone")));
    }

    /** The registry mixin the real host applies rewrites only the old item ids it knows. */
    @Test
    void legacyItemIdMixinRule() throws Exception {
        // Finds the mixin's private static method by name and argument type, so renaming it breaks
        // this test.
        Method canonical = Class.forName("net.pelrevel.cobblenpc.mixin.LegacyDceItemIdMixin")
                .getDeclaredMethod("dce$canonicalItem", ResourceLocation.class);
        canonical.setAccessible(true);
        // The first three ids map to new ones; the last three come back unchanged, so the rule
        // rewrites only ids it knows.
        Map<String, String> cases = Map.of("cobble_npc_core:dialogue_editor", "dochi_cobblemon_editor:dce_core",
                "cobble_npc:cobblephone_gengar", "dochi_cobblemon_editor:cobblephone_gengar",
                "cobble_npc:cobblephone", "dochi_cobblemon_editor:cobblephone",
                "cobble_npc:cobblephone_dochi", "cobble_npc:cobblephone_dochi",
                "cobble_npc:cobblephone_nope", "cobble_npc:cobblephone_nope", "cobble_npc:dialogue_editor", "cobble_npc:dialogue_editor");
        // The forEach lambda cannot throw checked reflection exceptions, so they are rethrown as
        // assertion failures.
        cases.forEach((from, to) -> {
            try {
                // The source id is the failure message, which names the case that failed.
                assertEquals(ResourceLocation.parse(to), canonical.invoke(null, ResourceLocation.parse(from)), from);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }
}

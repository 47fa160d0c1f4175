/*
 * Defines an NPC template store. list enumerates templates, and prepare turns a reference into a
 * Prepared that creates entities and reports a fingerprint and a size estimate. capture and
 * snapshot-based prepare are optional and throw UnsupportedOperationException unless overridden.
 */
package net.pelrevel.dce.core.api.npc;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * NPC template 저장소와의 경계.
 */
public interface NpcTemplateProvider {
    record Template(String id, String label, boolean exact) {}

    interface Prepared {
        class_1309 create(class_3218 level) throws Exception;
        String fingerprint();
        int estimatedBytes();
    }

    List<Template> list(MinecraftServer server) throws Exception;
    Prepared prepare(MinecraftServer server, String reference) throws Exception;

    default class_2487 capture(class_1309 actor) throws Exception {
        throw new UnsupportedOperationException("npc_template_capture_unsupported");
    }

    default Prepared prepare(MinecraftServer server, class_2487 snapshot) throws Exception {
        throw new UnsupportedOperationException("npc_template_snapshot_unsupported");
    }
}

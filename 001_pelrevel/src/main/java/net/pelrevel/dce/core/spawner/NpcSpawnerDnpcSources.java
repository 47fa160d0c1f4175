/*
 * Links spawner sources to the NPC template registry, limited to templates whose ids start with
 * the dochi_npc:actor/ prefix. list turns those templates into source summaries, and prepare and
 * create resolve one id into a living actor. Every error thrown by the registry calls, linkage
 * errors included, reaches callers as an IOException carrying the original cause.
 */
package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.util.List;

import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.api.npc.NpcTemplateProvider;
import net.pelrevel.dce.core.api.npc.NpcTemplateRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

final class NpcSpawnerDnpcSources {
    private static final String PROVIDER = "dochi_npc:actor";
    private static final String PREFIX = PROVIDER + "/";

    private NpcSpawnerDnpcSources() {}

    static boolean isReference(String sourceId) {
        // Besides requiring the prefix, ids longer than 160 characters are rejected, and null is
        // never a reference.
        return sourceId != null && sourceId.startsWith(PREFIX) && sourceId.length() <= 160;
    }

    static List<NpcSpawnerSourceSummary> list(MinecraftServer server) throws IOException {
        try {
            // Keeps only exact templates with a valid reference id, at most 512 of them. The fifth
            // summary field gets the id with the prefix stripped, e.g. dochi_npc:actor/guard gives
            // guard.
            return NpcTemplateRegistry.list(server).stream()
                    .filter(template -> template.exact() && isReference(template.id()))
                    .limit(512L)
                    .map(template -> new NpcSpawnerSourceSummary(
                            template.id(),
                            "dochi_rpg_maker:npc",
                            NpcSpawnerSourceRef.Origin.DNPC_LIBRARY,
                            -1,
                            template.id().substring(PREFIX.length()),
                            template.label(),
                            "",
                            0,
                            0,
                            ""
                    ))
                    .toList();
        } catch (Exception | LinkageError error) {
            throw new IOException("Could not list DNPC spawner sources", error);
        }
    }

    static NpcTemplateProvider.Prepared prepare(MinecraftServer server, String sourceId) throws IOException {
        if (!isReference(sourceId)) throw new IOException("Invalid DNPC spawner source");
        try {
            return NpcTemplateRegistry.prepare(server, sourceId);
        } catch (Exception | LinkageError error) {
            throw new IOException("Could not prepare DNPC spawner source " + sourceId, error);
        }
    }

    static LivingEntity create(ServerLevel level, String sourceId) throws IOException {
        LivingEntity actor = null;
        try {
            actor = prepare(level.getServer(), sourceId).create(level);
            // The created actor must expose an extension whose provider id is this provider's; any
            // other actor is rejected.
            if (NpcActorRegistry.extension(actor)
                    .filter(extension -> PROVIDER.equals(extension.providerId()))
                    .isEmpty()) {
                throw new IOException("DNPC spawner source returned an invalid actor");
            }
            return actor;
        } catch (Exception | LinkageError error) {
            // The IOException from the extension check is caught here as well, so a created but
            // rejected actor is discarded before the error is wrapped again.
            if (actor != null) actor.discard();
            throw new IOException("Could not create DNPC spawner actor " + sourceId, error);
        }
    }
}

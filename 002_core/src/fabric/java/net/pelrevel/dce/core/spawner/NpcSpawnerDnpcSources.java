/*
 * Connects the spawner to the NPC template registry for source ids that start with
 * dochi_npc:actor/ and are at most 160 characters long. list turns up to 512 exact matching
 * templates into summaries, prepare resolves one id, and create builds an actor from it and checks
 * that its extension belongs to this provider. Every failure, linkage errors included, is rethrown
 * as IOException.
 */
package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.util.List;

import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.api.npc.NpcTemplateProvider;
import net.pelrevel.dce.core.api.npc.NpcTemplateRegistry;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

final class NpcSpawnerDnpcSources {
	private static final String PROVIDER = "dochi_npc:actor";
	private static final String PREFIX = PROVIDER + "/";

	private NpcSpawnerDnpcSources() {
	}

	static boolean isReference(String sourceId) {
		return sourceId != null
				&& sourceId.startsWith(PREFIX)
				&& sourceId.length() <= 160;
	}

	static List<NpcSpawnerSourceSummary> list(MinecraftServer server) throws IOException {
		try {
			// The filter runs before the limit, so the 512 cap counts only exact references. The
			// fifth argument is the id without the prefix, so dochi_npc:actor/guard gives guard.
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
		} catch (Exception | LinkageError e) {
			throw new IOException("Could not list DNPC spawner sources", e);
		}
	}

	static NpcTemplateProvider.Prepared prepare(MinecraftServer server, String sourceId) throws IOException {
		if (!isReference(sourceId)) {
			throw new IOException("Invalid DNPC spawner source");
		}
		try {
			return NpcTemplateRegistry.prepare(server, sourceId);
		} catch (Exception | LinkageError e) {
			throw new IOException("Could not prepare DNPC spawner source " + sourceId, e);
		}
	}

	/**
	 * If the actor is built but fails the provider check, or anything after creation throws,
	 * method_31472 is called on it before the exception leaves. The IOException from the check is
	 * itself caught here and wrapped once more.
	 */
	static class_1309 create(class_3218 world, String sourceId) throws IOException {
		class_1309 actor = null;
		try {
			actor = prepare(world.method_8503(), sourceId).create(world);
			if (NpcActorRegistry.extension(actor)
					.filter(owner -> PROVIDER.equals(owner.providerId()))
					.isEmpty()) {
				throw new IOException("DNPC spawner source returned an invalid actor");
			}
			return actor;
		} catch (Exception | LinkageError e) {
			if (actor != null) {
				actor.method_31472();
			}
			throw new IOException("Could not create DNPC spawner actor " + sourceId, e);
		}
	}
}

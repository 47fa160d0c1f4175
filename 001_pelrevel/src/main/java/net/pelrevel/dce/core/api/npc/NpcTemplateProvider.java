package net.pelrevel.dce.core.api.npc;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Supplies NPC templates and creates actors from them.
 */
public interface NpcTemplateProvider {
    /** One catalog entry. */
    record Template(String id, String label, boolean exact) {}

    /**
     * A prepared template that can create an actor.
     */
    interface Prepared {
        /** Creates the actor in the given level. */
        LivingEntity create(ServerLevel level) throws Exception;

        /**
         * The registry accepts only 64 lowercase hex characters.
         */
        String fingerprint();

        /**
         * The registry accepts only values from 1 to 2,000,000.
         */
        int estimatedBytes();
    }

    /** Lists the templates this provider offers. */
    List<Template> list(MinecraftServer server) throws Exception;

    /** Prepares the template with the given id. */
    Prepared prepare(MinecraftServer server, String reference) throws Exception;

    /**
     * Captures an actor as a snapshot; unsupported by default.
     */
    default CompoundTag capture(final LivingEntity actor) throws Exception {
        // By default capture throws, so NpcTemplateRegistry.capture fails for providers that do
        // not override it.
        throw new UnsupportedOperationException("npc_template_capture_unsupported");
    }

    /** Prepares a captured snapshot; unsupported by default. */
    default Prepared prepare(final MinecraftServer server, final CompoundTag snapshot)
            throws Exception {
        // This default throws, so snapshot creation fails unless the provider overrides it.
        throw new UnsupportedOperationException("npc_template_snapshot_unsupported");
    }
}

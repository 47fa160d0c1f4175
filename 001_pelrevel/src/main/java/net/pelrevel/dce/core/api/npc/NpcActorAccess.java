package net.pelrevel.dce.core.api.npc;

import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.Set;

import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Provider-implemented access to one NPC. */
public interface NpcActorAccess {
    enum Capability { SETTINGS, INVENTORY, HOME, RELATIONS, MODEL, RUNTIME_ACCESS, AI_CONTROL }

    enum Relation { FRIENDLY, NEUTRAL, HOSTILE }

    /**
     * Empty by default, so an implementation supports nothing unless it overrides this.
     */
    default Set<Capability> capabilities() {
        return Set.of();
    }

    /** Settings of the NPC as JSON; empty by default. */
    default JsonObject settings() {
        return new JsonObject();
    }

    /** Preview snapshot of the NPC; empty by default. */
    default CompoundTag previewNbt() {
        return new CompoundTag();
    }

    /** Revision token of the settings; 0 by default. */
    default long revision() {
        return 0L;
    }

    /**
     * Prepares a settings change; running the returned task applies it.
     */
    default Runnable prepareSettings(JsonObject patch) {
        // Implementations that accept settings changes must override this, because the default
        // applyBasic depends on it.
        throw new UnsupportedOperationException("npc_settings_unsupported");
    }

    /** The NPC's inventory, if it has one. */
    default Optional<Container> inventory() {
        return Optional.empty();
    }

    default Optional<BlockPos> home() {
        return Optional.empty();
    }

    default void setHome(BlockPos position) {
        // Throws instead of ignoring the call, so callers learn the position was not stored.
        throw new UnsupportedOperationException("npc_home_unsupported");
    }

    default Relation relationTo(LivingEntity other) {
        return Relation.NEUTRAL;
    }

    /** Key for the NPC's basic-info storage; empty when there is none. */
    default String editorId() {
        return "";
    }

    /** Local editor key; empty by default. */
    default String directEditorId() {
        return "";
    }

    /** Basic data of the NPC; defaults to its settings. */
    default JsonObject basicData() {
        // An override of settings() is picked up here unless this method is overridden too.
        return settings();
    }

    /** Applies basic data; by default through a prepared settings change. */
    default void applyBasic(JsonObject data) {
        // Prepares and runs in one step. Without a prepareSettings override, this throws
        // npc_settings_unsupported.
        prepareSettings(data).run();
    }

    default boolean ownsInteractionTool(Player player, ItemStack stack) {
        return false;
    }

    default void interactionStarted(ServerPlayer player) {
    }

    default boolean runtimePermitted(ServerPlayer player, String domain) {
        // Permitted unless the implementation overrides this to deny.
        return true;
    }

    default boolean overridesBinding(String targetId) {
        return false;
    }

    /** Notification that the NPC's model settings changed. */
    default void modelSettingsChanged(NpcModelSettings settings) {
    }
}

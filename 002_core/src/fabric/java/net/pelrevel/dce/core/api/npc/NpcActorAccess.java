/*
 * Defines what a provider can expose for one entity. Every method has a default, so a provider
 * overrides only what it supports and advertises that through capabilities, which is empty by
 * default. Reads default to empty or neutral values, while prepareSettings and setHome throw
 * UnsupportedOperationException with a fixed code.
 */
package net.pelrevel.dce.core.api.npc;

import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.Set;

import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.class_1263;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

public interface NpcActorAccess {
    enum Capability { SETTINGS, INVENTORY, HOME, RELATIONS, MODEL, RUNTIME_ACCESS, AI_CONTROL }
    enum Relation { FRIENDLY, NEUTRAL, HOSTILE }

    /**
     * NpcActor.supports and NpcActorControl.acquire read this set instead of probing methods.
     */
    default Set<Capability> capabilities() { return Set.of(); }

    default JsonObject settings() { return new JsonObject(); }
    default class_2487 previewNbt() { return new class_2487(); }
    default long revision() { return 0L; }
    /** patch를 준비하고, 실행하면 그 patch를 적용하는 Runnable을 반환한다. */
    default java.lang.Runnable prepareSettings(JsonObject patch) {
        throw new UnsupportedOperationException("npc_settings_unsupported");
    }

    default Optional<class_1263> inventory() { return Optional.empty(); }
    default Optional<class_2338> home() { return Optional.empty(); }
    default void setHome(class_2338 position) {
        throw new UnsupportedOperationException("npc_home_unsupported");
    }
    default Relation relationTo(class_1309 other) { return Relation.NEUTRAL; }

    default String editorId() { return ""; }
    default String directEditorId() { return ""; }

    /**
     * basicData and applyBasic fall back on the settings methods. A provider that implements only
     * prepareSettings therefore gets a working applyBasic, and one that implements neither has
     * applyBasic throw npc_settings_unsupported.
     */
    default JsonObject basicData() { return settings(); }
    default void applyBasic(JsonObject data) { prepareSettings(data).run(); }

    default boolean ownsInteractionTool(class_1657 player, class_1799 stack) { return false; }
    default void interactionStarted(class_3222 player) {}
    /**
     * Permits by default; NpcActorHooks.runtimePermitted turns an exception thrown here into a
     * denial.
     */
    default boolean runtimePermitted(class_3222 player, String domain) { return true; }
    default boolean overridesBinding(String targetId) { return false; }
    default void modelSettingsChanged(NpcModelSettings settings) {}
}

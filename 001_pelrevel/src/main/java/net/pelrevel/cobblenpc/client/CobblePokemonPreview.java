package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobblePokemonFactory;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_638;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-only cache of fake Pokémon entities drawn in GUI boxes. The cache is keyed by the slot
 * fields that affect appearance and is reset whenever the client world changes.
 */
@Environment(EnvType.CLIENT)
final class CobblePokemonPreview {
    private static final float FRONT_YAW = 180.0f;
    private final Map<String, PreviewEntry> cache = new LinkedHashMap<>();
    private final Set<PreviewEntry> renderedEntries = new LinkedHashSet<>();
    private final Set<String> failedKeys = new LinkedHashSet<>();
    private class_1937 cachedWorld;

    boolean render(class_332 context, int left, int top, int right, int bottom, CobbleTrainerData.PokemonSlot slot) {
        return render(context, left, top, right, bottom, slot, 100);
    }

    /**
     * The scale is fitted to the box height, with the entity height padded by 15%, and capped at
     * half the box width, then clamped to 16–86. The percentage, clamped to 25–250, is applied and
     * the result clamped to 8–128. For example, a 120-pixel box and a 1.0 height give 104, which
     * clamps to 86.
     */
    boolean render(class_332 context, int left, int top, int right, int bottom, CobbleTrainerData.PokemonSlot slot, int modelScalePercent) {
        PreviewEntry entry = entry(slot);
        if (entry == null) {
            return false;
        }
        renderedEntries.add(entry);
        class_1309 entity = entry.entity();
        int boxWidth = Math.max(1, right - left);
        int boxHeight = Math.max(1, bottom - top);
        float entityHeight = Math.max(0.5f, entity.method_17682());
        int fitScale = Math.max(1, (int) (boxHeight / Math.max(0.75f, entityHeight * 1.15f)));
        int fitRenderScale = clamp(Math.min(fitScale, boxWidth / 2), 16, 86);
        int renderScale = clamp(Math.round(fitRenderScale * clamp(modelScalePercent, 25, 250) / 100.0f), 8, 128);
        int centerX = left + boxWidth / 2;
        int baseY = clamp((int) (top + boxHeight / 2.0f + entityHeight * renderScale * 0.45f), top + 8, bottom - 8);
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf pitch = new Quaternionf().rotateX(-0.13962634f);
        rotation.mul(pitch);
        float bodyYaw = entity.field_6283;
        float previousBodyYaw = entity.field_6220;
        float yaw = entity.method_36454();
        float entityPitch = entity.method_36455();
        float headYaw = entity.field_6241;
        float previousHeadYaw = entity.field_6259;
        boolean nameVisible = entity.method_5807();
        // The entity is turned to face the viewer with its name hidden only for this draw. The
        // finally block restores every field, even if rendering throws, so the cached entity keeps
        // its own state.
        try {
            entity.method_5880(false);
            entity.field_6283 = FRONT_YAW;
            entity.field_6220 = FRONT_YAW;
            entity.method_36456(FRONT_YAW);
            entity.method_36457(-8.0f);
            entity.field_6241 = FRONT_YAW;
            entity.field_6259 = FRONT_YAW;
            class_490.method_48472(context, centerX, baseY, renderScale, new Vector3f(), rotation, pitch, entity);
        } finally {
            entity.field_6283 = bodyYaw;
            entity.field_6220 = previousBodyYaw;
            entity.method_36456(yaw);
            entity.method_36457(entityPitch);
            entity.field_6241 = headYaw;
            entity.field_6259 = previousHeadYaw;
            entity.method_5880(nameVisible);
        }
        return true;
    }

    /**
     * Only entries drawn since the last tick are advanced, so animations run for visible previews.
     * The set is copied and cleared first, so an entry has to be rendered again to keep ticking.
     */
    void tick() {
        if (renderedEntries.isEmpty()) {
            return;
        }
        Set<PreviewEntry> visibleEntries = new LinkedHashSet<>(renderedEntries);
        renderedEntries.clear();
        for (PreviewEntry entry : visibleEntries) {
            try {
                entry.entity().method_5773();
            } catch (Throwable ignored) {
            }
        }
    }

    void clear() {
        cache.clear();
        renderedEntries.clear();
        failedKeys.clear();
        cachedWorld = null;
    }

    private PreviewEntry entry(CobbleTrainerData.PokemonSlot slot) {
        if (slot == null || slot.species().isBlank()) {
            return null;
        }
        // The level and held item are part of the key, so changing either creates a new entity.
        String key = slot.species() + "|" + slot.form() + "|" + slot.aspects() + "|" + slot.gender()
                + "|" + slot.shiny() + "|" + slot.heldItem() + "|" + slot.level();
        class_310 client = class_310.method_1551();
        class_638 world = client == null ? null : client.field_1687;
        if (world == null) {
            return null;
        }
        // A new world clears everything, including failed keys. Entities built for the old world
        // are not reused.
        if (world != cachedWorld) {
            clear();
            cachedWorld = world;
        }
        PreviewEntry cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        // Failed keys are remembered so that a bad slot is not rebuilt and logged on every frame.
        if (failedKeys.contains(key)) {
            return null;
        }
        try {
            Pokemon pokemon = CobblePokemonFactory.createPreview(slot);
            if (pokemon == null) {
                return null;
            }
            PokemonEntity entity = new PokemonEntity(world, pokemon, CobblemonEntities.POKEMON);
            entity.method_5875(true);
            entity.method_5880(false);
            syncAspects(entity);
            // This is a crude size bound: past 24 entries the whole cache is dropped, not just the
            // oldest entry.
            if (cache.size() > 24) {
                cache.clear();
                renderedEntries.clear();
            }
            PreviewEntry created = new PreviewEntry(entity);
            cache.put(key, created);
            return created;
        } catch (Throwable exception) {
            if (failedKeys.size() > 24) {
                failedKeys.clear();
            }
            // The warning is logged only the first time a key fails, until the failed set is
            // cleared.
            if (failedKeys.add(key)) {
                CobbleNpcMod.LOGGER.warn("Pokemon preview creation failed species={} form={} aspects={} gender={} shiny={} heldItem={}",
                        slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(), slot.heldItem(), exception);
            }
            return null;
        }
    }

    /**
     * Copies the Pokémon's aspects into the entity's tracked data and recalculates its dimensions.
     * Failures are ignored, which leaves the entity as it was built.
     */
    private static void syncAspects(PokemonEntity entity) {
        try {
            entity.method_5841().method_12778(PokemonEntity.getASPECTS(), new LinkedHashSet<>(entity.getPokemon().getAspects()));
            class_1297 minecraftEntity = entity;
            minecraftEntity.method_18382();
        } catch (Throwable ignored) {
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Environment(EnvType.CLIENT)
    private record PreviewEntry(PokemonEntity entity) {
    }
}

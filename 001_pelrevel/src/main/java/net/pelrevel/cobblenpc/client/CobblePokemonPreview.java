/*
 * Draws client-side preview models of trainer party slots inside GUI boxes by building a real
 * PokemonEntity per distinct slot key and drawing it with the inventory entity renderer. Entities
 * are cached by key, tied to the current client level, and reset when the level changes or the
 * cache passes its limit. Each render records the entry it drew, and tick advances only those
 * entries once, so only previews still on screen keep animating. Failed creations are remembered
 * so they are not retried or logged again every frame.
 */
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class CobblePokemonPreview {
    private static final float FRONT_YAW = 180.0f;
    /**
     * Insertion-ordered entity cache keyed by the slot string; it is emptied whole once it holds
     * more than 24 entries.
     */
    private final Map<String, PreviewEntry> cache = new LinkedHashMap<>();
    /**
     * Entries drawn since the last tick; tick empties it.
     */
    private final Set<PreviewEntry> renderedEntries = new LinkedHashSet<>();
    /**
     * Keys whose creation threw, capped the same way as the cache.
     */
    private final Set<String> failedKeys = new LinkedHashSet<>();
    /**
     * Level the cached entities were built in; a different level resets everything.
     */
    private Level cachedWorld;

    /**
     * Same as the scaled overload at 100 percent.
     */
    boolean render(GuiGraphics context, int left, int top, int right, int bottom, CobbleTrainerData.PokemonSlot slot) {
        return render(context, left, top, right, bottom, slot, 100);
    }

    boolean render(GuiGraphics context, int left, int top, int right, int bottom, CobbleTrainerData.PokemonSlot slot, int modelScalePercent) {
        return render(context, left, top, right, bottom, slot, modelScalePercent, FRONT_YAW, -8.0f);
    }

    /**
     * Draws the entity turned to the given yaw and tilted by the given pitch, in degrees, which is
     * how a dragged preview orbit is shown. The front view is yaw 180 and pitch -8.
     */
    boolean render(GuiGraphics context, int left, int top, int right, int bottom, CobbleTrainerData.PokemonSlot slot,
                   int modelScalePercent, float orbitYaw, float orbitPitch) {
        // Null means an empty slot, no loaded level, or a failed or skipped creation; false then
        // tells the caller nothing was drawn.
        PreviewEntry entry = entry(slot);
        if (entry == null) {
            return false;
        }
        renderedEntries.add(entry);
        LivingEntity entity = entry.entity();
        int boxWidth = Math.max(1, right - left);
        int boxHeight = Math.max(1, bottom - top);
        float entityHeight = Math.max(0.5f, entity.getBbHeight());
        // Example: box 60x100, entity 2.0 tall gives 100/2.3 = 43, narrowed by width to 30, kept
        // in 16..86; at 150 percent that is 45, kept in 8..128.
        int fitScale = Math.max(1, (int) (boxHeight / Math.max(0.75f, entityHeight * 1.15f)));
        int fitRenderScale = clamp(Math.min(fitScale, boxWidth / 2), 16, 86);
        int renderScale = clamp(Math.round(fitRenderScale * clamp(modelScalePercent, 25, 250) / 100.0f), 8, 128);
        int centerX = left + boxWidth / 2;
        // The baseline sits below the box centre by 0.45 of the rendered height, then stays 8
        // pixels inside the box: top 0, height 100, height 2.0, scale 45 gives 50+40.5, so 90,
        // inside 8..92.
        int baseY = clamp((int) (top + boxHeight / 2.0f + entityHeight * renderScale * 0.45f), top + 8, bottom - 8);
        // The pitch quaternion is folded into the model rotation and also passed on its own to the
        // renderer.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf pitch = new Quaternionf().rotateX((float) Math.toRadians(orbitPitch));
        rotation.mul(pitch);
        float bodyYaw = entity.yBodyRot;
        float previousBodyYaw = entity.yBodyRotO;
        float yaw = entity.getYRot();
        float entityPitch = entity.getXRot();
        float headYaw = entity.yHeadRot;
        float previousHeadYaw = entity.yHeadRotO;
        boolean nameVisible = entity.isCustomNameVisible();
        // The entity is turned to the orbit with its name hidden only for this draw. The
        // finally block restores every field, even if rendering throws, so the cached entity keeps
        // its own state.
        try {
            entity.setCustomNameVisible(false);
            entity.yBodyRot = orbitYaw;
            entity.yBodyRotO = orbitYaw;
            entity.setYRot(orbitYaw);
            entity.setXRot(orbitPitch);
            entity.yHeadRot = orbitYaw;
            entity.yHeadRotO = orbitYaw;
            InventoryScreen.renderEntityInInventory(context, centerX, baseY, renderScale, new Vector3f(), rotation, pitch, entity);
        } finally {
            entity.yBodyRot = bodyYaw;
            entity.yBodyRotO = previousBodyYaw;
            entity.setYRot(yaw);
            entity.setXRot(entityPitch);
            entity.yHeadRot = headYaw;
            entity.yHeadRotO = previousHeadYaw;
            entity.setCustomNameVisible(nameVisible);
        }
        return true;
    }

    /**
     * The set is copied and cleared first, so an entry not drawn again before the next tick stops
     * animating. Each entity ticks once per call, and a throwing entity does not stop the rest.
     */
    void tick() {
        if (renderedEntries.isEmpty()) {
            return;
        }
        Set<PreviewEntry> visibleEntries = new LinkedHashSet<>(renderedEntries);
        renderedEntries.clear();
        for (PreviewEntry entry : visibleEntries) {
            try {
                entry.entity().tick();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Also forgets failures, so a new level retries every slot.
     */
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
        // Slots equal in all seven fields share one entity; level is part of the key though not of
        // the failure log.
        String key = slot.species() + "|" + slot.form() + "|" + slot.aspects() + "|" + slot.gender()
                + "|" + slot.shiny() + "|" + slot.heldItem() + "|" + slot.level();
        Minecraft client = Minecraft.getInstance();
        ClientLevel world = client == null ? null : client.level;
        if (world == null) {
            return null;
        }
        if (world != cachedWorld) {
            clear();
            cachedWorld = world;
        }
        PreviewEntry cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        if (failedKeys.contains(key)) {
            return null;
        }
        try {
            Pokemon pokemon = CobblePokemonFactory.createPreview(slot);
            if (pokemon == null) {
                return null;
            }
            PokemonEntity entity = new PokemonEntity(world, pokemon, CobblemonEntities.POKEMON);
            // No gravity, so ticking the floating preview does not make it fall.
            entity.setNoGravity(true);
            entity.setCustomNameVisible(false);
            syncAspects(entity);
            // At 25 entries everything is dropped before adding; renderedEntries is cleared too so
            // tick never advances an evicted entity.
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
            // add is false for a key already present, so each failing key warns once until the set
            // is reset.
            if (failedKeys.add(key)) {
                CobbleNpcMod.LOGGER.warn("Pokemon preview creation failed species={} form={} aspects={} gender={} shiny={} heldItem={}",
                        slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(), slot.heldItem(), exception);
            }
            return null;
        }
    }

    /**
     * Copies the Pokemon's aspects into the entity's synced data, then recomputes its bounding
     * box, whose height render uses to fit the model. Errors are ignored and the entity is still
     * cached.
     */
    private static void syncAspects(PokemonEntity entity) {
        try {
            entity.getEntityData().set(PokemonEntity.getASPECTS(), new LinkedHashSet<>(entity.getPokemon().getAspects()));
            Entity minecraftEntity = entity;
            minecraftEntity.refreshDimensions();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Callers always pass min below max; otherwise min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Set membership and equality follow the wrapped entity.
     */
    @Environment(EnvType.CLIENT)
    private record PreviewEntry(PokemonEntity entity) {
    }
}

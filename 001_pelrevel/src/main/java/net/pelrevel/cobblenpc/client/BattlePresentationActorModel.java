/*
 * Sorts an entity into a rendering Kind, which supportsBodyPose uses to allow body poses only on
 * entities drawn with a player-style model. kind runs an ordered chain of checks: BBS visuals,
 * then Pokémon or enabled NPCs, then model settings, then legacy custom NPCs, and finally the
 * model of the live entity renderer. Optional mod classes and methods are looked up once by
 * reflection into static fields that stay null when the mod is absent. Every use of those fields
 * checks for null, and reflective or linkage failures are treated as "not that kind".
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.dce.core.api.npc.NpcActor;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.client.npcmodel.NpcModelClientState;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class BattlePresentationActorModel {
    /**
     * Rendering families returned by kind; only HUMANOID lets supportsBodyPose return true.
     */
    enum Kind { HUMANOID, POKEMON, GECKO, BBS, OTHER }

    /**
     * Resolved once without initialising the class, and null when the class cannot be found, so
     * every test below checks for null before calling isInstance.
     */
    private static final Class<?> GECKO_ENTITY = optionalClass("software.bernie.geckolib.animatable.GeoEntity");
    private static final Class<?> BBS_ACTOR = optionalClass("mchorse.bbs_mod.entity.IEntityFormProvider");
    /**
     * Reflective handles to the optional morph and selector-owner APIs used by hasBbsVisual; each
     * is null when its class or public method is missing.
     */
    private static final Method BBS_MORPH = method("mchorse.bbs_mod.morphing.Morph", "getMorph", Entity.class);
    private static final Method MORPH_FORM = method("mchorse.bbs_mod.morphing.Morph", "getForm");
    private static final Method BBS_OWNER = method("mchorse.bbs_mod.selectors.ISelectorOwnerProvider", "getOwner");
    private static final Method OWNER_CHECK = method("mchorse.bbs_mod.selectors.SelectorOwner", "check");
    private static final Method OWNER_FORM = method("mchorse.bbs_mod.selectors.SelectorOwner", "getForm");

    private BattlePresentationActorModel() {}

    /**
     * Both gates must pass: the actor must opt in, and the entity must currently classify as
     * HUMANOID.
     */
    static boolean supportsBodyPose(BattlePresentationData.Actor actor, Entity entity) {
        return actor.supportsBodyPose() && kind(entity) == Kind.HUMANOID;
    }

    /**
     * The order decides ties: a living entity with a BBS form is reported as BBS even if it is a
     * PokemonEntity, and GeckoLib settings win over the renderer check. Non-living entities are
     * always OTHER.
     */
    static Kind kind(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return Kind.OTHER;
        if (hasBbsVisual(living)) return Kind.BBS;
        // Read as "is a PokemonEntity, or is an NPC whose cobble data is enabled". This test sits
        // outside the try, so an exception thrown here is not turned into OTHER.
        if (living instanceof PokemonEntity || CobbleNpcActorData.isNpc(living) && CobbleNpcData.fromNpc(living).enabled()) return Kind.POKEMON;
        try {
            NpcModelSettings settings = settings(living);
            // GECKO when the resolved settings ask for GeckoLib, or when the entity implements the
            // optional GeoEntity interface even without settings.
            if (settings != null && settings.usesGeckoLib() || GECKO_ENTITY != null && GECKO_ENTITY.isInstance(living)) return Kind.GECKO;
            if (settings != null && settings.usesModdedEntity()) return Kind.OTHER;
            // Custom NPCs skip the renderer probe and are judged by their modelData instead.
            if (NpcActorRegistry.isCustomNpc(living)) return legacyHumanoid(living) ? Kind.HUMANOID : Kind.OTHER;
            // Last resort: humanoid only if the renderer currently assigned to this entity is a
            // LivingEntityRenderer whose model is a PlayerModel.
            EntityRenderer<? super LivingEntity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(living);
            return renderer instanceof LivingEntityRenderer<?, ?> humanoid && humanoid.getModel() instanceof PlayerModel<?> ? Kind.HUMANOID : Kind.OTHER;
        } catch (RuntimeException | LinkageError unavailable) {
            return Kind.OTHER;
        }
    }

    /**
     * For actors from the "dochi_npc:actor" provider, builds settings from the actor's JSON; for
     * every other provider, and for modelKind values other than MODDED or GECKO, it defers to
     * NpcModelClientState. A missing modelKind defaults to HUMANOID and so also defers.
     */
    static NpcModelSettings settings(LivingEntity living) {
        NpcActor access = NpcActorRegistry.extension(living).orElse(null);
        if (access != null && "dochi_npc:actor".equals(access.providerId())) {
            JsonObject values = access.access().settings();
            String kind = string(values, "modelKind", "HUMANOID");
            if ("MODDED".equals(kind)) {
                NpcModelSettings profile = NpcModelSettings.defaults();
                // The MODDED kind becomes an "entity" provider naming the entityType; a missing
                // entityType leaves the model as an empty string.
                profile.provider = "entity";
                profile.model = string(values, "entityType", "");
                return profile;
            }
            if ("GECKO".equals(kind)) {
                // GECKO starts from the embedded modelProfile object when present, then overlays
                // geometry, animation and idle clip, each falling back to the profile's own value,
                // so the flat keys override the profile.
                NpcModelSettings profile = values.has("modelProfile") && values.get("modelProfile").isJsonObject()
                        ? NpcModelSettings.fromJson(values.getAsJsonObject("modelProfile"))
                        : NpcModelSettings.defaults();
                profile.provider = "geckolib";
                profile.model = string(values, "geometry", profile.model);
                profile.animation = string(values, "animation", profile.animation);
                profile.setClip("idle", string(values, "idleClip", profile.clip("idle")));
                return profile;
            }
        }
        return NpcModelClientState.settings(living);
    }

    /**
     * True on the first of three signals: the entity implements the form-provider interface, the
     * static Morph lookup returns a morph with a non-null form, or the entity is a selector-owner
     * provider whose owner has a non-null form. Any reflective or runtime failure yields false.
     */
    public static boolean hasBbsVisual(LivingEntity entity) {
        if (BBS_ACTOR != null && BBS_ACTOR.isInstance(entity)) return true;
        try {
            Object morph = BBS_MORPH == null ? null : BBS_MORPH.invoke(null, entity);
            if (morph != null && MORPH_FORM != null && MORPH_FORM.invoke(morph) != null) return true;
            if (BBS_OWNER == null || OWNER_FORM == null || !BBS_OWNER.getDeclaringClass().isInstance(entity)) return false;
            Object owner = BBS_OWNER.invoke(entity);
            // check is invoked first and its result is ignored; only the following getForm call
            // decides the answer.
            if (owner != null && OWNER_CHECK != null) OWNER_CHECK.invoke(owner);
            return owner != null && OWNER_FORM.invoke(owner) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Reads a public modelData field and looks for a public one-argument getEntity that accepts
     * this entity. The entity counts as humanoid exactly when that call returns null; a missing
     * field, a missing method or any failure gives false.
     */
    private static boolean legacyHumanoid(LivingEntity living) {
        try {
            Object modelData = living.getClass().getField("modelData").get(living);
            for (Method method : modelData.getClass().getMethods())
                if (method.getName().equals("getEntity") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(living))
                    return method.invoke(modelData, living) == null;
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Missing keys, JSON null, objects and arrays all give the fallback; numbers and booleans are
     * returned in their string form.
     */
    private static String string(JsonObject values, String key, String fallback) {
        JsonElement value = values.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /**
     * Looks up a public method by exact parameter types; returns null if either the class or the
     * method is unavailable.
     */
    private static Method method(String name, String method, Class<?>... parameters) {
        Class<?> type = optionalClass(name);
        if (type == null) return null;
        try { return type.getMethod(method, parameters); } catch (ReflectiveOperationException | LinkageError unavailable) { return null; }
    }

    private static Class<?> optionalClass(String name) {
        // Passing false avoids running the class's static initialiser just to test whether it is
        // present.
        try { return Class.forName(name, false, BattlePresentationActorModel.class.getClassLoader()); }
        catch (ClassNotFoundException | LinkageError unavailable) { return null; }
    }
}

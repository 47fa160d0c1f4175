/*
 * Draws a Cobblemon species model in a GUI with a chosen pose and animation clip, for a live
 * Pokémon entity or for a living NPC whose CobbleNpcData is enabled. Each entity gets a cached
 * Preview in a weak map, holding its own clock state and presentation model. prepare rebuilds that
 * Preview's species data, poser and pose on every call, and poses, clips and render all go through
 * it. clips gathers candidate names from the poser, a fixed common list and bedrock animation
 * files, keeping only those that resolve turns into an animation. render resets the clock, starts
 * the clip offset by its own elapsed time, draws the model, and then restores the poser's colour
 * and layers.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.scheduling.SchedulingTracker;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.ActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PoseAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.animation.PrimaryAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockActiveAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockAnimationRepository;
import com.cobblemon.mod.common.client.render.models.blockbench.bedrock.animation.BedrockPoseAnimation;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Pose;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Owns disposable species renderers for presentation motion.
 */
final class BattlePresentationPokemonMotion {
    /**
     * Keyed weakly by entity, so a Preview can be collected along with its entity. Preview and its
     * state hold the entity only through weak references, so the values do not keep their own keys
     * alive.
     */
    private static final Map<Entity, Preview> PREVIEWS = new WeakHashMap<>();
    /**
     * Per poser, the sorted "bedrock:family:clip" names found in animation resource files;
     * rawClips builds each entry once and never refreshes it.
     */
    private static final Map<PosableModel, Set<String>> RAW_CLIPS = new WeakHashMap<>();
    /**
     * Per poser, clip names for which getAnimation returned null or threw, so resolve skips them
     * on later calls instead of asking again.
     */
    private static final Map<PosableModel, Set<String>> INVALID_CLIPS = new WeakHashMap<>();
    /**
     * Clip names offered as candidates even when the poser does not list them; each still has to
     * pass resolve before clips returns it.
     */
    private static final List<String> COMMON = List.of("cry", "physical", "special", "status", "recoil", "faint");

    static void clear() { PREVIEWS.clear(); }

    static boolean supports(Entity entity) {
        return entity instanceof PokemonEntity || CustomNpcAccess.supports(entity);
    }

    /**
     * Returns null for an unsupported entity or a species with no poser. For a live Pokémon the
     * data is built on the spot: aspects joined with commas, pose "STAND", and scale equal to form
     * base scale times scale modifier, e.g. 1.2 × 0.5 = 0.6.
     */
    private static Preview prepare(Entity entity, String requestedPose) {
        if (!supports(entity)) return null;
        CobbleNpcData data;
        if (entity instanceof PokemonEntity live) {
            Pokemon pokemon = live.getPokemon();
            data = new CobbleNpcData(true, pokemon.getSpecies().getResourceIdentifier().toString(), String.join(",", pokemon.getAspects()), pokemon.getShiny(), false, pokemon.getForm().getBaseScale() * pokemon.getScaleModifier(), "STAND", "", 0L);
        } else data = CustomNpcAccess.data(entity);

        // Reuses the entity's Preview so its clock state carries over between calls; data,
        // aspects, poser and context are all reassigned below, so a changed species or aspect list
        // takes effect on the next call.
        Preview preview = PREVIEWS.computeIfAbsent(entity, Preview::new);
        preview.data = data;
        // Aspects go on the state before getPoser, which receives that state when choosing the
        // model variant.
        preview.state.setCurrentAspects(data.aspectSet());
        VaryingModelRepository repo = VaryingModelRepository.INSTANCE;
        preview.poser = repo.getPoser(ResourceLocation.parse(data.species()), preview.state);
        if (preview.poser == null) return null;
        preview.model.setPresentationContext(preview.state, data, ResourceLocation.parse(data.species()), null);
        preview.model.setPosableModel(preview.poser);
        preview.model.setupEntityTypeContext(entity);
        // Quirks are switched off here and on the state below, so only the clip chosen in render
        // animates the model.
        preview.model.getContext().put(RenderContext.Companion.getDO_QUIRKS(), false);
        preview.poser.setContext(preview.model.getContext());
        preview.state.setCurrentModel(preview.poser);

        // "AUTO" takes the pose from the data. A pose name the poser defines is used directly;
        // otherwise the string is read as a PoseType, falling back to STAND when it is not one,
        // and the first suitable pose of that type is used. If none suits, the current pose stays
        // as it was.
        String pose = "AUTO".equals(requestedPose) ? data.pose() : requestedPose;
        if (preview.poser.getPoses().containsKey(pose)) preview.state.setCurrentPose(pose);
        else {
            PoseType type;
            try { type = PoseType.valueOf(pose); } catch (IllegalArgumentException ignored) { type = PoseType.STAND; }
            Pose suitable = preview.poser.getFirstSuitablePose(preview.state, type);
            if (suitable != null) preview.state.setCurrentPose(suitable.getPoseName());
        }
        preview.state.getQuirks().clear();
        return preview;
    }

    /**
     * "AUTO" first, then the poser's pose names in sorted order; an unsupported entity or any
     * failure gives only "AUTO".
     */
    static List<String> poses(Entity entity) {
        try {
            Preview preview = prepare(entity, "AUTO");
            if (preview == null) return List.of("AUTO");
            List<String> result = new ArrayList<>(); result.add("AUTO");
            result.addAll(preview.poser.getPoses().keySet().stream().sorted().toList());
            return result;
        } catch (RuntimeException | LinkageError ignored) { return List.of("AUTO"); }
    }

    /**
     * The empty string comes first and stands for no clip. A TreeSet merges the poser's
     * animations, COMMON, raw bedrock clips and the active pose's named animations, sorting them
     * and dropping duplicates. Each name stays only if resolve returns an animation, and that
     * check also fills INVALID_CLIPS.
     */
    static List<String> clips(Entity entity, String pose) {
        try {
            Preview preview = prepare(entity, pose);
            if (preview == null) return List.of("");
            Set<String> names = new TreeSet<>(preview.poser.getAnimations().keySet());
            names.addAll(COMMON); names.addAll(rawClips(preview.poser));
            Pose active = preview.poser.getPoses().get(preview.state.getCurrentPose());
            if (active != null) names.addAll(active.getNamedAnimations().keySet());
            List<String> result = new ArrayList<>(); result.add("");
            for (String name : names) if (resolve(preview, name) != null) result.add(name);
            return result;
        } catch (RuntimeException | LinkageError ignored) { return List.of(""); }
    }

    /**
     * Blank names mean no clip and give null.
     */
    private static ActiveAnimation resolve(Preview preview, String name) {
        if (name == null || name.isBlank()) return null;
        // Bedrock names must already be in rawClips. The split limit of 3 keeps any colons inside
        // the clip part. The name is looked up as "animation.family.clip". Blink and zero-length
        // animations run plain; others are wrapped with weight min(1, 10p, 10(1−p)) over progress
        // p, so at p 0.05 the weight is 0.5, it is 1 from 0.1 to 0.9, and it falls back to 0.5 at
        // 0.95.
        if (name.startsWith("bedrock:")) {
            if (!rawClips(preview.poser).contains(name)) return null;
            String[] parts = name.split(":", 3);
            BedrockAnimation animation = BedrockAnimationRepository.INSTANCE.getAnimationOrNull(parts[1], "animation." + parts[1] + "." + parts[2]);
            if (animation == null) return null;
            if (parts[2].equals("blink") || animation.getAnimationLength() <= 0.0D) return new BedrockActiveAnimation(animation);
            return new PrimaryAnimation(new BedrockActiveAnimation(animation), progress -> Math.min(1F, Math.min(progress * 10F, (1F - progress) * 10F)), Set.of(), false);
        }
        // A null result or an exception marks the name invalid for this poser, so the failure is
        // cached rather than repeated.
        Set<String> invalid = INVALID_CLIPS.computeIfAbsent(preview.poser, ignored -> new HashSet<>());
        if (invalid.contains(name)) return null;
        try {
            ActiveAnimation animation = preview.poser.getAnimation(preview.state, name, preview.state.getRuntime());
            if (animation == null) invalid.add(name);
            return animation;
        } catch (RuntimeException | LinkageError ignored) { invalid.add(name); return null; }
    }

    /**
     * Families are the middle dot segment of each bedrock pose animation name, e.g.
     * "animation.x.idle" gives "x". Matching files are parsed and every key with three dot
     * segments and a known family becomes "bedrock:family:rest". Unreadable or malformed files are
     * skipped silently, and the immutable result is cached per poser.
     */
    private static Set<String> rawClips(PosableModel poser) {
        return RAW_CLIPS.computeIfAbsent(poser, key -> {
            Set<String> families = new HashSet<>(), names = new TreeSet<>();
            for (Pose pose : key.getPoses().values())
                for (PoseAnimation effect : pose.getAnimations())
                    if (effect instanceof BedrockPoseAnimation bedrock) {
                        String[] parts = bedrock.getAnimation().getName().split("\\.", 3);
                        if (parts.length == 3) families.add(parts[1]);
                    }
            Map<ResourceLocation, Resource> resources = Minecraft.getInstance().getResourceManager().listResources("bedrock/pokemon/animations", id -> {
                String file = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
                // 15 is the length of ".animation.json", so this strips the suffix to get the
                // family name.
                return file.endsWith(".animation.json") && families.contains(file.substring(0, file.length() - 15));
            });
            for (Resource resource : resources.values())
                try (BufferedReader reader = resource.openAsReader()) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonObject animations = root.getAsJsonObject("animations");
                    if (animations == null) continue;
                    for (String name : animations.keySet()) {
                        String[] parts = name.split("\\.", 3);
                        if (parts.length == 3 && families.contains(parts[1])) names.add("bedrock:" + parts[1] + ":" + parts[2]);
                    }
                } catch (IOException | RuntimeException ignored) {}
            return Set.copyOf(names);
        });
    }

    /**
     * Returns false when motion is off or no preview exists, and true once drawn. The whole model
     * runs on elapsed = max(0, tick) × speed, while the clip keeps its own time, (tick −
     * startTick) × speed. Before startTick, or after a non-looping clip ends, no clip is added and
     * only the pose shows.
     */
    static boolean render(GuiGraphics context, Entity target, BattlePresentationData.PokemonAnimation motion, float tick, float yaw) {
        if (!motion.enabled()) return false;
        Preview preview = prepare(target, motion.pose());
        if (preview == null) return false;
        ClockState state = preview.state;
        // The state is reused across frames, so the previous frame's animations are removed first.
        state.getActiveAnimations().clear(); state.setPrimaryAnimation(null);
        float elapsed = Math.max(0F, tick) * motion.speed();
        ActiveAnimation clip = resolve(preview, motion.clip());
        if (clip != null && tick >= motion.startTick()) {
            // Duration in seconds times 20 gives ticks. Example: a 1.5 s clip lasts 30 ticks; with
            // startTick 10, speed 1, tick 45 and loop on, ownTick is 35 % 30 = 5.
            float duration = clip.getDuration() * 20F;
            float ownTick = (tick - motion.startTick()) * motion.speed();
            if (motion.loop() && Float.isFinite(duration) && duration > 0.01F) ownTick %= duration;
            // Clips with zero or non-finite duration are added regardless of ownTick.
            if (ownTick < duration || duration <= 0F || !Float.isFinite(duration)) {
                // start runs while the clock reads elapsed − ownTick, and the clock then moves to
                // elapsed, so the clip began ownTick ticks before this frame. Example: elapsed 45
                // and ownTick 5 start it at 40.
                state.time(elapsed - ownTick);
                clip.start(state);
                if (clip instanceof PrimaryAnimation primary) state.setPrimaryAnimation(primary); else state.getActiveAnimations().add(clip);
            }
        }
        state.time(elapsed);
        VaryingModelRepository repo = VaryingModelRepository.INSTANCE; ResourceLocation species = ResourceLocation.parse(preview.data.species());
        ResourceLocation texture = repo.getTexture(species, state);
        // The context is set again, now with the texture resolved for the current state.
        preview.model.setPresentationContext(state, preview.data, species, texture); preview.model.setupEntityTypeContext(target); preview.model.getContext().put(RenderContext.Companion.getDO_QUIRKS(), false);
        PoseStack stack = context.pose(); stack.pushPose();
        // The finally block resets the poser's colour to opaque white and its layer context, and
        // pops the stack even if drawing throws, since the poser comes from the shared repository.
        try {
            // Y rotation of 180 − yaw, with X and Y scaled negatively and Z positively by the
            // species scale.
            stack.mulPose(Axis.YP.rotationDegrees(180F - yaw)); stack.scale(-preview.data.scale(), -preview.data.scale(), preview.data.scale());
            MultiBufferSource buffers = BattlePresentationTint.wrap(context.bufferSource());
            preview.poser.setLayerContext(buffers, state, repo.getLayers(species, state));
            // Limb swing and age are both derived from elapsed, so the walk cycle follows the same
            // presentation clock as the clip.
            preview.model.setupAnim(target, elapsed * 0.06F, 0.65F, elapsed, 0F, 0F);
            stack.translate(0D, -1.5D, 0D); VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutout(texture));
            // 0xf000f0 is full-bright packed light, and flush draws the buffered geometry
            // immediately.
            preview.model.renderToBuffer(stack, consumer, 0xf000f0, OverlayTexture.NO_OVERLAY, 0xffffffff); context.flush();
            return true;
        } finally { preview.poser.setRed(1F); preview.poser.setGreen(1F); preview.poser.setBlue(1F); preview.poser.setAlpha(1F); preview.poser.resetLayerContext(); stack.popPose(); }
    }

    private BattlePresentationPokemonMotion() {}

    /**
     * Its time comes only from time() calls, not from an entity. time splits a tick count into
     * whole age and fraction, e.g. 12.75 becomes age 12 and partial 0.75.
     */
    private static final class ClockState extends PosableState {
        final WeakReference<Entity> proxy; final SchedulingTracker tracker = new SchedulingTracker();
        ClockState(Entity proxy) { this.proxy = new WeakReference<>(proxy); }
        public Entity getEntity() { return proxy.get(); }
        public SchedulingTracker getSchedulingTracker() { return tracker; }
        @Override public void updatePartialTicks(float ticks) { setCurrentPartialTicks(ticks); }
        void time(float ticks) { setAge((int) Math.floor(ticks)); setCurrentPartialTicks(ticks - (float) Math.floor(ticks)); }
    }

    /**
     * Per-entity bundle; data and poser are reassigned by each prepare call, while state and model
     * persist.
     */
    private static final class Preview {
        final WeakReference<Entity> proxy; final ClockState state; final PresentationPokemonModel model = new PresentationPokemonModel(); CobbleNpcData data; PosableModel poser;
        Preview(Entity proxy) { this.proxy = new WeakReference<>(proxy); state = new ClockState(proxy); }
    }

    private static final class CustomNpcAccess {
        /**
         * Requires a living entity that passes the NPC check and whose NPC data is enabled.
         */
        static boolean supports(Entity entity) { return entity instanceof LivingEntity target && CobbleNpcActorData.isNpc(target) && CobbleNpcData.fromNpc(target).enabled(); }
        static CobbleNpcData data(Entity entity) { return CobbleNpcData.fromNpc((LivingEntity)entity); }
    }
}

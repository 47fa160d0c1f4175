/*
 * Draws styled Poké Balls. It swaps their textures, can replace the native model with an imported
 * one posed like it, and adds coloured boxes on the lid and bottom bones. Two static
 * access-ordered caches keep baked imported models keyed by their JSON and baked boxes keyed by
 * size, and each cache drops its least recently used entry when full. Each instance serves one
 * editor preview: renderPreview clears and refills its surface, atlas and handle matrices, and
 * pick reads them back, so picking always reflects the last preview drawn.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.TexturedModel;
import com.cobblemon.mod.common.client.render.models.blockbench.pose.Bone;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.PokeBallDesigns;
import net.pelrevel.cobblenpc.PokeBallGeometry;
import net.pelrevel.cobblenpc.PokeBallSurface;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class PokeBallStyleRenderer {
    private static final ResourceLocation WHITE = texture("white");

    private record BoxSize(float width, float height, float depth) {
    }

    /**
     * Access order puts the least recently used box first, which is the entry the eviction in box
     * removes.
     */
    private static final Map<BoxSize, ModelPart> BOXES =
            new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Failed bakes are stored as Optional.empty, so a broken model JSON is not baked again every
     * frame while it stays cached.
     */
    private static final LinkedHashMap<String, Optional<ModelPart>> MODELS =
            new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Reused across frames and rebuilt only when the level or the ball id changes.
     */
    private EmptyPokeBallEntity preview;
    private String previewBall;
    /**
     * Collects the vertices drawn in the preview, each tagged with a part index, or -1 for the
     * ball itself, so pick can hit-test screen points.
     */
    final PokeBallSurface surface = new PokeBallSurface();
    PokeBallPaintTextures.Atlas atlas;
    /**
     * Pose of the selected part after its translation but before its rotation; localHandle holds
     * the pose after rotation. Both stay null when no selected part is drawn.
     */
    Matrix4f handle;
    Matrix4f localHandle;

    private static ResourceLocation skin(PokeBallDesigns.Style style) {
        return style.skin().isEmpty() ? null : texture(style.skin());
    }

    /**
     * Priority order: the style's thrown texture if the resource exists, then its preset skin,
     * then the ball's own texture.
     */
    private static ResourceLocation thrownTexture(
            ResourceLocation original, PokeBallDesigns.Style style) {
        if (!style.thrownTexture().isEmpty()) {
            ResourceLocation texture =
                    ResourceLocation.parse(style.thrownTexture());
            if (Minecraft.getInstance().getResourceManager().getResource(texture).isPresent())
                return texture;
        }
        ResourceLocation preset = skin(style);
        return preset == null ? original : preset;
    }

    /**
     * Null input gives null. Otherwise the paint layer is resolved on top of the chosen base
     * texture.
     */
    public static ResourceLocation styledTexture(ResourceLocation original,
                                                 PokeBallDesigns.Style style) {
        if (original == null) return null;
        ResourceLocation preset = thrownTexture(original, style);
        return PokeBallPaintTextures.resolve(preset, style.paint());
    }

    private static ModelPart imported(String json) {
        Optional<ModelPart> result = MODELS.computeIfAbsent(json, model -> {
            try {
                ModelPart root =
                        TexturedModel.Companion.from(model).create().bakeRoot();
                // Walking the rig rejects models that lack a required bone.
                ModelPart part = root;
                for (String name : PokeBallGeometry.RIG)
                    part = part.getChild(name);
                return Optional.of(root);
            } catch (RuntimeException invalid) {
                CobbleNpcMod.LOGGER.warn(
                        "Could not bake imported Pok\u00e9 Ball model", invalid);
                return Optional.empty();
            }
        });
        // Runs after insertion, and the new entry is the most recently used one, so a cap of 32
        // evicts an older model and never the one just baked.
        if (MODELS.size() > 32) MODELS.pollFirstEntry();
        return result.orElse(null);
    }

    static boolean canImport(String model) {
        return imported(model) != null;
    }

    /**
     * Returns false when the style has no model or its model failed to bake, which tells the
     * caller to draw the native model. Otherwise each rig bone, walked as a chain of children,
     * copies the native bone's pose by name, so lid opening carries over to the imported shape.
     */
    public static boolean renderImported(PosableModel nativeModel,
                                         PokeBallDesigns.Style style,
                                         PoseStack matrices,
                                         VertexConsumer output,
                                         int light, int overlay, int color) {
        if (style.model().isEmpty()) return false;
        ModelPart root = imported(style.model());
        if (root == null) return false;
        ModelPart part = root;
        Map<String, ModelPart> posed = nativeModel.getRelevantPartsByName();
        for (String name : PokeBallGeometry.RIG) {
            part = part.getChild(name);
            ModelPart original = posed.get(name);
            if (original != null) part.copyFrom(original);
        }
        root.render(matrices, output, light, overlay, color);
        return true;
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("dochi_cobblemon_editor",
                "textures/pokeball_styles/" + name + ".png");
    }

    /**
     * Draws parts without preview capture: no instance is passed, and selected is -1, so no handle
     * is recorded.
     */
    public static void renderParts(
            PosableModel model, PokeBallDesigns.Style style, PoseStack matrices,
            MultiBufferSource buffers, int light) {
        if (style.parts().isEmpty()) return;
        renderBone(model.getRootPart(), "", style,
                matrices, buffers, light, null, -1);
    }

    /**
     * Walks the bone tree depth first. Each bone's transform is pushed, and popped in finally, so
     * children inherit their parent's pose and a thrown render cannot leave the stack unbalanced.
     * Parts attach only under bones named "bottom" or "lid", and part.lid() chooses which.
     */
    private static void renderBone(
            Bone bone, String name, PokeBallDesigns.Style style,
            PoseStack matrices, MultiBufferSource buffers, int light,
            PokeBallStyleRenderer preview, int selected) {
        matrices.pushPose();
        try {
            bone.transform(matrices);
            if (name.equals("bottom") || name.equals("lid")) {
                boolean lid = name.equals("lid");
                for (int index = 0; index < style.parts().size(); index++) {
                    PokeBallDesigns.Part part = style.parts().get(index);
                    if (part.lid() != lid) continue;
                    matrices.pushPose();
                    try {
                        // Part coordinates are in pixels, 1/16 block, with x and y negated and lid
                        // parts offset by 4 pixels. A lid part at (2, 4, 4) becomes a translation
                        // of (-0.125, 0, 0).
                        matrices.translate(
                                -part.x() / 16.0F,
                                ((lid ? 4 : 0) - part.y()) / 16.0F,
                                (part.z() - (lid ? 4 : 0)) / 16.0F);
                        if (preview != null && index == selected)
                            preview.handle = new Matrix4f(matrices.last().pose());
                        // Applies Z, then Y, then X, with Y and X negated to match the negated
                        // axes of the translation.
                        matrices.mulPose(new Quaternionf().rotationZYX(
                                radians(part.rotateZ()),
                                radians(-part.rotateY()),
                                radians(-part.rotateX())));
                        if (preview != null && index == selected)
                            preview.localHandle = new Matrix4f(matrices.last().pose());
                        VertexConsumer output = buffers.getBuffer(
                                RenderType.entityCutoutNoCull(WHITE));
                        // Only in a preview: wraps the buffer so this part's vertices are recorded
                        // under its index for picking.
                        if (preview != null)
                            output = new PokeBallVertexCapture(output, preview.surface, index);
                        // Drawn with a plain white texture so the part's RGB is the visible
                        // colour. The OR forces full alpha whatever the stored rgb holds.
                        box(part).render(matrices, output, light,
                                OverlayTexture.NO_OVERLAY,
                                0xFF000000 | part.rgb());
                    } finally {
                        matrices.popPose();
                    }
                }
            }
            for (Map.Entry<String, Bone> child : bone.getChildren().entrySet())
                renderBone(child.getValue(), child.getKey(), style,
                        matrices, buffers, light, preview, selected);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Boxes are centred on the origin, so the translation in renderBone places the part's centre.
     * Baked boxes are shared by every part with the same width, height and depth.
     */
    private static ModelPart box(PokeBallDesigns.Part part) {
        BoxSize size = new BoxSize(part.width(), part.height(), part.depth());
        ModelPart result = BOXES.get(size);
        if (result != null) return result;
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("cube",
                CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-part.width() / 2f, -part.height() / 2f,
                                -part.depth() / 2f, part.width(), part.height(),
                                part.depth()),
                PartPose.ZERO);
        result = LayerDefinition.create(mesh, 64, 64).bakeRoot();
        BOXES.put(size, result);
        if (BOXES.size() > 256) BOXES.remove(BOXES.keySet().iterator().next());
        return result;
    }

    /**
     * Returns false, without drawing, when there is no level, the ball id is unknown, the entity
     * has no posable state, or the model, lid or texture is missing. State from the previous frame
     * has already been reset by then.
     */
    boolean renderPreview(GuiGraphics gui, String ball,
                          PokeBallDesigns.Style style, int cx, int cy,
                          int pixelScale, float yaw, float pitch, boolean open,
                          int selected) {
        surface.clear();
        atlas = null;
        handle = null;
        localHandle = null;
        ClientLevel world = Minecraft.getInstance().level;
        ResourceLocation id = ResourceLocation.parse(ball);
        PokeBall type = PokeBalls.getPokeBall(id);
        if (world == null || type == null) return false;
        if (preview == null || preview.level() != world
                || !ball.equals(previewBall)) {
            preview = new EmptyPokeBallEntity(world);
            preview.setPokeBall(type);
            previewBall = ball;
        }
        if (!(preview.getDelegate() instanceof PosableState state)) return false;
        VaryingModelRepository repository = VaryingModelRepository.INSTANCE;
        PosableModel model = repository.getPoser(id, state);
        if (model == null) return false;
        ModelPart lid = model.getRelevantPartsByName().get("lid");
        if (lid == null) return false;
        ResourceLocation baseTexture =
                thrownTexture(repository.getTextureNoSubstitute(id, state), style);
        if (baseTexture == null) return false;
        // The atlas lets pick ignore transparent texels of the base texture.
        atlas = PokeBallPaintTextures.atlas(baseTexture);
        ResourceLocation texture =
                PokeBallPaintTextures.resolve(baseTexture, style.paint());

        // Resets the model to its default pose so the lid angle saved next is the rest angle. The
        // finally block restores it after the temporary open rotation.
        model.setDefault();
        float lidPitch = lid.xRot;
        PoseStack matrices = gui.pose();
        // Flushes pending GUI drawing before the lighting is switched for the 3D model.
        gui.flush();
        matrices.pushPose();
        Lighting.setupForEntityInInventory();
        try {
            // Opens the lid by 100 degrees for this draw only.
            if (open) lid.xRot -= radians(100.0F);
            // Z 500 lifts the model above the rest of the GUI. The negative Z scale flips depth
            // for the GUI's coordinate system.
            matrices.translate(cx, cy, 500.0F);
            matrices.scale(pixelScale, pixelScale, -pixelScale);
            matrices.mulPose(Axis.XP.rotationDegrees(pitch));
            matrices.mulPose(Axis.YP.rotationDegrees(yaw));
            matrices.translate(0.0, 0.25, 0.0);
            RenderContext context = new RenderContext();
            context.put(RenderContext.Companion.getPOSABLE_STATE(), state);
            context.put(RenderContext.Companion.getTEXTURE(), texture);
            context.put(RenderContext.Companion.getASPECTS(), preview.getAspects());
            MultiBufferSource.BufferSource buffers = gui.bufferSource();
            PokeBallVertexCapture output =
                    new PokeBallVertexCapture(
                    buffers.getBuffer(RenderType.entityCutout(texture)),
                    surface, -1);
            // 15728880 is full-bright packed light. An imported model replaces the native root
            // render, and parts are drawn on the native bones in either case.
            if (!renderImported(model, style, matrices, output,
                    15728880, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF))
                model.getRootPart().render(context, matrices, output,
                        15728880, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
            if (!style.parts().isEmpty())
                renderBone(model.getRootPart(), "", style, matrices,
                        buffers, 15728880, this, selected);
            // Flushes while entity lighting is still active; the finally block then restores item
            // lighting.
            gui.flush();
            return true;
        } finally {
            lid.xRot = lidPitch;
            matrices.popPose();
            Lighting.setupFor3DItems();
        }
    }

    /**
     * A pixel counts as a hit when no atlas is known or the atlas marks it solid.
     */
    PokeBallSurface.Hit pick(double x, double y) {
        return surface.pick(x, y,
                pixel -> atlas == null || atlas.solid(pixel));
    }

    private static float radians(float angle) {
        return (float) Math.toRadians(angle);
    }
}

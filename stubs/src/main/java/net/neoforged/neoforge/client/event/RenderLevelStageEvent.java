// Stand-in for NeoForge's RenderLevelStageEvent: posted at each stage of drawing the world, with the matrices and camera of the frame.
package net.neoforged.neoforge.client.event;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f modelViewMatrix, Matrix4f projectionMatrix,
            DeltaTracker partialTick, Camera camera, Frustum frustum) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    /** A point in the frame where the event is posted, named after what has just been drawn. */
    public static final class Stage {
        /**
         * This stub defines only this one stage, while NeoForge's Stage also has others, such as
         * AFTER_SKY, AFTER_PARTICLES and AFTER_LEVEL, posted at other points of the frame.
         */
        public static final Stage AFTER_ENTITIES = new Stage("after_entities");

        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

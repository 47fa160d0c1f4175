/*
 * Draws a configured particle effect into a GUI rectangle by running real client particles in a
 * private, replayable simulation rather than in the world. Each draw call checks whether the
 * effect, level or time has moved on incompatibly and, if so, restarts from a new origin at the
 * player's position. It then advances the simulation to the current tick, emitting particles from
 * the effect's layers, and projects every visible particle through a matrix built from the
 * presentation region. Particles are grouped by texture atlas and each group is drawn as one quad
 * batch. Failures are kept as a message for error() instead of being thrown.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.BattlePresentationRegion;
import net.pelrevel.cobblenpc.PresentationParticleGeometry;
import net.pelrevel.cobblenpc.PresentationParticles;
import net.pelrevel.cobblenpc.mixin.client.PresentationParticleFactoryAccessor;
import net.pelrevel.cobblenpc.mixin.client.PresentationParticlePhysicsAccessor;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

final class PresentationParticleRenderer {
  private final PresentationParticleSimulation<Particle> simulation = new PresentationParticleSimulation<>();
  private final ViewCamera camera = new ViewCamera();
  /**
   * Caches resolved particle options by "id data" so parsing and codec decoding happen once per
   * distinct key; the cache is emptied by clear().
   */
  private final Map<String, ParticleOptions> options = new HashMap<>();
  private PresentationParticles snapshot;
  private String error = "";
  /**
   * Linked so atlases are drawn in first-seen order; lists are emptied and reused each frame
   * rather than removed.
   */
  private final Map<ResourceLocation, List<Particle>> batches = new LinkedHashMap<>();
  private Object world;
  /**
   * World origin of the simulation, taken from the player's position at the last reset; every
   * emitted particle and the camera are placed relative to it.
   */
  private double ox, oy, oz;

  void clear() {
    simulation.clear();
    options.clear();
    snapshot = null;
    batches.clear();
    world = null;
    error = "";
  }

  String error() { return error; }

  void draw(GuiGraphics context, PresentationParticles effect, BattlePresentationRegion region,
      float time, int x, int y, int w, int h, int presentationDuration) {
    var client = Minecraft.getInstance();
    if (client.level == null || client.player == null || effect.layers.isEmpty()) { clear(); return; }
    // Restart when the effect content changes, the level changes, or time jumps back before the
    // last simulated tick, because the simulation only runs forward.
    if (!effect.sameContent(snapshot) || world != client.level || (int) time < simulation.processed()) {
      clear(); snapshot = effect.copy(); world = client.level;
      ox = client.player.getX(); oy = client.player.getY(); oz = client.player.getZ();
    }
    // While this scope is active, particles routed through PresentationParticleScope.capture go
    // through accept into the simulation, so particles created during ticking join the same run.
    PresentationParticleScope.enter(p -> accept(p, simulation::add));
    try {
      simulation.advance((int) time, effect.durationTicks, new PresentationParticleSimulation.Driver<>() {
        @Override public void tick(Particle particle) { particle.tick(); }
        @Override public boolean alive(Particle particle) { return particle.isAlive(); }
        @Override public void emit(int tick, Consumer<Particle> output) { emitParticles(effect, tick, output); }
      });
      // Yaw is interpolated linearly across the presentation, with progress clamped to 0..1; for
      // yaw 0, endYaw 90, time 50 and duration 100 it is 45.
      float yaw = region.yaw()
          + (region.endYaw() - region.yaw()) * Math.max(0, Math.min(1, time / presentationDuration));
      camera.place(ox, oy, oz, yaw, region.pitch());
      // Pending GUI geometry is flushed first so it is not drawn after, or mixed into, the
      // particle batches.
      context.flush();
      Matrix4f matrix = new Matrix4f(context.pose().last().pose());
      // The fitting extent is the horizontal diagonal of the region, or 14 when no region is
      // present; for sizeX 3 and sizeZ 4 it is 5.
      float extent = region.present()
          ? (float) Math.sqrt(region.sizeX() * region.sizeX() + region.sizeZ() * region.sizeZ())
          : 14f;
      // Scale fits both width and height with a 2-unit margin; with extent 5, sizeY 2, w 200 and h
      // 150 the candidates are 200/7≈28.6 and 150/7.25≈20.7, so 20.7 times zoom is used.
      float scale = Math.min(w / (extent + 2f), h / ((region.present() ? region.sizeY() : 6) + extent * .65f + 2f))
          * region.zoom();
      // Y is scaled negatively because GUI Y grows downward while world Y grows upward; z 240
      // lifts the drawing above earlier GUI layers.
      matrix.translate(x + w * (.5f + region.offsetX()), y + h * (.55f + region.offsetY()), 240)
          .scale(scale, -scale, scale)
          .rotateX((float) Math.toRadians(region.pitch()))
          .rotateY((float) Math.toRadians(yaw));
      if (region.present()) {
        // Shifts by half the region size so the region's centre, rather than the origin corner,
        // sits at the view's pivot point.
        matrix.translate(-region.sizeX() / 2f, -region.sizeY() / 2f, -region.sizeZ() / 2f);
      }
      for (var batch : batches.values()) batch.clear();
      for (Particle particle : simulation.visible(false)) {
        // Particles whose render type has no supported atlas, such as NO_RENDER, still simulate
        // but are never drawn.
        ResourceLocation atlas = atlas(particle.getRenderType());
        if (atlas != null) batches.computeIfAbsent(atlas, unused -> new ArrayList<>()).add(particle);
      }
      // Depth testing and depth writes are off so translucent particles blend in draw order; the
      // finally block restores the defaults even if rendering throws.
      RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      try (var ignored = new PresentationParticleCullScope()) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        for (var batch : batches.entrySet()) {
          if (batch.getValue().isEmpty()) continue;
          RenderSystem.setShaderTexture(0, batch.getKey());
          BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
              DefaultVertexFormat.POSITION_TEX_COLOR);
          Projected projected = new Projected(buffer, matrix);
          // Particle.render takes its offsets from the camera position, which is the simulation
          // origin, and Projected then maps them into GUI space.
          for (Particle particle : batch.getValue()) particle.render(projected, camera, simulation.partial(time));
          var built = buffer.build();
          if (built != null) BufferUploader.drawWithShader(built);
        }
      } finally {
        RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.depthMask(true); RenderSystem.enableDepthTest();
      }
    } catch (RuntimeException e) {
      // Falls back to the exception's class name when it has no message, so error() is not left
      // empty after a failure.
      error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    } finally { PresentationParticleScope.leave(); }
  }

  /**
   * Emits one tick's particles for all layers that are active on that tick, sharing a budget of
   * 2048 new particles per tick and stopping completely once the simulation holds 4096.
   */
  private void emitParticles(PresentationParticles effect, int tick, Consumer<Particle> output) {
    int budget = 2048;
    var client = Minecraft.getInstance();
    for (int index = 0; index < effect.layers.size(); index++) {
      var layer = effect.layers.get(index);
      if (!layer.emits(tick)) continue;
      var emission = layer.at(tick);
      ParticleOptions particle;
      try {
        // A layer whose particle cannot be resolved records the error and is skipped, while later
        // layers still emit.
        particle = resolve(emission);
      } catch (RuntimeException e) {
        error = e.getMessage();
        continue;
      }
      // Seeded from tick and layer index (tick 2, index 1 gives 63) so a replay after a reset
      // produces the same positions and velocities.
      var random = new Random(31L * tick + index);
      // Count is clamped to 1..32 per point, and spread and speed to ±8.
      int count = Math.max(1, Math.min(32, emission.integer("count", 1)));
      double spread = bounded(emission.decimal("spread", 0), 8);
      double speed = bounded(emission.decimal("speed", 0), 8);
      for (var point : PresentationParticleGeometry.points(emission)) {
        for (int i = 0; i < count; i++) {
          // Returns instead of continuing, so once the budget runs out no later layer emits on
          // this tick.
          if (budget-- <= 0 || simulation.size() >= 4096) return;
          Particle p = ((PresentationParticleFactoryAccessor) client.particleEngine).presentation$create(particle,
              ox + point.x() + bounded(emission.decimal("offsetX", 0), 64)
                  + random.nextGaussian() * spread,
              oy + point.y() + bounded(emission.decimal("offsetY", 0), 64)
                  + random.nextGaussian() * spread,
              oz + point.z() + bounded(emission.decimal("offsetZ", 0), 64)
                  + random.nextGaussian() * spread,
              bounded(emission.decimal("velocityX", 0), 8) + random.nextGaussian() * speed,
              bounded(emission.decimal("velocityY", 0), 8) + random.nextGaussian() * speed,
              bounded(emission.decimal("velocityZ", 0), 8) + random.nextGaussian() * speed);
          accept(p, output);
        }
      }
    }
  }

  /**
   * Ignores null, then accepts particles that have a supported atlas or render nothing; any other
   * render type is dropped and reported through error.
   */
  private void accept(Particle particle, Consumer<Particle> output) {
    if (particle == null) return;
    ((PresentationParticlePhysicsAccessor) particle).presentation$physics(false);
    if (atlas(particle.getRenderType()) == null && particle.getRenderType() != ParticleRenderType.NO_RENDER) {
      error = "Unsupported particle renderer: " + particle.getClass().getSimpleName();
    } else output.accept(particle);
  }

  private ParticleOptions resolve(PresentationParticles.Emission emission) {
    String id = emission.text("particleId", "minecraft:end_rod");
    String data = emission.text("particleData", "");
    String key = id + " " + data;
    // computeIfAbsent stores nothing when the mapping throws, so an invalid key is attempted again
    // on each emission.
    return options.computeIfAbsent(key, unused -> {
      var identifier = ResourceLocation.tryParse(id);
      if (identifier == null || !BuiltInRegistries.PARTICLE_TYPE.containsKey(identifier)) {
        throw new IllegalArgumentException("Unknown particle: " + id);
      }
      var type = BuiltInRegistries.PARTICLE_TYPE.get(identifier);
      try {
        // For block-style particles, data not starting with "{" is treated as a block state
        // string, with stone used when it is blank.
        if ((id.equals("minecraft:block") || id.equals("minecraft:falling_dust")
            || id.equals("minecraft:block_marker")) && !data.startsWith("{")) {
          return new BlockParticleOption((ParticleType) type,
              BattlePresentationRegionRenderer.state(data.isBlank() ? "minecraft:stone" : data));
        }
        // Other data is parsed as SNBT, or an empty tag when blank, and decoded with the particle
        // type's codec using the level's registries.
        var tag = data.isBlank() ? new CompoundTag() : TagParser.parseTag(data);
        return (ParticleOptions) ((ParticleType) type).codec().codec()
            .parse(Minecraft.getInstance().level.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag)
            .getOrThrow();
      } catch (Exception e) {
        throw new IllegalArgumentException("Invalid particle options: " + id, e);
      }
    });
  }

  /**
   * Clamps to ±maximum and turns NaN or infinity into 0; bounded(100, 64) is 64.
   */
  private static double bounded(double value, double maximum) {
    return Double.isFinite(value) ? Math.max(-maximum, Math.min(maximum, value)) : 0;
  }

  /**
   * Maps render types that draw from the block or particle atlas to that atlas texture; any other
   * type returns null.
   */
  private static ResourceLocation atlas(ParticleRenderType type) {
    if (type == ParticleRenderType.TERRAIN_SHEET) {
      return ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    }
    return type == ParticleRenderType.PARTICLE_SHEET_OPAQUE
        || type == ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT
        || type == ParticleRenderType.PARTICLE_SHEET_LIT
        ? ResourceLocation.withDefaultNamespace("textures/atlas/particles.png") : null;
  }

  private static final class ViewCamera extends Camera {
    /**
     * Sets position and rotation on a camera that is never attached to an entity, so particle
     * billboards face the presentation view instead of the player's.
     */
    void place(double x, double y, double z, float yaw, float pitch) {
      setPosition(x, y, z);
      setRotation(yaw, -pitch);
      rotation().identity()
          .rotateY((float) Math.toRadians(-yaw))
          .rotateX((float) Math.toRadians(-pitch));
    }
  }

  /**
   * Passes vertices through the projection matrix; UV1, UV2 and normal are dropped because the
   * POSITION_TEX_COLOR format has no such elements.
   */
  private record Projected(VertexConsumer out, Matrix4f matrix) implements VertexConsumer {
    public VertexConsumer addVertex(float x, float y, float z) {
      out.addVertex(matrix, x, y, z);
      return this;
    }
    public VertexConsumer setColor(int r, int g, int b, int a) { out.setColor(r, g, b, a); return this; }
    public VertexConsumer setUv(float u, float v) { out.setUv(u, v); return this; }
    public VertexConsumer setUv1(int u, int v) { return this; }
    public VertexConsumer setUv2(int u, int v) { return this; }
    public VertexConsumer setNormal(float x, float y, float z) { return this; }
  }
}

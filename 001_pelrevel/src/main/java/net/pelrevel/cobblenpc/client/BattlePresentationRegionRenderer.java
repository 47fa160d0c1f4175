/*
 * Draws a captured block region and a burst of spinning block fragments as 3D models inside a GUI
 * screen. prepare turns a region's palette strings into block states, fills a Snapshot that
 * answers world-style block queries for the renderer, and keeps only cells that could show a face;
 * draw then reuses that cached list each frame and only rebuilds when the region's lists or size
 * change. Both drawing paths wrap their work in begin and end, which flush pending GUI geometry
 * and switch between 3D and flat item lighting. All cache fields are static, so every caller
 * shares one prepared region at a time.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.cobblenpc.BattlePresentationRegion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

final class BattlePresentationRegionRenderer {
    private BattlePresentationRegionRenderer() {}

    /**
     * Palette list the cachedStates were built from, compared by reference so parsing runs again
     * only when a different list instance arrives.
     */
    private static List<String> cachedPalette;
    private static List<BlockState> cachedStates = List.of();
    private static BattlePresentationRegion cachedRegion;
    private static Snapshot snapshot;
    private static List<RenderCell> visibleCells = List.of();

    /**
     * Does nothing when the region reports it is not present; otherwise the region must have been
     * valid for prepare, since prepare runs first and replaces the shared cache.
     */
    static void draw(GuiGraphics context, BattlePresentationRegion region, float progress, int x, int y, int w, int h) {
        if (!region.present()) return;
        prepare(region);
        PoseStack matrices = context.pose();
        begin(context);
        matrices.pushPose();
        try {
            // Horizontal diagonal of the region, so the fit holds at any yaw; for a 4x3x4 region
            // this is sqrt(32), about 5.66 blocks, giving a width budget of 7.66 blocks and a
            // height budget of 3 + 3.68 + 2 = 8.68 blocks.
            float extent = (float) Math.sqrt(region.sizeX() * region.sizeX() + region.sizeZ() * region.sizeZ());
            float fit = Math.min(w / (extent + 2f), h / (region.sizeY() + extent * 0.65f + 2f));
            float scale = fit * region.zoom();
            matrices.translate(x + w * (0.5f + region.offsetX()), y + h * (0.55f + region.offsetY()), 240f);
            // Negative Y flips the GUI's downward Y axis so blocks render upright.
            matrices.scale(scale, -scale, scale);
            matrices.mulPose(Axis.XP.rotationDegrees(region.pitch()));
            // Progress is clamped to 0..1 and interpolates linearly from yaw to endYaw, so
            // progress 0.5 with yaw 0 and endYaw 90 gives 45 degrees.
            matrices.mulPose(Axis.YP.rotationDegrees(region.yaw() + (region.endYaw() - region.yaw()) * Math.max(0f, Math.min(1f, progress))));
            // Applied last, so it moves the region's centre to the origin before the rotations act
            // and the region spins about its middle.
            matrices.translate(-region.sizeX() / 2f, -region.sizeY() / 2f, -region.sizeZ() / 2f);
            for (RenderCell cell : visibleCells) {
                int cx = cell.pos().getX(), cy = cell.pos().getY(), cz = cell.pos().getZ();
                matrices.pushPose();
                try {
                    matrices.translate(cx, cy, cz);
                    if (cell.state().getRenderShape() != RenderShape.INVISIBLE) block(context, cell.state());
                    if (!cell.state().getFluidState().isEmpty()) {
                        VertexConsumer vertices = context.bufferSource()
                                .getBuffer(ItemBlockRenderTypes.getRenderLayer(cell.state().getFluidState()));
                        // The block renderer adds a chunk-local offset to liquid vertices;
                        // FluidVertices receives the same low four bits of the position and
                        // subtracts them, so liquid lands on the cell origin already set by
                        // translate.
                        Minecraft.getInstance().getBlockRenderer().renderLiquid(cell.pos(), snapshot,
                                new FluidVertices(vertices, matrices.last(), cx & 15, cy & 15, cz & 15),
                                cell.state(), cell.state().getFluidState());
                    }
                } finally { matrices.popPose(); }
            }
            // Draws the buffered geometry while 3D lighting is still active, before end restores
            // flat lighting.
            context.flush();
        } finally {
            matrices.popPose();
            end(context);
        }
    }

    /**
     * Rebuilds the Snapshot and visibleCells only when the palette or cells list is a different
     * instance or a size changed; equal contents in new list objects still trigger a rebuild,
     * while a new region object with the same lists and size is skipped.
     */
    static void prepare(BattlePresentationRegion region) {
        if (cachedRegion != null && cachedRegion.palette() == region.palette()
                && cachedRegion.cells() == region.cells()
                && cachedRegion.sizeX() == region.sizeX()
                && cachedRegion.sizeY() == region.sizeY()
                && cachedRegion.sizeZ() == region.sizeZ()) return;
        if (cachedPalette != region.palette()) {
            cachedPalette = region.palette();
            cachedStates = cachedPalette.stream().map(BattlePresentationRegionRenderer::state).toList();
        }
        cachedRegion = region;
        snapshot = new Snapshot(region, cachedStates);
        // Cell positions are flat indices x + sx * (y + sy * z); with sx 4 and sy 3, position 17
        // decodes to x 1, y 1, z 1.
        int sx = region.sizeX(), sy = region.sizeY(), sz = region.sizeZ(), plane = sx * sy;
        boolean[] opaque = new boolean[sx * sy * sz];
        ArrayList<RenderCell> candidates = new ArrayList<>();
        for (BattlePresentationRegion.Cell c : region.cells()) {
            BlockState state = cachedStates.get(c.state());
            // Cells with no model and no fluid add nothing to draw and stay non-opaque, so they
            // never hide a neighbour.
            if (state.getRenderShape() == RenderShape.INVISIBLE && state.getFluidState().isEmpty()) continue;
            BlockPos pos = new BlockPos(c.position() % sx, c.position() / sx % sy, c.position() / plane);
            candidates.add(new RenderCell(pos, state));
            // Only full, solid, non-fluid model blocks count as occluders; anything else leaves
            // its neighbours exposed.
            opaque[c.position()] = state.getRenderShape() == RenderShape.MODEL
                    && state.getFluidState().isEmpty() && state.isSolidRender(snapshot, pos)
                    && !state.hasLargeCollisionShape();
        }
        // Skip interior cells whose six neighbours are all opaque; none of their faces can be seen.
        ArrayList<RenderCell> visible = new ArrayList<>();
        for (RenderCell c : candidates) {
            int x = c.pos().getX(), y = c.pos().getY(), z = c.pos().getZ(), i = x + sx * (y + sy * z);
            // Cells on the outer shell of the box are always kept because their outward neighbours
            // lie outside the array, and the bounds checks also keep the neighbour indices in
            // range.
            if (!opaque[i] || x <= 0 || x >= sx - 1 || y <= 0 || y >= sy - 1 || z <= 0 || z >= sz - 1
                    || !(opaque[i - 1] && opaque[i + 1] && opaque[i - sx] && opaque[i + sx]
                    && opaque[i - plane] && opaque[i + plane])) visible.add(c);
        }
        // Stored as an unmodifiable copy so draw iterates a fixed list even if prepare runs again
        // later.
        visibleCells = List.copyOf(visible);
    }

    private record RenderCell(BlockPos pos, BlockState state) {}

    /**
     * Animates 14 fragments of one block type rising and falling on alternating sides; tick drives
     * the whole animation, so a caller moving tick forward plays it and a fixed tick freezes it.
     */
    static void fragments(
            GuiGraphics context, String blockId, float tick, int x, int y, int w, int h
    ) {
        // A blank id falls back to stone; an unknown id renders as air through state.
        BlockState material = state(blockId.isBlank() ? "minecraft:stone" : blockId.trim());
        begin(context);
        PoseStack m = context.pose();
        m.pushPose();
        try {
            float scale = Math.min(w / 14f, h / 9f);
            m.translate(x + w / 2f, y + h * .8f, 240f);
            m.scale(scale, -scale, scale);
            for (int i = 0; i < 14; i++) {
                // Each fragment starts 1.3 ticks after the previous one and is drawn for 60 ticks
                // of its own age.
                float age = tick - i * 1.3f;
                if (age < 0 || age > 60) continue;
                int side = i % 2 == 0 ? -1 : 1;
                // Parabolic height: fragment 0 climbs at 0.19 per tick, peaks near age 19 at about
                // 1.8, and drops below -2 around age 47, after which it is skipped.
                float py = age * (.19f + (i % 4) * .018f) - .005f * age * age;
                if (py < -2) continue;
                m.pushPose();
                m.translate(side * (1.2f + age * (.018f + (i % 3) * .009f)), py, (i % 5) - 2);
                m.mulPose(Axis.YP.rotationDegrees(age * (i % 2 == 0 ? 2 : -3) + i * 31));
                m.mulPose(Axis.ZP.rotationDegrees(age * 1.5f + i * 17));
                float size = .16f + (i % 4) * .07f;
                // Centres the unit block on the pivot so the rotations spin it in place.
                m.scale(size, size, size); m.translate(-.5f, -.5f, -.5f);
                block(context, material); m.popPose();
            }
            context.flush();
        } finally { m.popPose(); end(context); }
    }

    /**
     * Parses an id with an optional bracketed property list, such as an oak log id followed by
     * [axis=y]; unknown blocks, unparsable ids and any runtime exception give air, and properties
     * the block lacks or values it rejects are skipped, leaving the default.
     */
    static BlockState state(String encoded) {
        try {
            int start = encoded.indexOf('['); ResourceLocation id = ResourceLocation.tryParse(start < 0 ? encoded : encoded.substring(0, start));
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return Blocks.AIR.defaultBlockState();
            BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
            // Properties are read only when the string also ends with a closing bracket; otherwise
            // the block's default state is returned.
            if (start >= 0 && encoded.endsWith("]")) for (String entry : encoded.substring(start + 1, encoded.length() - 1).split(",")) {
                String[] pair = entry.split("=", 2);
                if (pair.length == 2) {
                    Property<?> property = state.getBlock().getStateDefinition().getProperty(pair[0]);
                    if (property != null) state = property(state, property, pair[1]);
                }
            }
            return state;
        } catch (RuntimeException invalid) { return Blocks.AIR.defaultBlockState(); }
    }

    /**
     * Generic helper that ties the parsed value's type to the property so setValue type-checks; an
     * unparsable value returns the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState property(
            BlockState state, Property<T> property, String value
    ) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }

    /**
     * Flushes earlier GUI geometry so it is drawn before the buffer clear and the 3D lighting
     * change, which would otherwise affect it.
     */
    private static void begin(GuiGraphics context) {
        context.flush();
        RenderSystem.clear(256, Minecraft.ON_OSX);
        Lighting.setupFor3DItems();
    }

    /**
     * Mirror of begin: draw what is buffered, restore flat item lighting, and clear again so later
     * GUI drawing starts from a fresh buffer.
     */
    private static void end(GuiGraphics context) {
        context.flush(); Lighting.setupForFlatItems(); RenderSystem.clear(256, Minecraft.ON_OSX);
    }

    /**
     * Renders with a fixed packed light value and no overlay, so region lighting does not affect
     * these blocks.
     */
    private static void block(GuiGraphics context, BlockState state) {
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
                state, context.pose(), context.bufferSource(), 0x00F000F0, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Read-only view of the region for the liquid renderer; any position outside the box or
     * without a cell reads as air, and it holds no block entities.
     */
    private static final class Snapshot implements BlockAndTintGetter {
        private final BlockState[] states;
        private final int sx, sy, sz;
        Snapshot(BattlePresentationRegion region, List<BlockState> palette) {
            sx = region.sizeX(); sy = region.sizeY(); sz = region.sizeZ();
            states = new BlockState[sx * sy * sz];
            for (BattlePresentationRegion.Cell c : region.cells())
                states[c.position()] = palette.get(c.state());
        }
        public BlockState getBlockState(BlockPos p) {
            int x = p.getX(), y = p.getY(), z = p.getZ();
            if (x < 0 || x >= sx || y < 0 || y >= sy || z < 0 || z >= sz)
                return Blocks.AIR.defaultBlockState();
            BlockState state = states[x + sx * (y + sy * z)];
            return state == null ? Blocks.AIR.defaultBlockState() : state;
        }
        public FluidState getFluidState(BlockPos p) { return getBlockState(p).getFluidState(); }
        public BlockEntity getBlockEntity(BlockPos p) { return null; }
        public float getShade(Direction d, boolean shade) {
            // With shading on, bottom faces get 0.5, top faces 1.0 and side faces 0.8; with
            // shading off every face gets 1.0.
            return shade ? d == Direction.DOWN ? 0.5F : d == Direction.UP ? 1.0F : 0.8F : 1.0F;
        }
        /**
         * Uses the live level's light engine, so it assumes a client level is loaded while
         * rendering.
         */
        public LevelLightEngine getLightEngine() { return Minecraft.getInstance().level.getLightEngine(); }
        /**
         * Reports full brightness on every light layer at every position.
         */
        public int getBrightness(LightLayer type, BlockPos p) { return 15; }
        /**
         * One fixed tint for every position and resolver.
         */
        public int getBlockTint(BlockPos p, ColorResolver resolver) { return 0x3F76E4; }
        public int getHeight() { return 32; }
        public int getMinBuildHeight() { return 0; }
    }

    /**
     * Forwards vertices to the real buffer, applying the cell's pose and removing the offset
     * passed in at construction.
     */
    private record FluidVertices(VertexConsumer out, PoseStack.Pose matrix, int x, int y, int z)
            implements VertexConsumer {
        @Override public VertexConsumer addVertex(float px, float py, float pz) {
            out.addVertex(matrix, px - x, py - y, pz - z); return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            out.setColor(r, g, b, a); return this;
        }
        @Override public VertexConsumer setUv(float u, float v) { out.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { out.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) {
            // Ignores the lightmap coordinates from the renderer and always writes 240, 240, so
            // liquids do not depend on the snapshot's light values.
            out.setUv2(240, 240); return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            out.setNormal(matrix, x, y, z); return this;
        }
    }
}

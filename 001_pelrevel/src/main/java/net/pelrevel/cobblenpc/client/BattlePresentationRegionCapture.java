/*
 * Copies the box between two corners of the client level into a BattlePresentationRegion made of
 * sizes, a palette of block-state strings, and cells pairing a flat index with a palette index.
 * Air and blocks with block entities are skipped. Every limit breach, including unloaded or
 * out-of-height positions, throws IllegalArgumentException with a short reason word.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import net.pelrevel.cobblenpc.BattlePresentationRegion;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

final class BattlePresentationRegionCapture {
    /**
     * Loops run z outermost and x innermost, matching the flat index x + y·sizeX + z·sizeX·sizeY.
     * For a 4×3×2 box, cell (1,2,1) gets 1 + 8 + 12 = 21.
     */
    static BattlePresentationRegion capture(ClientLevel level, BlockPos first, BlockPos second) {
        if (level == null) throw new IllegalArgumentException("world");
        int sizeX = edge(first.getX(), second.getX()), sizeY = edge(first.getY(), second.getY()), sizeZ = edge(first.getZ(), second.getZ());
        BlockPos origin = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        LinkedHashMap<String, Integer> palette = new LinkedHashMap<>(); ArrayList<BattlePresentationRegion.Cell> cells = new ArrayList<>();
        for (int z = 0; z < sizeZ; z++) for (int y = 0; y < sizeY; y++) for (int x = 0; x < sizeX; x++) {
            BlockPos pos = origin.offset(x, y, z);
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)) throw new IllegalArgumentException("unloaded");
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.hasBlockEntity()) continue;
            String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            // Properties are sorted so the same state always gives the same palette string.
            if (!state.getValues().isEmpty()) {
                ArrayList<String> values = new ArrayList<>();
                state.getValues().forEach((property, value) -> values.add(property.getName() + "=" + value.toString().toLowerCase(Locale.ROOT)));
                values.sort(String::compareTo);
                name += "[" + String.join(",", values) + "]";
            }
            // Palette indices follow first appearance; size is read before insertion, so the first
            // name gets 0.
            int index = palette.computeIfAbsent(name, ignored -> palette.size());
            // Allows at most 512 distinct states and 32768 stored cells.
            if (palette.size() > 512) throw new IllegalArgumentException("states");
            if (cells.size() == 32768) throw new IllegalArgumentException("blocks");
            cells.add(new BattlePresentationRegion.Cell(x + y * sizeX + z * sizeX * sizeY, index));
        }
        if (cells.isEmpty()) throw new IllegalArgumentException("empty");
        // The trailing floats are fixed defaults. Source keeps the corners exactly as passed,
        // unsorted, plus the dimension id.
        return new BattlePresentationRegion(sizeX, sizeY, sizeZ, new ArrayList<>(palette.keySet()), cells, -25.0F, 25.0F, 1.0F, 0.0F, 0.0F, -25.0F, new BattlePresentationRegion.Source(first.getX(), first.getY(), first.getZ(), second.getX(), second.getY(), second.getZ(), level.dimension().location().toString()));
    }

    /**
     * Inclusive edge length, e.g. 3 and 10 give 8. Long arithmetic keeps extreme coordinates from
     * overflowing, and any edge over 128 throws.
     */
    private static int edge(int first, int second) {
        long size = Math.abs((long)first - second) + 1L;
        if (size > 128L) throw new IllegalArgumentException("edge");
        return (int)size;
    }

    private BattlePresentationRegionCapture() {}
}

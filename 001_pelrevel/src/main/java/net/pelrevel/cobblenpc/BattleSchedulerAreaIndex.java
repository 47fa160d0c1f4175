package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The switched-on scheduler areas, bucketed by dimension and 16-block column so the area tick only
 * tests the few areas a player's column can touch. An area (at most 128 blocks a side) sits in
 * every column it overlaps; candidates still have to be checked against the full box.
 * Server-thread only.
 */
final class BattleSchedulerAreaIndex {
    private static final int CELL_SHIFT = 4;

    private record Cell(String dimension, int x, int z) {
    }

    record Entry(String path, BattleSchedulerData data) {
    }

    private final Map<Cell, List<Entry>> cells = new HashMap<>();
    private int size;

    /**
     * The maximum edges use nextDown, so a box ending exactly on a column boundary does not reach
     * into the next column (maxX 32.0 stays in column 1).
     */
    void add(String path, BattleSchedulerData data) {
        Entry entry = new Entry(path, data);
        BattleSchedulerData.Bounds area = data.area;
        int minX = (int) Math.floor(area.minX()) >> CELL_SHIFT;
        int maxX = (int) Math.floor(Math.nextDown(area.maxX())) >> CELL_SHIFT;
        int minZ = (int) Math.floor(area.minZ()) >> CELL_SHIFT;
        int maxZ = (int) Math.floor(Math.nextDown(area.maxZ())) >> CELL_SHIFT;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                cells.computeIfAbsent(new Cell(data.dimension, x, z), key -> new ArrayList<>()).add(entry);
            }
        }
        size++;
    }

    /** Areas in the column holding (x, z), in the order they were added. */
    List<Entry> candidates(String dimension, double x, double z) {
        return cells.getOrDefault(new Cell(dimension, (int) Math.floor(x) >> CELL_SHIFT,
                (int) Math.floor(z) >> CELL_SHIFT), List.of());
    }

    /** The number of areas added, not of columns. */
    int size() {
        return size;
    }

    void clear() {
        cells.clear();
        size = 0;
    }
}

/*
 * Samples per-frame timing for the shop screen when the JVM system property
 * dochi_rpg_maker.shopPerformanceDiagnostics is true; otherwise every method returns at once. A
 * caller brackets each frame with beginFrame and endFrame, chaining mark calls in between. Each
 * mark adds the time since the previous timestamp to a stage and returns the new timestamp.
 * Samples fill fixed arrays indexed by sampleCount. A report is attempted one second after opening
 * and then fifteen seconds after each report, or sooner when the arrays fill, and finish sends a
 * final one. Reports are formatted and appended to a file on a single low-priority daemon thread.
 */
package net.pelrevel.dce.core.client;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorMod;

final class ShopPerformanceRecorder {
    enum Stage {
        CACHE_REBUILD,
        CACHE_COMPOSITE,
        PREPARE,
        BACKDROP,
        HEADER_SEARCH,
        NPC_RENDER,
        ITEM_ROWS,
        ITEM_ROW_CHROME,
        ITEM_ROW_PRODUCT_ICON,
        ITEM_ROW_TEXT_TIMER,
        ITEM_ROW_QUANTITY_PRICE,
        ITEM_ROW_BUTTONS,
        NAV_DESCRIPTION,
        TRANSACTION,
        INVENTORY,
        WIDGETS_TOOLTIP,
        SELL_SCREEN
    }

    private static final boolean ENABLED =
            Boolean.getBoolean("dochi_rpg_maker.shopPerformanceDiagnostics");
    /**
     * Maximum number of frames kept per report window.
     */
    private static final int CAPACITY = 8192;
    private static final long FIRST_REPORT_NANOS = 1_000_000_000L;
    private static final long NEXT_REPORT_NANOS = 15_000_000_000L;
    private static final ThreadMXBean THREADS = ENABLED ? ManagementFactory.getThreadMXBean() : null;
    /**
     * One worker with a queue of eight. When the queue is full, the oldest pending report is
     * discarded, so the render thread never blocks on logging.
     */
    private static final ThreadPoolExecutor WRITER = ENABLED
            ? new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8),
                    runnable -> {
                        Thread thread = new Thread(runnable, "dochi-shop-performance-log");
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    },
                    new ThreadPoolExecutor.DiscardOldestPolicy())
            : null;

    /**
     * One row per Stage and one column per frame slot. mark adds to the current slot, so a stage
     * timed several times in one frame is summed.
     */
    private final long[][] stageNanos = ENABLED ? new long[Stage.values().length][CAPACITY] : null;
    private final long[] frameNanos = ENABLED ? new long[CAPACITY] : null;
    private final long[] cpuNanos = ENABLED ? new long[CAPACITY] : null;
    private final long openedNanos = ENABLED ? System.nanoTime() : 0L;
    private long reportStartedNanos = openedNanos;
    /**
     * The first report becomes due one second after opening. Later reports are due fifteen seconds
     * after the previous one.
     */
    private long nextReportNanos = openedNanos + FIRST_REPORT_NANOS;
    private long frameStartedNanos;
    private long frameStartedCpuNanos;
    private int sampleCount;
    private String mode = "buy";
    private boolean finished;

    long beginFrame(String currentMode) {
        if (!ENABLED) {
            return 0L;
        }
        frameStartedNanos = System.nanoTime();
        frameStartedCpuNanos = currentThreadCpuTime();
        // A null or blank mode becomes "buy". The mode of the latest frame labels the whole
        // report.
        mode = currentMode == null || currentMode.isBlank() ? "buy" : currentMode;
        return frameStartedNanos;
    }

    long mark(Stage stage, long stageStartedNanos) {
        if (!ENABLED) {
            return stageStartedNanos;
        }
        long now = System.nanoTime();
        // Once the buffer is full, stage times are dropped until a report resets sampleCount.
        // Negative spans count as zero.
        if (sampleCount < CAPACITY && stage != null) {
            stageNanos[stage.ordinal()][sampleCount] += Math.max(0L, now - stageStartedNanos);
        }
        return now;
    }

    void endFrame(int buyItems, int sellItems, boolean customGui, boolean npcRendered) {
        if (!ENABLED) {
            return;
        }
        long now = System.nanoTime();
        if (sampleCount < CAPACITY) {
            frameNanos[sampleCount] = Math.max(0L, now - frameStartedNanos);
            long cpuNow = currentThreadCpuTime();
            // -1 marks CPU time as unavailable. stats skips negative values.
            cpuNanos[sampleCount] = cpuNow >= 0L && frameStartedCpuNanos >= 0L
                    ? Math.max(0L, cpuNow - frameStartedCpuNanos)
                    : -1L;
            sampleCount++;
        }
        // A due report is skipped while fewer than 30 frames are stored. The window then keeps
        // growing and is checked again on every later frame. A full buffer of 8192 always passes
        // this check.
        if (sampleCount >= CAPACITY || now >= nextReportNanos) {
            if (sampleCount >= 30) {
                submitReport(now, "buy_items=" + buyItems + " sell_items=" + sellItems
                        + " custom_gui=" + customGui + " npc_rendered=" + npcRendered);
            }
        }
    }

    void finish(int buyItems, int sellItems, boolean customGui, boolean npcRendered) {
        // finished makes the final report a one-time event, even if finish is called again.
        if (!ENABLED || finished) {
            return;
        }
        finished = true;
        long now = System.nanoTime();
        if (sampleCount > 0) {
            submitReport(now, "closed=true buy_items=" + buyItems + " sell_items=" + sellItems
                    + " custom_gui=" + customGui + " npc_rendered=" + npcRendered);
        }
    }

    /**
     * The samples are copied and the arrays reset on the calling thread, so the writer only ever
     * sees a private snapshot.
     */
    private void submitReport(long now, String metadata) {
        int count = sampleCount;
        // Clamped to at least one nanosecond, so the FPS division never divides by zero.
        long elapsed = Math.max(1L, now - reportStartedNanos);
        long[] frames = Arrays.copyOf(frameNanos, count);
        long[] cpus = Arrays.copyOf(cpuNanos, count);
        long[][] stages = new long[stageNanos.length][];
        for (int i = 0; i < stageNanos.length; i++) {
            stages[i] = Arrays.copyOf(stageNanos[i], count);
            Arrays.fill(stageNanos[i], 0L);
        }
        Arrays.fill(frameNanos, 0L);
        Arrays.fill(cpuNanos, 0L);
        sampleCount = 0;
        reportStartedNanos = now;
        nextReportNanos = now + NEXT_REPORT_NANOS;
        String reportMode = mode;
        long age = now - openedNanos;
        WRITER.execute(() -> appendReport(buildReport(
                reportMode, metadata, age, elapsed, frames, cpus, stages)));
    }

    private static String buildReport(String mode, String metadata, long ageNanos, long elapsedNanos,
                                      long[] frames, long[] cpus, long[][] stages) {
        StringBuilder out = new StringBuilder(1400);
        out.append("\n=== NPC SHOP PERFORMANCE ").append(Instant.now()).append(" ===\n");
        out.append("mode=").append(mode)
                .append(" screen_age_s=").append(decimal(ageNanos / 1_000_000_000D))
                .append(" sample_s=").append(decimal(elapsedNanos / 1_000_000_000D))
                .append(" frames=").append(frames.length)
                .append(" observed_fps=").append(decimal(frames.length * 1_000_000_000D / elapsedNanos))
                .append(' ').append(metadata).append('\n');
        out.append("frame ").append(stats(frames)).append('\n');
        // The CPU line is omitted when the first sample reports -1 for unsupported CPU timing.
        if (cpus.length > 0 && cpus[0] >= 0L) {
            out.append("render_thread_cpu ").append(stats(cpus)).append('\n');
        }
        Stage[] values = Stage.values();
        for (int i = 0; i < values.length; i++) {
            // Stages with no positive sample in this window are left out of the report.
            if (hasPositive(stages[i])) {
                out.append("stage.").append(values[i].name().toLowerCase(Locale.ROOT))
                        .append(' ').append(stats(stages[i])).append('\n');
            }
        }
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        out.append("heap_used_mib=").append(decimal(heap.getUsed() / 1_048_576D))
                .append(" heap_committed_mib=").append(decimal(heap.getCommitted() / 1_048_576D));
        long gcCount = 0L;
        long gcMillis = 0L;
        // GC counts and times are totals since the JVM started, not for this window. Undefined
        // values of -1 are clamped to zero.
        List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean collector : collectors) {
            gcCount += Math.max(0L, collector.getCollectionCount());
            gcMillis += Math.max(0L, collector.getCollectionTime());
        }
        out.append(" gc_total_count=").append(gcCount).append(" gc_total_ms=").append(gcMillis).append('\n');
        return out.toString();
    }

    private static String stats(long[] values) {
        // Negative entries, such as unavailable CPU times, are excluded, and the rest are sorted
        // ascending for the percentiles.
        long[] sorted = Arrays.stream(values).filter(value -> value >= 0L).sorted().toArray();
        if (sorted.length == 0) {
            return "n/a";
        }
        double sum = 0D;
        for (long value : sorted) {
            sum += value;
        }
        return "avg_ms=" + decimal(sum / sorted.length / 1_000_000D)
                + " p50_ms=" + decimal(percentile(sorted, 0.50) / 1_000_000D)
                + " p95_ms=" + decimal(percentile(sorted, 0.95) / 1_000_000D)
                + " p99_ms=" + decimal(percentile(sorted, 0.99) / 1_000_000D)
                + " max_ms=" + decimal(sorted[sorted.length - 1] / 1_000_000D);
    }

    private static long percentile(long[] sorted, double percentile) {
        // Nearest-rank index. Example: for 100 samples, p95 uses index ceil(95) - 1 = 94. For a
        // single sample, every percentile uses index 0.
        int index = (int) Math.ceil(sorted.length * percentile) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
    }

    private static boolean hasPositive(long[] values) {
        for (long value : values) {
            if (value > 0L) {
                return true;
            }
        }
        return false;
    }

    private static String decimal(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale is.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static long currentThreadCpuTime() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : -1L;
    }

    private static void appendReport(String report) {
        try {
            // Writes to editorRoot/debug/shop_performance.log, creating the directories on every
            // write and appending to existing content.
            Path file = DochiEditorPaths.editorRoot().resolve("debug").resolve("shop_performance.log");
            Files.createDirectories(file.getParent());
            Files.writeString(file, report, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException exception) {
            DochiGameEditorMod.log("[DRM_SHOP_PERF] writer.failed type="
                    + exception.getClass().getSimpleName() + " message=" + exception.getMessage());
        }
    }
}

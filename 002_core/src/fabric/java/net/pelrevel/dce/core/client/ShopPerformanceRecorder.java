/*
 * Records how long each shop frame and each stage within it takes, but only when a JVM system
 * property is set; otherwise every method returns at once and the buffers stay null. The caller
 * calls beginFrame, then mark after each stage, passing the timestamp the previous call returned,
 * then endFrame, and finish when the screen closes. Samples go into fixed arrays indexed by
 * sampleCount. A report copies and clears those arrays on the calling thread. A single
 * low-priority daemon thread then formats the report and appends it to a log file.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorMod;

/** Per-frame shop timing, enabled by a JVM system property and written to a log by a background thread. */
@Environment(EnvType.CLIENT)
final class ShopPerformanceRecorder {
    @Environment(EnvType.CLIENT)
    enum Stage { CACHE_REBUILD, CACHE_COMPOSITE, PREPARE, BACKDROP, HEADER_SEARCH,
        NPC_RENDER, ITEM_ROWS, ITEM_ROW_CHROME, ITEM_ROW_PRODUCT_ICON, ITEM_ROW_TEXT_TIMER,
        ITEM_ROW_QUANTITY_PRICE, ITEM_ROW_BUTTONS, NAV_DESCRIPTION, TRANSACTION, INVENTORY,
        WIDGETS_TOOLTIP, SELL_SCREEN }
    /**
     * Boolean.getBoolean is true only when the property holds "true", ignoring case.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("dochi_rpg_maker.shopPerformanceDiagnostics");
    /**
     * At most this many frames fit in one report; later frames are dropped until a report empties
     * the buffers.
     */
    private static final int CAPACITY = 8192;
    /**
     * The first report comes after 1 s and later ones every 15 s, each still needing at least 30
     * frames.
     */
    private static final long FIRST_REPORT_NANOS = 1_000_000_000L;
    private static final long NEXT_REPORT_NANOS = 15_000_000_000L;
    private static final ThreadMXBean THREADS =
            ENABLED ? ManagementFactory.getThreadMXBean() : null;
    /**
     * One writer thread with a queue of 8 tasks; when the queue is full, the oldest waiting report
     * is dropped so the render thread never blocks.
     */
    private static final ThreadPoolExecutor WRITER = ENABLED ? new ThreadPoolExecutor(
            1,1,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(8),runnable -> {
                Thread thread=new Thread(runnable,"dochi-shop-performance-log");
                thread.setDaemon(true); thread.setPriority(Thread.MIN_PRIORITY); return thread;},
            new ThreadPoolExecutor.DiscardOldestPolicy()) : null;
    /**
     * Indexed by stage ordinal, then frame number; a stage marked twice in one frame has both
     * durations summed.
     */
    private final long[][] stageNanos =
            ENABLED ? new long[Stage.values().length][CAPACITY] : null;
    private final long[] frameNanos = ENABLED ? new long[CAPACITY] : null;
    private final long[] cpuNanos = ENABLED ? new long[CAPACITY] : null;
    private final long openedNanos = ENABLED ? System.nanoTime() : 0L;
    private long reportStartedNanos = openedNanos;
    private long nextReportNanos = openedNanos + FIRST_REPORT_NANOS;
    private long frameStartedNanos, frameStartedCpuNanos;
    private int sampleCount;
    private String mode = "buy";
    private boolean finished;

    long beginFrame(String currentMode) {
        if (!ENABLED) return 0L;
        frameStartedNanos=System.nanoTime();
        frameStartedCpuNanos=currentThreadCpuTime();
        mode=currentMode == null || currentMode.isBlank() ? "buy" : currentMode;
        return frameStartedNanos;
    }

    /**
     * Returns the current time, which the caller passes as the start of the next stage; a null
     * stage just moves the timestamp forward. Example: begin at t0, mark(PREPARE, t0) at t1 stores
     * t1 - t0 and returns t1.
     */
    long mark(Stage stage, long stageStartedNanos) {
        if (!ENABLED) return stageStartedNanos;
        long now=System.nanoTime();
        if (sampleCount < CAPACITY && stage != null) {
            stageNanos[stage.ordinal()][sampleCount]+=Math.max(0L,now-stageStartedNanos);
        }
        return now;
    }

    void endFrame(int buyItems, int sellItems, boolean customGui, boolean npcRendered) {
        if (!ENABLED) return;
        long now=System.nanoTime();
        // Once the buffers are full, the frame is not stored, but the report check below still
        // runs and empties them.
        if (sampleCount < CAPACITY) {
            frameNanos[sampleCount]=Math.max(0L,now-frameStartedNanos);
            long cpuNow=currentThreadCpuTime();
            // -1 marks CPU time as unknown, either because the platform lacks it or because the
            // start reading failed; stats skips negative values.
            cpuNanos[sampleCount]=cpuNow >= 0L && frameStartedCpuNanos >= 0L
                    ? Math.max(0L,cpuNow-frameStartedCpuNanos) : -1L;
            sampleCount++;
        }
        // Fewer than 30 frames never make a report, so at under 30 fps the first report waits past
        // the 1 s mark.
        if ((now >= nextReportNanos || sampleCount >= CAPACITY) && sampleCount >= 30) {
            submitReport(now,
                    "buy_items="+buyItems+" sell_items="+sellItems
                            +" custom_gui="+customGui+" npc_rendered="+npcRendered);
        }
    }

    void finish(int buyItems, int sellItems, boolean customGui, boolean npcRendered) {
        // The finished flag makes repeat calls do nothing; leftover samples go out with
        // closed=true.
        if (!ENABLED || finished) return;
        finished=true;
        long now=System.nanoTime();
        if (sampleCount > 0) submitReport(now,
                "closed=true buy_items="+buyItems+" sell_items="+sellItems
                        +" custom_gui="+customGui+" npc_rendered="+npcRendered);
    }

    /**
     * Copying the filled prefix and clearing the arrays here means the writer thread only reads
     * private copies while new frames refill the buffers; elapsed is at least 1 ns so the fps
     * division cannot divide by zero.
     */
    private void submitReport(long now, String metadata) {
        int count=sampleCount;
        long elapsed=Math.max(1L,now-reportStartedNanos);
        long[] frames=Arrays.copyOf(frameNanos,count), cpus=Arrays.copyOf(cpuNanos,count);
        long[][] copiedStages=new long[stageNanos.length][];
        for (int stage=0; stage < stageNanos.length; stage++) {
            copiedStages[stage]=Arrays.copyOf(stageNanos[stage],count);
            Arrays.fill(stageNanos[stage],0L);
        }
        Arrays.fill(frameNanos,0L); Arrays.fill(cpuNanos,0L); sampleCount=0;
        reportStartedNanos=now; nextReportNanos=now+NEXT_REPORT_NANOS;
        // Mode and age are captured now, because later frames change mode before the writer runs.
        String reportMode=mode; long age=now-openedNanos;
        WRITER.execute(() -> appendReport(buildReport(reportMode, metadata, age, elapsed,
                frames, cpus, copiedStages)));
    }

    private static String buildReport(String mode, String metadata, long ageNanos,
            long elapsedNanos, long[] frames, long[] cpus, long[][] stages) {
        StringBuilder out=new StringBuilder(1400);
        out.append("\n=== NPC SHOP PERFORMANCE ").append(Instant.now()).append(" ===\n");
        out.append("mode=").append(mode).append(" screen_age_s=")
                .append(decimal(ageNanos/1_000_000_000.0)).append(" sample_s=")
                .append(decimal(elapsedNanos/1_000_000_000.0))
                .append(" frames=").append(frames.length)
                .append(" observed_fps=")
                .append(decimal(frames.length*1_000_000_000.0/elapsedNanos))
                .append(' ').append(metadata).append('\n');
        out.append("frame ").append(stats(frames)).append('\n');
        // The CPU line is left out when the first sample is -1, which happens when thread CPU time
        // is unsupported.
        if (cpus.length > 0 && cpus[0] >= 0L) out.append("render_thread_cpu ").append(stats(cpus)).append('\n');
        Stage[] values=Stage.values();
        for (int index=0; index < values.length; index++) {
            // A stage with no positive sample was never timed in this window and gets no line.
            if (hasPositive(stages[index])) out.append("stage.")
                    .append(values[index].name().toLowerCase(Locale.ROOT)).append(' ')
                    .append(stats(stages[index])).append('\n');
        }
        MemoryUsage heap=ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        out.append("heap_used_mib=").append(decimal(heap.getUsed()/1_048_576.0))
                .append(" heap_committed_mib=").append(decimal(heap.getCommitted()/1_048_576.0));
        // Collection counts and times are totals since the JVM started, summed over all
        // collectors; the -1 a collector returns for an unknown value is counted as 0.
        long gcCount=0L,gcMillis=0L;
        List<GarbageCollectorMXBean> collectors=ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean collector : collectors) {
            gcCount+=Math.max(0L,collector.getCollectionCount());
            gcMillis+=Math.max(0L,collector.getCollectionTime());
        }
        out.append(" gc_total_count=").append(gcCount).append(" gc_total_ms=")
                .append(gcMillis).append('\n');
        return out.toString();
    }

    private static String stats(long[] values) {
        // Negative entries (unknown CPU time) are removed before averaging and ranking.
        long[] sorted=Arrays.stream(values).filter(value -> value >= 0L).sorted().toArray();
        if (sorted.length == 0) return "n/a";
        double sum=0.0;
        for (long value : sorted) sum+=value;
        return "avg_ms="+decimal(sum/sorted.length/1_000_000.0)
                +" p50_ms="+decimal(percentile(sorted,0.50)/1_000_000.0)
                +" p95_ms="+decimal(percentile(sorted,0.95)/1_000_000.0)
                +" p99_ms="+decimal(percentile(sorted,0.99)/1_000_000.0)
                +" max_ms="+decimal(sorted[sorted.length-1]/1_000_000.0);
    }

    private static long percentile(long[] sorted, double percentile) {
        // Nearest-rank percentile: with 100 samples, p95 gives ceil(95) - 1 = index 94; with 1
        // sample every percentile is index 0.
        int index=(int)Math.ceil(sorted.length*percentile)-1;
        return sorted[Math.max(0,Math.min(sorted.length-1,index))];
    }

    private static boolean hasPositive(long[] values) {
        for (long value : values) if (value>0L) return true; return false;
    }

    private static String decimal(double value) { return String.format(Locale.ROOT,"%.3f",value); }

    private static long currentThreadCpuTime() {
        return THREADS.isCurrentThreadCpuTimeSupported()?THREADS.getCurrentThreadCpuTime():-1L;
    }

    /**
     * Runs on the writer thread; errors are logged rather than thrown, so the writer thread keeps
     * serving later reports.
     */
    private static void appendReport(String report) {
        try {
            Path file=DochiEditorPaths.editorRoot().resolve("debug")
                    .resolve("shop_performance.log");
            Files.createDirectories(file.getParent());
            Files.writeString(file,report,StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException exception) {
            DochiGameEditorMod.log("[DRM_SHOP_PERF] writer.failed type="
                    +exception.getClass().getSimpleName()+" message="
                    +exception.getMessage());
        }
    }
}

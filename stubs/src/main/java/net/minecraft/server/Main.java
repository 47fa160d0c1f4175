// Stand-in for Minecraft's dedicated server main: boots the mod through the stand-in loader, logs one operator in and runs the lines typed on standard input as that operator's commands.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;

/**
 * {@code Main <server folder> [--player NAME] [--mod CLASS]}: the folder holds config/ and the
 * world (world/); it is made if missing. The mod is the {@code @Mod} class found beside
 * {@code META-INF/neoforge.mods.toml} on the class path unless {@code --mod} names it.
 *
 * <p>As the real server reads its console, a reader thread hands lines to the server thread,
 * which runs them between ticks at 20 ticks a second; here each line is a command of the logged-in
 * operator (a leading "/" is optional), so it goes through the mod's own command tree. What the
 * player is sent is printed ("[to NAME] ..."), and so are the payloads sent to it, as it has no
 * client attached. End of input or {@code stop} stops the server.
 */
public final class Main {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** Put on the queue by the reader at end of input. */
    private static final String END_OF_INPUT = new String("end of input");

    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String folder = null;
        String playerName = "Operator";
        String modClass = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--player" -> playerName = argument(args, ++i, "--player");
                case "--mod" -> modClass = argument(args, ++i, "--mod");
                default -> {
                    if (folder != null || args[i].startsWith("--")) {
                        usage("unexpected argument " + args[i]);
                    }
                    folder = args[i];
                }
            }
        }
        if (folder == null) {
            usage("no server folder given");
        }
        Path serverFolder = Path.of(folder).toAbsolutePath().normalize();
        Files.createDirectories(serverFolder);

        StandInLoader loader = StandInLoader.boot(Dist.DEDICATED_SERVER, serverFolder, modClass);
        loader.startServer();
        ServerPlayer player = loader.joinPlayer(playerName);
        System.out.println("Server started in " + serverFolder + "; " + playerName
                + " is logged in as an operator. Type commands; 'stop' or end of input stops the server.");
        printPayloads(loader, player);

        BlockingDeque<String> lines = new LinkedBlockingDeque<>();
        Thread reader = new Thread(() -> readLines(lines), "Server console handler");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        boolean running = true;
        while (running) {
            String line;
            while (running && (line = lines.poll()) != null) {
                if (line == END_OF_INPUT || line.strip().equals("stop") || line.strip().equals("/stop")) {
                    running = false;
                } else if (!line.isBlank()) {
                    System.out.println("> " + line.strip());
                    loader.runCommand(player, line);
                    printPayloads(loader, player);
                }
            }
            if (!running) {
                break;
            }
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                String next = lines.poll(wait, TimeUnit.NANOSECONDS);
                if (next != null) {
                    // A line came before the tick was due: run it now, tick when due.
                    lines.addFirst(next);
                    continue;
                }
            }
            loader.tick(1);
            printPayloads(loader, player);
            // A server that fell far behind does not try to catch up every missed tick.
            nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime() - 20 * TICK_NANOS);
        }
        System.out.println("Stopping the server");
        loader.stop();
        System.out.println("Server stopped");
    }

    private static void readLines(BlockingDeque<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException failure) {
            System.err.println("Console read failed: " + failure);
        }
        lines.add(END_OF_INPUT);
    }

    private static void printPayloads(StandInLoader loader, ServerPlayer player) {
        for (CustomPacketPayload payload : loader.drainPayloads(player)) {
            String text = String.valueOf(payload);
            if (text.length() > 300) {
                text = text.substring(0, 300) + "... (" + text.length() + " chars)";
            }
            System.out.println("[payload to " + player.getGameProfile().getName() + "] " + payload.type().id() + " " + text);
        }
    }

    private static String argument(String[] args, int index, String option) {
        if (index >= args.length) {
            usage(option + " needs a value");
        }
        return args[index];
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: Main <server folder> [--player NAME] [--mod CLASS]");
        System.exit(2);
    }
}

/*
 * Each pipeline fixes its storage mode at creation, and forEditor derives that mode from an editor
 * entity id. In server mode, each call forwards to the network layer and returns straight away. In
 * local mode, the work runs synchronously on the calling thread and only the receiver callbacks
 * are deferred through deliver. Local load and save hand out ids from a counter shared by all
 * pipelines. A successful local save or delete then runs a fresh list request, so the receiver
 * also gets the updated listing.
 */
package net.pelrevel.dce.core.client;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.Minecraft;

/**
 * Routes editor JSON list, load, save and delete requests either to the server
 * or to local storage, delivering local results to the receiver through the
 * client's task queue.
 */
public final class EditorJsonPipeline {
    /**
     * Shared by every pipeline, so local ids are unique per client session and start at 1.
     */
    private static final AtomicLong LOCAL_REQUEST_IDS = new AtomicLong();

    private final boolean serverAuthoritative;
    private final ServerJsonClientReceiver receiver;

    private EditorJsonPipeline(
            boolean serverAuthoritative,
            ServerJsonClientReceiver receiver) {
        this.serverAuthoritative =
                serverAuthoritative;
        // Rejects a null receiver at construction rather than at the first callback.
        this.receiver =
                Objects.requireNonNull(
                        receiver,
                        "receiver");
    }

    public static EditorJsonPipeline forEditor(
            int entityId,
            ServerJsonClientReceiver receiver) {
        boolean serverAuthoritative =
                ClientServerContext
                        .useServerJson(
                                entityId);
        // In local mode, the editor paths' server game root is pointed at the client's game
        // directory before any storage call is made.
        if (!serverAuthoritative) {
            Minecraft minecraft =
                    Minecraft.getInstance();
            if (minecraft != null) {
                DochiEditorPaths
                        .setServerGameRoot(
                                minecraft
                                        .gameDirectory
                                        .toPath());
            }
        }
        return new EditorJsonPipeline(
                serverAuthoritative,
                receiver);
    }

    /**
     * Creates a pipeline for a resolved storage mode.
     */
    public static EditorJsonPipeline forStorageMode(
            boolean serverAuthoritative,
            ServerJsonClientReceiver receiver) {
        return new EditorJsonPipeline(
                serverAuthoritative,
                receiver);
    }

    /**
     * Creates a pipeline that always sends requests to the server.
     */
    public static EditorJsonPipeline serverOnly(
            ServerJsonClientReceiver receiver) {
        return forStorageMode(true,
                receiver);
    }

    public boolean serverAuthoritative() {
        return serverAuthoritative;
    }

    public void requestList(String kind) {
        if (serverAuthoritative) {
            DochiGameEditorNetwork
                    .requestServerJsonList(
                            kind);
            return;
        }
        // The listing is read synchronously; only its delivery is deferred.
        List<String> entries =
                ServerJsonStorage.list(kind);
        deliver(() -> {
            // The cache is updated before the receiver runs, so the receiver sees the same list
            // through the cache.
            ClientServerJsonListCache.update(
                    kind, entries);
            receiver.receiveServerJsonList(
                    kind,
                    entries);
        });
    }

    public long requestLoad(
            String kind,
            String path) {
        if (serverAuthoritative) {
            return DochiGameEditorNetwork
                    .requestServerJsonLoad(
                            kind,
                            path);
        }
        long requestId =
                LOCAL_REQUEST_IDS
                        .incrementAndGet();
        try {
            String json =
                    ServerJsonStorage.load(
                            kind, path);
            // Both callbacks run in one task, so the load result always comes before the data.
            deliver(() -> {
                receiver
                        .receiveServerJsonLoadResult(
                                requestId,
                                kind,
                                path,
                                true,
                                json,
                                "loaded");
                receiver
                        .receiveServerJsonData(
                                kind,
                                path,
                                json);
            });
        } catch (IOException
                 | RuntimeException exception) {
            String message =
                    message(exception);
            deliver(() -> receiver
                    .receiveServerJsonLoadResult(
                            requestId,
                            kind,
                            path,
                            false,
                            "",
                            message));
        }
        // Local ids come from the shared counter; in server mode, the id is whatever the network
        // call returns.
        return requestId;
    }

    public long save(
            String kind,
            String path,
            String json) {
        if (serverAuthoritative) {
            return DochiGameEditorNetwork
                    .saveServerJson(
                            kind,
                            path,
                            json);
        }
        long requestId =
                LOCAL_REQUEST_IDS
                        .incrementAndGet();
        try {
            ServerJsonStorage.save(
                    kind, path, json);
            deliver(() -> receiver
                    .receiveServerJsonSaveResult(
                            requestId,
                            kind,
                            path,
                            true,
                            "saved"));
            // Refreshes the listing after a successful save; its delivery is queued after the save
            // result.
            requestList(kind);
        } catch (IOException
                 | RuntimeException exception) {
            String message =
                    message(exception);
            deliver(() -> receiver
                    .receiveServerJsonSaveResult(
                            requestId,
                            kind,
                            path,
                            false,
                            message));
        }
        return requestId;
    }

    public void delete(
            String kind,
            String path) {
        if (serverAuthoritative) {
            DochiGameEditorNetwork
                    .deleteServerJson(
                            kind, path);
            return;
        }
        try {
            ServerJsonStorage.delete(
                    kind, path);
            requestList(kind);
        } catch (IOException
                 | RuntimeException exception) {
            // Delete failures are only logged, and the receiver gets no callback.
            DochiGameEditorMod.log(
                    "local JSON delete failed: "
                            + kind + '/'
                            + path + ": "
                            + message(exception));
        }
    }

    private static String message(
            Throwable throwable) {
        // A null throwable gives a fixed text. A null or blank message falls back to the class's
        // simple name, so an IOException without a message yields "IOException".
        if (throwable == null) {
            return "unknown error";
        }
        String message =
                throwable.getMessage();
        return message == null
                || message.isBlank()
                ? throwable
                .getClass()
                .getSimpleName()
                : message;
    }

    private static void deliver(
            Runnable callback) {
        Minecraft minecraft =
                Minecraft.getInstance();
        // Without a client instance, the callback runs immediately on the calling thread;
        // otherwise it goes to the client's task queue.
        if (minecraft == null) {
            callback.run();
        } else {
            minecraft.tell(callback);
        }
    }
}

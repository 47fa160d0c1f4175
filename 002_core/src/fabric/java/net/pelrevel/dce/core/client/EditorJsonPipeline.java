/*
 * Routes editor JSON list, load, save and delete requests either to the server through
 * DochiGameEditorNetwork or to local ServerJsonStorage, chosen once per instance. In local mode,
 * results reach the receiver through deliver, which queues them on the client instance via
 * method_18858, or runs them at once when method_1551 returns null. In the queued case, callbacks
 * fire after the requesting method has returned. Load and save return request ids: in server mode
 * the ones from the network calls, otherwise ones from a shared counter starting at 1, which the
 * receiver gets back with each result.
 */
package net.pelrevel.dce.core.client;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class EditorJsonPipeline
{
    /**
     * Shared by all instances, so local ids stay distinct across pipelines in this client.
     */
    private static final AtomicLong LOCAL_REQUEST_IDS = new AtomicLong();

    private final boolean serverAuthoritative;
    private final ServerJsonClientReceiver receiver;

    private EditorJsonPipeline(boolean serverAuthoritative, ServerJsonClientReceiver receiver)
    {
        this.serverAuthoritative = serverAuthoritative;
        this.receiver = Objects.requireNonNull(receiver, "receiver");
    }

    public static EditorJsonPipeline forEditor(int entityId, ServerJsonClientReceiver receiver)
    {
        // Local mode points the storage root at the client's field_1697 path before any storage
        // call, when a client instance exists.
        boolean serverAuthoritative = ClientServerContext.useServerJson(entityId);
        if (!serverAuthoritative)
        {
            class_310 minecraft = class_310.method_1551();
            if (minecraft != null)
            {
                DochiEditorPaths.setServerGameRoot(minecraft.field_1697.toPath());
            }
        }
        return new EditorJsonPipeline(serverAuthoritative, receiver);
    }

    /**
     * Unlike forEditor, sets no storage root.
     */
    public static EditorJsonPipeline forStorageMode(boolean serverAuthoritative, ServerJsonClientReceiver receiver)
    {
        return new EditorJsonPipeline(serverAuthoritative, receiver);
    }

    public static EditorJsonPipeline serverOnly(ServerJsonClientReceiver receiver)
    {
        return forStorageMode(true, receiver);
    }

    public boolean serverAuthoritative()
    {
        return this.serverAuthoritative;
    }

    public void requestList(String kind)
    {
        if (this.serverAuthoritative)
        {
            DochiGameEditorNetwork.requestServerJsonList(kind);
            return;
        }
        // Entries are read now and delivered later; the list cache is updated just before the
        // receiver is told.
        List<String> entries = ServerJsonStorage.list(kind);
        deliver(() -> {
            ClientServerJsonListCache.update(kind, entries);
            this.receiver.receiveServerJsonList(kind, entries);
        });
    }

    public long requestLoad(String kind, String path)
    {
        if (this.serverAuthoritative)
        {
            return DochiGameEditorNetwork.requestServerJsonLoad(kind, path);
        }

        // The id is taken before loading so that a failure is reported under it too.
        long requestId = LOCAL_REQUEST_IDS.incrementAndGet();
        try
        {
            String json = ServerJsonStorage.load(kind, path);
            // Both callbacks run in one task, so the load result always comes before the data.
            deliver(() -> {
                this.receiver.receiveServerJsonLoadResult(requestId, kind, path, true, json, "loaded");
                this.receiver.receiveServerJsonData(kind, path, json);
            });
        }
        catch (IOException | RuntimeException exception)
        {
            String detail = message(exception);
            deliver(() -> this.receiver.receiveServerJsonLoadResult(requestId, kind, path, false, "", detail));
        }
        return requestId;
    }

    public long save(String kind, String path, String json)
    {
        if (this.serverAuthoritative)
        {
            return DochiGameEditorNetwork.saveServerJson(kind, path, json);
        }

        long requestId = LOCAL_REQUEST_IDS.incrementAndGet();
        try
        {
            ServerJsonStorage.save(kind, path, json);
            deliver(() -> this.receiver.receiveServerJsonSaveResult(requestId, kind, path, true, "saved"));
            // A successful save also refreshes the list for that kind, queued after the save
            // result.
            this.requestList(kind);
        }
        catch (IOException | RuntimeException exception)
        {
            String detail = message(exception);
            deliver(() -> this.receiver.receiveServerJsonSaveResult(requestId, kind, path, false, detail));
        }
        return requestId;
    }

    public void delete(String kind, String path)
    {
        if (this.serverAuthoritative)
        {
            DochiGameEditorNetwork.deleteServerJson(kind, path);
            return;
        }
        try
        {
            ServerJsonStorage.delete(kind, path);
            this.requestList(kind);
        }
        catch (IOException | RuntimeException exception)
        {
            // Local delete failures are only logged: the receiver hears nothing and the list is
            // not refreshed.
            DochiGameEditorMod.log("local JSON delete failed: " + kind + "/" + path + ": " + message(exception));
        }
    }

    private static String message(Throwable throwable)
    {
        if (throwable == null)
        {
            return "unknown error";
        }
        String message = throwable.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank, e.g.
        // "IOException".
        return message != null && !message.isBlank() ? message : throwable.getClass().getSimpleName();
    }

    private static void deliver(Runnable callback)
    {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null)
        {
            callback.run();
            return;
        }
        minecraft.method_18858(callback);
    }
}

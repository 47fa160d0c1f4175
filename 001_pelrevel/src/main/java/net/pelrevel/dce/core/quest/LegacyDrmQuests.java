/*
 * Connects local quest code to an optional external quest API through reflection. Validators and
 * runtime handlers are registered on the external side, and the external quest registry's all and
 * reload methods are called through cached Method objects. Most reflective failures are logged and
 * become a null result or a no-op rather than an exception. snapshot captures the registry's
 * current list, plus the pack folder's modification time when that list is empty, and
 * Snapshot.sameAs compares two captures.
 */
package net.pelrevel.dce.core.quest;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.LegacyDrmApi;
import net.pelrevel.dce.core.api.QuestObjectiveValidationRegistry;

/** Optional bridge to the Dochi RPG Maker quest registry, resolved reflectively. */
public final class LegacyDrmQuests {
    /**
     * Holder class: ALL and RELOAD are looked up on the first use of Link, not when
     * LegacyDrmQuests loads. Each stays null if the API or the method is missing.
     */
    private static final class Link {
        static final Method ALL = method("all");
        static final Method RELOAD = method("reload");
    }

    private LegacyDrmQuests() {}

    static void registerRuntime(String type, Set<QuestProgressEvent.Kind> interests,
                                QuestObjectiveRuntimeHandler handler) {
        LegacyDrmApi.publish(QuestObjectiveRuntimeRegistry.class, "register",
                new Class<?>[]{String.class, Set.class, QuestObjectiveRuntimeHandler.class},
                type, interests, handler);
    }

    public static void registerValidator(String type, QuestObjectiveValidationRegistry.Validator validator) {
        // Without the external API this returns silently and registers nothing.
        if (!LegacyDrmApi.available()) return;
        try {
            Class<?> contract = LegacyDrmApi.type("api.QuestObjectiveValidationRegistry$Validator");
            Class<?> report = LegacyDrmApi.type("quest.QuestValidationReport");
            Method error = report.getMethod("error", String.class, String.class);
            Method warning = report.getMethod("warning", String.class, String.class);
            // The proxy implements the external Validator interface and adapts each call. It
            // converts the external objective to a local QuestDefinition.Objective, runs the local
            // validator into a fresh local report, then copies every issue into the external
            // report args[2] through that report's error or warning method.
            Object adapter = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract},
                    (proxy, method, args) -> {
                        // The proxy answers Object methods itself: equals and hashCode by
                        // identity, and anything else, such as toString, with the contract's class
                        // name.
                        if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                            case "equals" -> proxy == args[0];
                            case "hashCode" -> System.identityHashCode(proxy);
                            default -> contract.getName();
                        };
                        QuestValidationReport local = new QuestValidationReport();
                        validator.validate((QuestDefinition.Objective) LegacyDrmApi.convert(args[0],
                                        QuestDefinition.Objective.class),
                                (String) args[1], local);
                        for (QuestValidationReport.Issue issue : local.issues()) {
                            Method append = issue.severity() == QuestValidationReport.Severity.ERROR
                                    ? error : warning;
                            append.invoke(args[2], issue.path(), issue.message());
                        }
                        return null;
                    });
            LegacyDrmApi.type("api.QuestObjectiveValidationRegistry")
                    .getMethod("register", String.class, contract).invoke(null, type, adapter);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Any failure leaves the validator unregistered and is only logged, so startup goes on
            // without it.
            DochiGameEditorFabric.LOGGER.warn("DRM quest validator unavailable for {}", type, failure);
        }
    }

    record Snapshot(List<?> quests, FileTime emptyPackFolderStamp) {
        boolean sameAs(Snapshot other) {
            // The list is compared by reference, not by contents, so only the same list instance
            // counts as unchanged. For empty lists the folder stamps must also match.
            return other != null && quests == other.quests
                    && Objects.equals(emptyPackFolderStamp, other.emptyPackFolderStamp);
        }
    }

    static Snapshot snapshot() {
        Object value = call(Link.ALL);
        // Returns null when ALL is unresolved, fails, or returns something other than a list.
        if (!(value instanceof List<?> quests)) return null;
        FileTime stamp = null;
        if (quests.isEmpty()) {
            // The stamp is read only for an empty registry; if reading it fails, the stamp stays
            // null.
            try { stamp = Files.getLastModifiedTime(QuestPackStorage.root()); }
            catch (IOException ignored) {}
        }
        return new Snapshot(quests, stamp);
    }

    /**
     * Does nothing when RELOAD could not be resolved.
     */
    static void definitionsChanged() { call(Link.RELOAD); }

    private static Method method(String name) {
        // getMethod with no parameter types finds only public no-argument methods.
        if (!LegacyDrmApi.available()) return null;
        try {
            return LegacyDrmApi.type("quest.QuestRegistry").getMethod(name);
        } catch (ReflectiveOperationException | LinkageError absent) { return null; }
    }

    private static Object call(Method method) {
        if (method == null) return null;
        // A missing method makes the call a no-op that returns null; failures are logged and also
        // return null.
        try { return method.invoke(null); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            DochiGameEditorFabric.LOGGER.warn("DRM quest registry {} failed", method.getName(), failure);
            return null;
        }
    }
}

/*
 * Builds a list of animation ids from two mod registries read through reflection, and sends it to
 * the server through NpcModelNetwork.syncClientAnimationCatalog when its content changes.
 * bootstrap registers a join and a disconnect listener once. Both listeners clear
 * lastSyncedSignature, and join also queues a forced sync. available rebuilds the snapshot on
 * every call, sends it only if its signature differs from the last one sent, and returns the list
 * for one provider. A missing registry class or a failed reflective call just leaves that list
 * shorter.
 */
package net.pelrevel.dce.core.client.npcmodel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.pelrevel.dce.core.npcmodel.ModdedEntityAnimationSupport;
import net.pelrevel.dce.core.npcmodel.NpcModelNetwork;
import net.minecraft.class_310;

/** 클라이언트가 등록한 모드 커스텀 애니메이션 목록을 서버로 동기화한다. */
@Environment(EnvType.CLIENT)
public final class ClientAnimationCatalog {
    /**
     * Guarded by the synchronized bootstrap, so repeated calls never register the listeners twice.
     */
    private static boolean bootstrapped;
    /**
     * Signature of the last snapshot that was sent without an exception. A built signature always
     * contains the "\0" separator, so once this is reset the next check always sends.
     */
    private static String lastSyncedSignature = "";

    private ClientAnimationCatalog() {}

    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> onClientLogin());
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> onClientLogout());
    }

    /**
     * This has a side effect: every lookup may also push the catalog, because it rebuilds the
     * snapshot and calls syncIfChanged without forcing.
     */
    public static List<String> available(String provider) {
        Snapshot snapshot = snapshot();
        syncIfChanged(snapshot, false);
        return snapshot.available(provider);
    }

    private static void onClientLogin() {
        // Resetting here makes the first unforced check after joining send again, even if the
        // lists match what an earlier connection received.
        lastSyncedSignature = "";
        class_310 minecraft = class_310.method_1551();
        if (minecraft != null) {
            // The forced sync runs later through minecraft.execute, not inside the join callback
            // itself.
            minecraft.execute(() -> syncIfChanged(snapshot(), true));
        }
    }

    private static void onClientLogout() {
        lastSyncedSignature = "";
    }

    private static void syncIfChanged(Snapshot snapshot, boolean force) {
        class_310 minecraft = class_310.method_1551();
        // When there is nothing to send through, the method returns before touching
        // lastSyncedSignature, so a later call still sees a change and sends.
        if (minecraft == null
                || minecraft.method_1562() == null
                || snapshot == null) {
            return;
        }
        // Example: playerAnimator [a:run, a:walk] and betterCombat [equipped_weapon] give
        // "a:run\na:walk\0equipped_weapon". The separator keeps an id that moves from one list to
        // the other from producing the same signature.
        String signature = String.join("\n", snapshot.playerAnimator())
                + "\0"
                + String.join("\n", snapshot.betterCombat());
        if (!force && signature.equals(lastSyncedSignature)) {
            return;
        }
        try {
            NpcModelNetwork.syncClientAnimationCatalog(
                    snapshot.playerAnimator(),
                    snapshot.betterCombat()
            );
            // Recorded only after the send returns. If it throws a RuntimeException, the old
            // signature stays, so the next call retries.
            lastSyncedSignature = signature;
        } catch (RuntimeException ignored) {
        }
    }

    private static Snapshot snapshot() {
        Set<String> playerAnimator = new LinkedHashSet<>();
        addMethodMapKeys(
                "dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry",
                "getAnimations",
                playerAnimator
        );
        Set<String> betterCombat = new LinkedHashSet<>();
        // Seeded before the registry keys, so it stays in the set even when that registry is
        // absent. sorted still filters it through isUsableAnimationId.
        betterCombat.add("equipped_weapon");
        addFieldMapKeys(
                "net.bettercombat.client.animation.AnimationRegistry",
                "animations",
                betterCombat
        );
        // Ids from the first registry that carry the bettercombat: prefix are also offered under
        // better_combat. They remain in the playerAnimator list as well, and the LinkedHashSet
        // drops duplicates.
        for (String id : playerAnimator) {
            if (id.startsWith("bettercombat:")) {
                betterCombat.add(id);
            }
        }
        return new Snapshot(
                sorted(playerAnimator, false),
                sorted(betterCombat, true)
        );
    }

    /**
     * Calls a public no-argument static method, since invoke is given a null receiver, and
     * collects the keys of the Map it returns. Any failure adds nothing.
     */
    private static void addMethodMapKeys(
            String className,
            String methodName,
            Set<String> output
    ) {
        try {
            Class<?> registry = Class.forName(className);
            Method method = registry.getMethod(methodName);
            addMapKeys(method.invoke(null), output);
        } catch (ClassNotFoundException unavailable) {
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Reads a public static field, since get is given a null receiver. Only a Map value
     * contributes keys.
     */
    private static void addFieldMapKeys(
            String className,
            String fieldName,
            Set<String> output
    ) {
        try {
            Class<?> registry = Class.forName(className);
            Field field = registry.getField(fieldName);
            addMapKeys(field.get(null), output);
        } catch (ClassNotFoundException unavailable) {
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * A value that is not a Map is ignored. Each key is turned into a string and trimmed, with a
     * null key becoming "", and is kept only if isUsableAnimationId accepts it.
     */
    private static void addMapKeys(Object value, Set<String> output) {
        if (!(value instanceof Map<?, ?> map)) {
            return;
        }
        for (Object key : map.keySet()) {
            String animation = key == null ? "" : String.valueOf(key).trim();
            if (ModdedEntityAnimationSupport.isUsableAnimationId(animation)) {
                output.add(animation);
            }
        }
    }

    /**
     * Filters again, then sorts without regard to case, optionally pinning equipped_weapon first,
     * and returns an unmodifiable list. Example with the flag set: {b:Run, equipped_weapon,
     * a:idle} gives [equipped_weapon, a:idle, b:Run].
     */
    private static List<String> sorted(
            Set<String> values,
            boolean equippedWeaponFirst
    ) {
        List<String> result = new ArrayList<>(values);
        result.removeIf(value -> !ModdedEntityAnimationSupport
                .isUsableAnimationId(value));
        result.sort((left, right) -> {
            if (equippedWeaponFirst
                    && "equipped_weapon".equals(left)) {
                return "equipped_weapon".equals(right)
                        ? 0
                        : -1;
            }
            if (equippedWeaponFirst
                    && "equipped_weapon".equals(right)) {
                return 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(left, right);
        });
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    @Environment(EnvType.CLIENT)
    private record Snapshot(
            List<String> playerAnimator,
            List<String> betterCombat
    ) {
        /**
         * The provider is trimmed and lowercased, so " Player_Animator " matches. null, blank or
         * unknown names give an empty list.
         */
        private List<String> available(String provider) {
            String normalized = provider == null
                    ? ""
                    : provider.trim().toLowerCase(Locale.ROOT);
            if ("player_animator"
                    .equals(normalized)) {
                return playerAnimator;
            }
            if ("better_combat"
                    .equals(normalized)) {
                return betterCombat;
            }
            return List.of();
        }
    }
}

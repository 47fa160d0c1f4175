/*
 * Collects the animation names that two optional animation libraries expose on the client and
 * sends them to the server through NpcModelNetwork. Each snapshot reads the registries by
 * reflection, so a library that is not loaded just leaves its list empty. The login listener
 * forces a send on the client thread. Later calls to available resend only when the joined name
 * lists differ from the last successful send. Login and logout both clear that record, and
 * bootstrap must run once to hook these events.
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

import net.pelrevel.dce.core.npcmodel.ModdedEntityAnimationSupport;
import net.pelrevel.dce.core.npcmodel.NpcModelNetwork;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Syncs the client's optional animation provider registries to the server on login.
 */
public final class ClientAnimationCatalog {
    /**
     * Guards bootstrap so the two listeners are registered at most once; it is only read and
     * written inside the synchronized method.
     */
    private static boolean bootstrapped;
    /**
     * Joined name lists from the last send that did not throw; an empty value means nothing has
     * been sent in this session.
     */
    private static String lastSyncedSignature = "";

    private ClientAnimationCatalog() {
    }

    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        NeoForge.EVENT_BUS.addListener(ClientAnimationCatalog::onClientLogin);
        NeoForge.EVENT_BUS.addListener(ClientAnimationCatalog::onClientLogout);
    }

    /**
     * Builds a fresh reflective snapshot on every call, so names registered after login show up
     * here and are sent while a connection exists, with no separate hook.
     */
    public static List<String> available(String backend) {
        Snapshot snapshot = snapshot();
        syncIfChanged(snapshot, false);
        return snapshot.available(backend);
    }

    private static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        lastSyncedSignature = "";
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // Deferred to the client thread with force set, so the first snapshot of each session
            // is sent even if it matches the one sent before logout.
            minecraft.execute(() -> syncIfChanged(snapshot(), true));
        }
    }

    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        lastSyncedSignature = "";
    }

    private static void syncIfChanged(Snapshot snapshot, boolean force) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no connection there is nothing to send to, and the signature stays as it was, so
        // the next connected call still sends.
        if (minecraft == null || minecraft.getConnection() == null || snapshot == null) {
            return;
        }
        // The NUL separates the two lists, so moving a name from one list to the other changes the
        // signature; lists [a, b] and [equipped_weapon] give a, newline, b, NUL, equipped_weapon.
        String signature = String.join("\n", snapshot.playerAnimator()) + "\0"
                + String.join("\n", snapshot.betterCombat());
        if (!force && signature.equals(lastSyncedSignature)) {
            return;
        }
        try {
            NpcModelNetwork.syncClientAnimationCatalog(
                    snapshot.playerAnimator(),
                    snapshot.betterCombat());
            // Recorded only after the send returns, so a thrown send keeps the old signature and
            // the next call retries.
            lastSyncedSignature = signature;
        } catch (RuntimeException ignored) {
            // The optional integration stays silent on failure.
        }
    }

    private static Snapshot snapshot() {
        Set<String> playerAnimator = new LinkedHashSet<>();
        addMethodMapKeys("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry", "getAnimations", playerAnimator);
        Set<String> betterCombat = new LinkedHashSet<>();
        // Added before the registry keys so the set keeps one copy even if the registry also lists
        // it; sorted still drops it if it fails the usable-id check.
        betterCombat.add("equipped_weapon");
        addFieldMapKeys("net.bettercombat.client.animation.AnimationRegistry", "animations", betterCombat);
        return new Snapshot(sorted(playerAnimator, false), sorted(betterCombat, true));
    }

    /**
     * Calls a public static no-argument method on the named class and collects the keys of the map
     * it returns; any reflective, linkage or runtime failure leaves output unchanged.
     */
    private static void addMethodMapKeys(String className, String methodName, Set<String> output) {
        try {
            Class<?> registry = Class.forName(className);
            Method method = registry.getMethod(methodName);
            addMapKeys(method.invoke(null), output);
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Like addMethodMapKeys, but reads a public static field instead of calling a method.
     */
    private static void addFieldMapKeys(String className, String fieldName, Set<String> output) {
        try {
            Class<?> registry = Class.forName(className);
            Field field = registry.getField(fieldName);
            addMapKeys(field.get(null), output);
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    private static void addMapKeys(Object value, Set<String> output) {
        if (!(value instanceof Map<?, ?> map)) {
            return;
        }
        for (Object key : map.keySet()) {
            // Null keys become an empty string and other keys are trimmed, so the usable-id check
            // decides both cases; the set drops duplicates.
            String animation = key == null ? "" : String.valueOf(key).trim();
            if (ModdedEntityAnimationSupport.isUsableAnimationId(animation)) {
                output.add(animation);
            }
        }
    }

    /**
     * Returns an unmodifiable list of the usable names in case-insensitive order, with
     * equipped_weapon forced first when the flag is set; for example {Walk, attack,
     * equipped_weapon} with the flag gives equipped_weapon, attack, Walk.
     */
    private static List<String> sorted(Set<String> values, boolean equippedWeaponFirst) {
        List<String> result = new ArrayList<>(values);
        result.removeIf(value -> !ModdedEntityAnimationSupport.isUsableAnimationId(value));
        result.sort((left, right) -> {
            if (equippedWeaponFirst && "equipped_weapon".equals(left)) {
                return "equipped_weapon".equals(right) ? 0 : -1;
            }
            if (equippedWeaponFirst && "equipped_weapon".equals(right)) {
                return 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(left, right);
        });
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private record Snapshot(List<String> playerAnimator, List<String> betterCombat) {
        private List<String> available(String backend) {
            // Backend names match after trimming and lowercasing, so Better_Combat with
            // surrounding spaces selects betterCombat; null or unknown names give an empty list.
            String normalized = backend == null ? "" : backend.trim().toLowerCase(Locale.ROOT);
            if ("player_animator".equals(normalized)) {
                return playerAnimator;
            }
            if ("better_combat".equals(normalized)) {
                return betterCombat;
            }
            return List.of();
        }
    }
}

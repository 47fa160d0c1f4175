/*
 * Validates and applies administrator edits to one target player's data across tags, factions,
 * advancements, quests, trainer battles, stored data, currency and sections supplied by
 * DrmAdminSectionRegistry. mutate is the entry point. It checks config, permission, that the
 * target exists and an expected revision number, then bounds and normalises the inputs and runs
 * per-section validation. It then either cancels a queued mutation, applies a DRM quest change,
 * queues the edit when the target is offline, or applies it to the live player through
 * applyOnline. Each successful path increments the target's revision in DrmAdminSavedData.
 * applyPending replays a queued edit through the same applyOnline dispatch.
 */
package net.pelrevel.dce.core.admin;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.pelrevel.dce.core.currency.CurrencySyncService;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/** Server-side validation and dispatch for admin mutations, with offline queue and audit. */
public final class DrmAdminMutationService {
    private DrmAdminMutationService() {}

    /**
     * Early rejections carry revision 0. Rejections after the revision is read carry the current
     * revision, and successes carry the incremented one, so the caller always learns the revision
     * to send next.
     */
    public static Result mutate(ServerPlayer actor, UUID target, long revision, String section, String action, String key, String value) {
        if (actor == null || actor.getServer() == null || target == null) return Result.fail("invalid_request", 0L);
        MinecraftServer server = actor.getServer();
        // The section is cleaned before the config check, so " Tags " is tested as "tags".
        if (!DrmAdminConfig.get(server).allows(clean(section))) return Result.fail("admin_disabled", 0L);
        if (!DrmAdminAuthorization.mayTarget(actor, target)) return Result.fail("permission", 0L);
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        // The directory is refreshed before the known-player check, so a player recorded only
        // through the refresh is accepted.
        DrmAdminPlayerDirectory.refresh(server, data);
        // A target passes if it is recorded in saved data or currently online; either one is
        // enough.
        if (!data.known(target) && DrmAdminPlayerDirectory.online(server, target) == null) return Result.fail("unknown_player", 0L);
        long current = data.revision(target);
        // Optimistic concurrency: if the client last saw revision 4 but the server holds 5, the
        // edit is refused with code revision_conflict and revision 5.
        if (revision != current) return Result.fail("revision_conflict", current);
        // Over-long input is rejected here instead of being cut. A key over 256 chars or a value
        // over 262144 chars fails, so the bounded calls below mostly just turn null into "".
        if (key != null && key.length() > 256 || value != null && value.length() > 256 * 1024) return Result.fail("invalid_value", current);
        String cleanSection = clean(section);
        String cleanAction = clean(action);
        String cleanKey = bounded(key, 256).trim();
        String cleanValue = bounded(value, 256 * 1024);
        // validate returns "" when the request is acceptable, otherwise an error code that is
        // returned without an audit entry.
        String invalid = validate(server, cleanSection, cleanAction, cleanKey, cleanValue);
        if (!invalid.isBlank()) return Result.fail(invalid, current);
        // A pending request names the queued mutation's UUID in the key and is handled before any
        // live-player lookup, so it works whether or not the target is online.
        if ("pending".equals(cleanSection)) {
            UUID pendingId;
            try { pendingId = UUID.fromString(cleanKey); }
            catch (IllegalArgumentException exception) { return Result.fail("invalid_pending", current); }
            if (!data.cancelPending(target, pendingId)) return Result.fail("unknown_pending", current);
            long next = data.incrementRevision(target);
            // The audit name falls back to the UUID string when saved data has no record of the
            // player.
            String name = data.player(target) == null ? target.toString() : data.player(target).name();
            audit(server, actor, target, name, cleanSection, cleanAction, cleanKey, "", "pending_removed", false);
            return Result.ok("pending_removed", next, false);
        }
        ServerPlayer live = DrmAdminPlayerDirectory.online(server, target);
        String name = data.player(target) == null ? target.toString() : data.player(target).name();
        // DRM quest edits go to their own service with a possibly null live player, so this
        // section is never queued.
        if ("drm_quests".equals(cleanSection)) {
            DrmQuestAdminService.Result result = DrmQuestAdminService.apply(server, target, live, cleanAction, cleanKey);
            if (!result.success()) {
                audit(server, actor, target, name, cleanSection, cleanAction, cleanKey, cleanValue, result.code(), false);
                return Result.fail(result.code(), current);
            }
            long next = data.incrementRevision(target);
            audit(server, actor, target, name, cleanSection, cleanAction, cleanKey, cleanValue, result.code(), false);
            return Result.ok(result.code(), next, false);
        }
        // Offline target: the edit is stored with a fresh random id and a timestamp. If queue
        // refuses it, the revision stays unchanged and pending_limit is returned.
        if (live == null) {
            DrmAdminSavedData.PendingMutation mutation = new DrmAdminSavedData.PendingMutation(UUID.randomUUID(), target, actor.getUUID(),
                actor.getName().getString(), cleanSection, cleanAction, cleanKey, cleanValue, System.currentTimeMillis());
            if (!data.queue(mutation)) return Result.fail("pending_limit", current);
            // Queuing counts as a change, so a client still holding the old revision will conflict
            // afterwards.
            long next = data.incrementRevision(target);
            audit(server, actor, target, name, cleanSection, cleanAction, cleanKey, cleanValue, "queued", true);
            return Result.ok("queued", next, true);
        }
        // applyOnline results always carry revision 0; the real revision is filled in on both
        // branches below.
        Result result = applyOnline(live, cleanSection, cleanAction, cleanKey, cleanValue);
        if (!result.success()) {
            audit(server, actor, target, name, cleanSection, cleanAction, cleanKey, cleanValue, result.code(), false);
            return new Result(false, result.code(), current, false);
        }
        long next = data.incrementRevision(target);
        audit(server, actor, target, name, cleanSection, cleanAction, cleanKey, cleanValue, result.code(), false);
        return Result.ok(result.code(), next, false);
    }

    /**
     * Rechecks that the mutation belongs to this player and that its section is still enabled,
     * since config may differ from when it was queued. It does not call validate and neither
     * increments the revision nor writes an audit entry.
     */
    static Result applyPending(ServerPlayer player, DrmAdminSavedData.PendingMutation mutation) {
        if (player == null || mutation == null || !player.getUUID().equals(mutation.target())) return Result.fail("invalid_pending", 0L);
        if (!DrmAdminConfig.get(player.getServer()).allows(mutation.section())) return Result.fail("admin_disabled", 0L);
        return applyOnline(player, mutation.section(), mutation.action(), mutation.key(), mutation.value());
    }

    /**
     * Unknown section names fall through to the registry. Bad numbers or arithmetic failures
     * become invalid_value. Any other runtime exception or a LinkageError, such as a class that
     * cannot be loaded, becomes apply_error instead of propagating.
     */
    private static Result applyOnline(ServerPlayer player, String section, String action, String key, String value) {
        try {
            return switch (section) {
                case "tags" -> applyTag(player, action, key, value);
                case "factions" -> convert(CustomNpcFactionAdminService.apply(player, action, key, value));
                case "advancements" -> convert(AdvancementAdminService.apply(player, action, key, value));
                case "ftb_quests" -> convert(FtbQuestAdminService.apply(player, action, key));
                case "trainer_battles" -> {
                    // Every action other than "remove" resets. Only the codes "reset" and
                    // "removed" count as success.
                    String code = "remove".equals(action) ? CobbleTrainerAdminService.remove(player, key) : CobbleTrainerAdminService.reset(player, key);
                    yield "reset".equals(code) || "removed".equals(code) ? Result.ok(code, 0L, false) : Result.fail(code, 0L);
                }
                case "stored_data" -> convert(CustomNpcStoredDataAdminService.apply(player, action, key, value));
                case "currency" -> applyCurrency(player, action, key, value);
                default -> {
                    DrmAdminSectionRegistry.Result result = DrmAdminSectionRegistry.apply(player, section, action, key, value);
                    yield new Result(result.success(), result.code(), 0L, false);
                }
            };
        } catch (IllegalArgumentException | ArithmeticException exception) {
            return Result.fail("invalid_value", 0L);
        } catch (RuntimeException | LinkageError exception) {
            return Result.fail("apply_error", 0L);
        }
    }

    private static Result applyTag(ServerPlayer player, String action, String key, String value) {
        if (!validTag(key)) return Result.fail("invalid_tag", 0L);
        return switch (action) {
            case "add" -> { player.addTag(key); yield Result.ok("added", 0L, false); }
            case "remove" -> { player.removeTag(key); yield Result.ok("removed", 0L, false); }
            // The new tag is added before the old one is removed. If removeTag reports failure,
            // the new tag is removed again so the player is not left holding both.
            case "rename" -> {
                String next = value.trim();
                if (!validTag(next)) yield Result.fail("invalid_tag", 0L);
                if (!player.getTags().contains(key)) yield Result.fail("missing_tag", 0L);
                player.addTag(next);
                if (!player.removeTag(key)) {
                    player.removeTag(next);
                    yield Result.fail("rename_failed", 0L);
                }
                yield Result.ok("renamed", 0L, false);
            }
            default -> Result.fail("invalid_action", 0L);
        };
    }

    /**
     * The amount is parsed again here because applyPending reaches this method without going
     * through validate.
     */
    private static Result applyCurrency(ServerPlayer player, String action, String currencyId, String rawAmount) {
        if (!CurrencyStorage.exists(currencyId)) return Result.fail("unknown_currency", 0L);
        long amount;
        try { amount = Long.parseLong(rawAmount.trim()); }
        catch (NumberFormatException exception) { return Result.fail("invalid_number", 0L); }
        if (amount < 0L) return Result.fail("negative_value", 0L);
        // Subtract fails when CurrencyBalanceStorage.remove returns false, leaving code
        // insufficient_balance.
        switch (action) {
            case "set" -> CurrencyBalanceStorage.set(player, currencyId, amount);
            case "add" -> CurrencyBalanceStorage.add(player, currencyId, amount);
            case "subtract" -> {
                if (!CurrencyBalanceStorage.remove(player, currencyId, amount)) return Result.fail("insufficient_balance", 0L);
            }
            // An unknown action returns before the balance sync, so clients are only synced after
            // a change.
            default -> { return Result.fail("invalid_action", 0L); }
        }
        CurrencySyncService.sendBalanceSync(player);
        // The success code is the balance read back after the change, written as a decimal string.
        return Result.ok(Long.toString(CurrencyBalanceStorage.getBalance(player, currencyId)), 0L, false);
    }

    /**
     * A blank key is rejected for every section, including pending, before any section rule runs.
     */
    private static String validate(MinecraftServer server, String section, String action, String key, String value) {
        if (key.isBlank()) return "missing_key";
        return switch (section) {
            // Rename also requires the trimmed value to be a valid tag, because it becomes the new
            // tag name.
            case "tags" -> validTag(key) && (!"rename".equals(action) || validTag(value.trim())) && SetValues.TAGS.contains(action)
                ? "" : "invalid_tag";
            // Faction edits need a numeric action and both key and value parsing as int, for
            // example key "3" and value "-20". Only then is the faction looked up.
            case "factions" -> !CustomNpcFactionAdminService.available() ? "customnpcs_unavailable"
                : SetValues.NUMERIC.contains(action) && integer(key) && integer(value)
                ? CustomNpcFactionAdminService.validTarget(key) ? "" : "unknown_faction" : "invalid_value";
            case "advancements" -> SetValues.ADVANCEMENT.contains(action) && resource(key)
                ? AdvancementAdminService.validTarget(server, key, value) ? "" : "unknown_advancement" : "invalid_value";
            case "ftb_quests" -> !FtbQuestAdminService.available() ? "ftb_unavailable"
                : !SetValues.COMPLETE_RESET.contains(action) ? "invalid_action"
                : FtbQuestAdminService.validTarget(key) ? "" : "unknown_quest";
            case "drm_quests" -> SetValues.DRM_QUEST.contains(action) ? "" : "invalid_action";
            // Checks run in order: mod available, action is reset or remove, deletion supported
            // for remove, then key format.
            case "trainer_battles" -> !CobbleTrainerAdminService.available() ? "trainer_unavailable"
                : !Set.of("reset", "remove").contains(action) ? "invalid_action"
                : "remove".equals(action) && !CobbleTrainerAdminService.canDelete() ? "trainer_delete_unavailable"
                : CobbleTrainerAdminService.validId(key) ? "" : "invalid_value";
            case "stored_data" -> !CustomNpcStoredDataAdminService.available() ? "customnpcs_unavailable"
                : SetValues.STORED.contains(action) ? "" : "invalid_action";
            case "currency" -> validateCurrency(action, key, value);
            case "pending" -> "cancel".equals(action) ? "" : "invalid_action";
            // Registry sections must return "" to be accepted, like the built-in sections.
            default -> DrmAdminSectionRegistry.validate(server, section, action, key, value);
        };
    }

    /**
     * Example: value " 12 " passes, "-5" gives negative_value and "abc" gives invalid_number. The
     * currency must already exist in CurrencyStorage.
     */
    private static String validateCurrency(String action, String key, String value) {
        if (!SetValues.NUMERIC.contains(action)) return "invalid_action";
        if (!CurrencyStorage.exists(key)) return "unknown_currency";
        try { return Long.parseLong(value.trim()) < 0L ? "negative_value" : ""; }
        catch (NumberFormatException ignored) { return "invalid_number"; }
    }

    /**
     * Accepts only values inside int range after trimming, so "3000000000" is rejected.
     */
    private static boolean integer(String value) {
        try { Integer.parseInt(value.trim()); return true; }
        catch (NumberFormatException ignored) { return false; }
    }

    /**
     * tryParse returning null or throwing both count as not a valid resource location.
     */
    private static boolean resource(String value) {
        try { return ResourceLocation.tryParse(value.trim()) != null; }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * A valid tag is 1 to 128 chars after trimming and contains no NUL, line feed or carriage
     * return. indexOf(0) looks for the character with code 0.
     */
    private static boolean validTag(String value) {
        String clean = value == null ? "" : value.trim();
        return !clean.isBlank() && clean.length() <= 128
            && clean.indexOf(0) < 0 && clean.indexOf('\n') < 0 && clean.indexOf('\r') < 0;
    }

    /**
     * The convert overloads map each service's own Result type to this class's Result, always with
     * revision 0 and queued false.
     */
    private static Result convert(CustomNpcFactionAdminService.Result result) {
        return result.success() ? Result.ok(result.code(), 0L, false) : Result.fail(result.code(), 0L);
    }

    private static Result convert(AdvancementAdminService.Result result) {
        return result.success() ? Result.ok(result.code(), 0L, false) : Result.fail(result.code(), 0L);
    }

    private static Result convert(FtbQuestAdminService.Result result) {
        return result.success() ? Result.ok(result.code(), 0L, false) : Result.fail(result.code(), 0L);
    }

    private static Result convert(CustomNpcStoredDataAdminService.Result result) {
        return result.success() ? Result.ok(result.code(), 0L, false) : Result.fail(result.code(), 0L);
    }

    /**
     * Each entry prefixes the key with "key=". Values for stored_data are logged as "<redacted>"
     * rather than in full.
     */
    private static void audit(MinecraftServer server, ServerPlayer actor, UUID target, String targetName,
            String section, String action, String key, String value, String result, boolean queued) {
        DrmAdminAuditLog.write(server, actor.getUUID(), actor.getName().getString(), target, targetName,
            section, action, "key=" + key, "stored_data".equals(section) ? "<redacted>" : value, result, queued);
    }

    /**
     * Locale.ROOT keeps lower-casing the same on any server locale, so a section name like "ITEMS"
     * always becomes "items".
     */
    private static String clean(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Cuts to the first max chars. Null becomes "".
     */
    private static String bounded(String value, int max) { String clean = value == null ? "" : value; return clean.length() <= max ? clean : clean.substring(0, max); }
    /**
     * queued is true only when the edit was stored for an offline player.
     */
    public record Result(boolean success, String code, long revision, boolean queued) {
        static Result ok(String code, long revision, boolean queued) { return new Result(true, code, revision, queued); }
        static Result fail(String code, long revision) { return new Result(false, code, revision, false); }
    }

    /**
     * Allowed action names per section. Validation compares them against input that has already
     * been lower-cased.
     */
    private static final class SetValues {
        private static final Set<String> TAGS = Set.of("add", "remove", "rename");
        private static final Set<String> NUMERIC = Set.of("set", "add", "subtract");
        private static final Set<String> ADVANCEMENT = Set.of("grant", "revoke");
        private static final Set<String> COMPLETE_RESET = Set.of("complete", "reset");
        /**
         * These are the only DRM quest actions accepted. Applying them is left to
         * DrmQuestAdminService.
         */
        private static final Set<String> DRM_QUEST = Set.of("start", "ready", "fail", "complete_silent", "complete_rewards", "reset");
        private static final Set<String> STORED = Set.of("set_string", "set_number", "set_boolean", "remove", "rename");
    }
}

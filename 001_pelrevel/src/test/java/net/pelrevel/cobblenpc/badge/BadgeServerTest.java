/*
 * Runs the badge feature on a dedicated server. Before the server starts, boot writes a catalog
 * with one set holding a badge and a trophy, plus a quest pack whose only quest needs that badge,
 * so both exist when the server loads. The tests exercise the /badges and /drm commands, the
 * client response payload, catalog reload and save checks, dialogue actions and conditions, the
 * quest objective and the admin section. They read ownership straight from the player's persistent
 * data. Players joined with a second argument of 0 are the ones expected to be refused admin
 * commands.
 */
package net.pelrevel.cobblenpc.badge;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.admin.DrmAdminSectionRegistry;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.quest.QuestProgressService;
import net.pelrevel.dce.core.quest.QuestState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Badges on a dedicated server: the case, the catalog file, commands, dialogue hooks and the quest objective. */
class BadgeServerTest {
    /**
     * Fixed ids for the set, its badge and trophy, and the catalog revision.
     */
    static final String SET = "00000000-0000-4000-8000-000000000001", BADGE = "00000000-0000-4000-8000-000000000002",
            TROPHY = "00000000-0000-4000-8000-000000000003", REV = "00000000-0000-4000-8000-000000000009";
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static Path catalog;

    @BeforeAll
    static void boot() throws Exception {
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        Path root = dir.resolve("config/dochi_rpg_maker");
        catalog = root.resolve("cobblemon/badges/catalog.json");
        Files.createDirectories(catalog.getParent());
        Files.writeString(catalog, catalog("Boulder"));
        Path pack = root.resolve("quests/bp");
        Files.createDirectories(pack.resolve("quests"));
        Files.writeString(pack.resolve("pack.json"), "{\"schemaVersion\":1,\"id\":\"bp\",\"title\":\"B\",\"questIndex\":"
                + "{\"earn\":{\"file\":\"quests/earn.json\",\"dependencies\":[]}}}");
        // The quest's single objective needs the badge-earned event once for BADGE.
        Files.writeString(pack.resolve("quests/earn.json"), "{\"id\":\"earn\",\"title\":\"Earn\",\"objectives\":{\"type\":"
                + "\"cobble_npc:badge_earned\",\"target\":{\"badgeId\":\"" + BADGE + "\"},\"required\":1}}");
        loader.startServer();
    }

    static String catalog(String badgeName) {
        // Builds the catalog JSON with the given badge name and the fixed revision;
        // catalog("Cascade") renames only the badge, and the trophy stays Cup.
        return "{\"schemaVersion\":1,\"revision\":\"" + REV + "\",\"sets\":[{\"id\":\"" + SET + "\",\"name\":\"Kanto\",\"entries\":["
                + "{\"id\":\"" + BADGE + "\",\"name\":\"" + badgeName + "\",\"kind\":\"badge\",\"texture\":\"x:textures/b.png\"},"
                + "{\"id\":\"" + TROPHY + "\",\"name\":\"Cup\",\"kind\":\"trophy\",\"texture\":\"x:textures/t.png\"}]}]}";
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static String lastKey(ServerPlayer player) {
        var messages = player.getReceivedMessages();
        Component last = messages.get(messages.size() - 1);
        // A command failure arrives wrapped in a red empty component: its key is the wrapped one's.
        if (last instanceof MutableComponent m && m.getKey() == null && m.getSiblings().size() == 1)
            last = m.getSiblings().get(0);
        // Returns the last message's translation key, or its plain text when it has none; it needs
        // at least one received message.
        return last instanceof MutableComponent m && m.getKey() != null ? m.getKey() : last.getString();
    }

    static boolean owns(ServerPlayer player, String id) {
        // Ownership is one key per entry id inside the compound stored under BadgeOwnership.ROOT.
        return DochiPersistentData.get(player).getCompound(BadgeOwnership.ROOT).contains(id);
    }

    @Test
    void badgesCommandSendsCatalogAndOwnedReceipts() {
        ServerPlayer player = loader.joinPlayer("Viewer", 0);
        assertTrue(BadgeOwnership.grant(player, BADGE, "badge", "test"));
        // Payloads caused by the grant are drained first, so the search below finds the reply to
        // /badges.
        loader.drainPayloads(player);
        assertEquals(1, loader.runCommand(player, "/badges"));
        var response = (BadgeNetworking.Response) loader.drainPayloads(player).stream()
                .filter(p -> p instanceof BadgeNetworking.Response).findFirst().orElseThrow();
        JsonObject json = JsonParser.parseString(response.json()).getAsJsonObject();
        assertEquals("view", json.get("open").getAsString());
        assertEquals(SET, json.getAsJsonObject("catalog").getAsJsonArray("sets").get(0).getAsJsonObject().get("id").getAsString());
        // The reply opens the view screen and carries both the catalog and an owned map keyed by
        // entry id.
        assertTrue(json.getAsJsonObject("owned").has(BADGE));
        // Editing and admin branches are closed to a normal player.
        assertEquals(0, loader.runCommand(player, "/badges reload"));
    }

    @Test
    void reloadRereadsTheFileAndKeepsTheCatalogOnABadFile() throws Exception {
        ServerPlayer op = loader.joinPlayer("Reloader");
        Files.writeString(catalog, catalog("Cascade"));
        // A reload returns 1 and picks up the renamed badge.
        assertEquals(1, loader.runCommand(op, "/badges reload"));
        assertEquals("message.cobble_npc.badge.reloaded", lastKey(op));
        assertEquals("Cascade", BadgeCatalog.text(BadgeRepository.catalog().entry(BADGE), "name"));
        // An unsupported schema version fails the reload with command.failed, and the previously
        // loaded catalog stays in use.
        Files.writeString(catalog, "{\"schemaVersion\":2}");
        assertEquals(0, loader.runCommand(op, "/badges reload"));
        assertEquals("command.failed", lastKey(op));
        assertEquals("Cascade", BadgeCatalog.text(BadgeRepository.catalog().entry(BADGE), "name"));
        // An editor's save must name the revision it was made from.
        assertThrows(IllegalArgumentException.class, () -> BadgeRepository.save("old", catalog("Volcano")));
        // The file and catalog go back to Boulder because other tests look the badge up by that
        // name, and JUnit does not fix test order.
        Files.writeString(catalog, catalog("Boulder"));
        loader.runCommand(op, "/badges reload");
    }

    @Test
    void giveAndTakeByIdOrNameWithinTheKind() {
        ServerPlayer op = loader.joinPlayer("Admin");
        ServerPlayer target = loader.joinPlayer("Target", 0);
        // Giving by id also sends the target the earned message.
        assertEquals(1, loader.runCommand(op, "/badges give Target " + BADGE));
        assertTrue(owns(target, BADGE));
        assertEquals("message.cobble_npc.badge.earned", lastKey(target));
        assertEquals(1, loader.runCommand(op, "/badges take Target " + BADGE));
        assertFalse(owns(target, BADGE));
        // /drm matches names ignoring case, but only among its own kind.
        assertEquals(1, loader.runCommand(op, "/drm badge give Target boulder"));
        assertTrue(owns(target, BADGE));
        // Boulder is a badge, so the trophy command cannot find it and reports an unknown entry.
        // Cup matches both quoted and in lower case.
        assertEquals(0, loader.runCommand(op, "/drm trophy give Target Boulder"));
        assertEquals("message.cobble_npc.badge.unknown", lastKey(op));
        assertEquals(1, loader.runCommand(op, "/drm trophy give Target \"Cup\""));
        assertEquals(1, loader.runCommand(op, "/drm trophy take Target cup"));
        assertFalse(owns(target, TROPHY));
        // A player joined with level 0 is refused the command and gets 0.
        assertEquals(0, loader.runCommand(loader.joinPlayer("Nobody", 0), "/drm badge give Target Boulder"));
    }

    @Test
    void dialogueActionsGrantAndRevokeOnlyTheirKind() {
        ServerPlayer player = loader.joinPlayer("Talker", 0);
        JsonObject action = new JsonObject();
        action.addProperty("key", TROPHY);
        // The trophy id goes to the badge action first, which grants nothing because the kinds
        // differ; the trophy actions then grant and take it.
        DialogueActionRegistry.executor("cobble_npc:badge_give").orElseThrow().execute(player, null, action);
        assertFalse(owns(player, TROPHY));
        DialogueActionRegistry.executor("cobble_npc:trophy_give").orElseThrow().execute(player, null, action);
        assertTrue(owns(player, TROPHY));
        DialogueActionRegistry.executor("cobble_npc:trophy_take").orElseThrow().execute(player, null, action);
        assertFalse(owns(player, TROPHY));
    }

    static boolean condition(ServerPlayer player, String type, String key, String op, String value) {
        JsonObject json = new JsonObject();
        json.addProperty("key", key);
        json.addProperty("op", op);
        json.addProperty("value", value);
        return DialogueConditionRegistry.evaluator(type).orElseThrow().test(player, null, json);
    }

    @Test
    void dialogueConditionsReadOwnershipCountsAndSets() {
        ServerPlayer player = loader.joinPlayer("Gated", 0);
        assertTrue(condition(player, BadgeConditions.OWNED, BADGE, "not", ""));
        assertFalse(condition(player, BadgeConditions.COMPLETE, SET, "has", ""));
        // Before any grant the set count is below 1 and the set is not complete.
        assertTrue(condition(player, BadgeConditions.COUNT, SET, "<", "1"));
        BadgeOwnership.grant(player, BADGE, "badge", "test");
        assertTrue(condition(player, BadgeConditions.OWNED, BADGE, "has", ""));
        assertFalse(condition(player, BadgeConditions.TROPHY, BADGE, "has", ""));
        // Granting only the badge already makes the set complete, with the trophy unowned, and
        // brings the count to 1. The trophy condition does not accept a badge id.
        assertTrue(condition(player, BadgeConditions.COMPLETE, SET, "has", ""));
        assertTrue(condition(player, BadgeConditions.COUNT, SET, "==", "1"));
        // A count of −1 never matches, and an unknown operator makes the condition false.
        assertFalse(condition(player, BadgeConditions.COUNT, SET, "==", "-1"));
        assertFalse(condition(player, BadgeConditions.OWNED, BADGE, "?", ""));
    }

    @Test
    void earningTheBadgeAdvancesTheQuestObjective() {
        ServerPlayer player = loader.joinPlayer("Quester", 0);
        assertTrue(QuestProgressService.forceStart(player, null, "bp:earn").success(), "quest started");
        assertEquals(QuestState.ACTIVE, QuestProgressService.state(player, "bp:earn"));
        // Earning the trophy leaves the objective untouched, since it targets the badge.
        BadgeOwnership.grant(player, TROPHY, "trophy", "test");
        assertEquals(QuestState.ACTIVE, QuestProgressService.state(player, "bp:earn"));
        loader.runCommand(loader.joinPlayer("Giver"), "/badges give Quester " + BADGE);
        // The objective is met; whether the quest then waits for a turn-in is the quest's own rule.
        assertNotEquals(QuestState.ACTIVE, QuestProgressService.state(player, "bp:earn"));
    }

    @Test
    void adminSectionGivesOnlyDefinedEntriesButTakesOrphans() {
        ServerPlayer player = loader.joinPlayer("Audited", 0);
        var section = DrmAdminSectionRegistry.find(BadgeAdminService.SECTION);
        String orphan = "00000000-0000-4000-8000-0000000000ff";
        // Giving is checked against the catalog, so an id not in it is invalid_value, and so is a
        // non-empty extra value. An unknown action name is invalid_action.
        assertEquals("invalid_value", section.validate(player.getServer(), "give", orphan, ""));
        assertEquals("invalid_value", section.validate(player.getServer(), "give", BADGE, "x"));
        assertEquals("invalid_action", section.validate(player.getServer(), "grant", BADGE, ""));
        // Taking an id missing from the catalog still validates, so entries no longer defined can
        // be removed from players.
        assertEquals("", section.validate(player.getServer(), "take", orphan, ""));
        assertEquals("added", section.apply(player, "give", BADGE, "").code());
        assertTrue(owns(player, BADGE));
        // The snapshot lists the player's owned entries at that moment, which include BADGE.
        assertTrue(section.snapshot(player, new com.google.gson.JsonArray()).toString().contains(BADGE));
        assertEquals("removed", section.apply(player, "take", BADGE, "").code());
        assertFalse(owns(player, BADGE));
    }
}

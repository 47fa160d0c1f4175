/*
 * Boots a client with an integrated server through StandInLoader, with a customnpcs mod container
 * added first, and checks three NPC services end to end: PokeMart, Nurse Joy and the starter
 * selector. Each service test spawns a CustomNPCs entity on the server and a client copy with the
 * same id, then applies an editor profile to it. It then drives the service by clicks, posted
 * events or network payloads, and checks the outcome in the player's party, inventory, messages or
 * open screen. All tests share one loader and one player, so party, inventory and screen carry
 * over from test to test. Any payload or event only takes effect after a following loader.tick.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.block.entity.HealingMachineBlockEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyBinding;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyJsonCodec;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyNetworking;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.pokemart.PokeMartDocument;
import net.pelrevel.cobblenpc.pokemart.PokeMartJsonCodec;
import net.pelrevel.cobblenpc.pokemart.PokeMartNetworking;
import net.pelrevel.cobblenpc.starter.StarterSelectorDocument;
import net.pelrevel.cobblenpc.starter.StarterSelectorJsonCodec;
import net.pelrevel.cobblenpc.starter.StarterSelectorNetworking;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: PokeMart, Nurse Joy and starter selector NPCs applied from their editors and used by click. */
class NpcServicesClientTest {
    /**
     * One directory for the whole class, because the field is static; it becomes the game
     * directory passed to boot, and editor saves land under it.
     */
    @TempDir static Path dir;
    static StandInLoader loader;
    /**
     * The server-side player behind the joined client "Dev"; party, inventory, sneak state and
     * received messages are read from it.
     */
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        // The container goes into the mod list before boot, so the list already carries the
        // customnpcs id while CobbleNpcMod loads.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        // Registers three species whose data holds only a base HP of 40. The starter test below
        // expects the first default option to grant bulbasaur, so its species must be known.
        for (String name : new String[] {"bulbasaur", "charmander", "squirtle"}) {
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    /** An NPC beside the player (on the server and as the client sees it) with an editor's profile applied. */
    static EntityCustomNpc npc(String editor, String json) {
        // Spawns the server entity two blocks along +x from the player, then adds a client copy by
        // hand with the same id and position, so client code that looks up the id sent in a
        // payload finds an entity in the client level.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), Minecraft.getInstance().level);
        seen.setId(npc.getId());
        seen.setPos(npc.getX(), npc.getY(), npc.getZ());
        Minecraft.getInstance().level.addEntity(seen);
        // Applies the profile through the editor network's "apply" action on the server entity's
        // id; the tick after it lets the applied state take hold before the NPC is used.
        DochiGameEditorNetwork.editorAction(editor, npc.getId(), "apply", json);
        loader.tick(1);
        return npc;
    }

    static void click(EntityCustomNpc npc) {
        // Posts the main-hand entity interaction straight on the NeoForge bus, the same event a
        // right-click raises, then ticks once so the packets it causes reach the client.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc));
        loader.tick(1);
    }

    static boolean got(String key) {
        // Matches a substring of each received message's toString, so the key can be any fragment
        // of that text.
        return op.getReceivedMessages().stream().anyMatch(m -> m.toString().contains(key));
    }

    static java.util.List<Pokemon> toList() {
        // Returns a fresh list, so callers can remove members from the party while they walk over
        // this list without touching the collection they iterate.
        var list = new java.util.ArrayList<Pokemon>();
        PlayerExtensionsKt.party(op).forEach(list::add);
        return list;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass throws NoSuchFieldException here.
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void pokeMartSellsAPokemonForEmeralds() {
        // Empties the party first, so the counts below start at 0 whatever earlier tests left
        // behind.
        toList().forEach(PlayerExtensionsKt.party(op)::remove);
        // Starts from the default mart encoded to JSON, then switches the currency to the emerald
        // item provider and sets the first product's price to "3", as a string.
        JsonObject mart = JsonParser.parseString(PokeMartJsonCodec.encode(PokeMartDocument.defaults())).getAsJsonObject();
        mart.add("currency", JsonParser.parseString("{\"provider\":\"item\",\"id\":\"minecraft:emerald\"}"));
        mart.getAsJsonArray("products").get(0).getAsJsonObject().addProperty("price", "3");
        EntityCustomNpc npc = npc(CobbleNpcMod.POKEMART_EDITOR_ID, mart.toString());
        click(npc);
        assertInstanceOf(PokeMartRuntimeScreen.class, Minecraft.getInstance().screen);
        String product = mart.getAsJsonArray("products").get(0).getAsJsonObject().get("productId").getAsString();
        // A first buy with no emeralds in the inventory must leave the party empty. Each action
        // carries a fresh random UUID, so the two buys are separate requests.
        ClientPlayNetworking.send(new PokeMartNetworking.ActionPayload(npc.getId(), UUID.randomUUID(), "buy", "{\"productId\":\"" + product + "\"}"));
        loader.tick(1);
        assertEquals(0, toList().size());
        // With 5 emeralds the same buy goes through: the party grows to 1 and 5 - 3 = 2 emeralds
        // remain.
        op.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:emerald")), 5));
        ClientPlayNetworking.send(new PokeMartNetworking.ActionPayload(npc.getId(), UUID.randomUUID(), "buy", "{\"productId\":\"" + product + "\"}"));
        loader.tick(1);
        assertEquals(1, toList().size());
        assertEquals(2, op.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:emerald"))));
        // Clears the party and closes the mart screen, so later tests start from an empty party
        // and no open screen.
        java.util.List.copyOf(toList()).forEach(PlayerExtensionsKt.party(op)::remove);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void nurseJoyIsLinkedToAHealingMachine() {
        // Decoding "{}" and encoding the result yields a full document in which every field holds
        // its default value.
        EntityCustomNpc npc = npc(CobbleNpcMod.NURSE_JOY_EDITOR_ID, NurseJoyJsonCodec.encode(NurseJoyJsonCodec.decode("{}")));
        // The machine sits two blocks further along +x from the NPC, which is itself two blocks
        // from the player.
        BlockPos machine = npc.blockPosition().offset(2, 0, 0);
        // A stone floor to stand on beside the machine.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++)
            op.serverLevel().setBlockAndUpdate(machine.offset(x, -1, z), Blocks.STONE.defaultBlockState());
        op.serverLevel().setBlockAndUpdate(machine, Blocks.STONE.defaultBlockState());
        // A HealingMachineBlockEntity is placed over a plain stone block, and the test expects
        // linking to succeed on that spot.
        op.serverLevel().setBlockEntity(new HealingMachineBlockEntity(null, machine, Blocks.STONE.defaultBlockState()));
        // The begin_link request is sent and sneak is turned on before the tick, so both are in
        // place when the right-click below is handled.
        ClientPlayNetworking.send(new NurseJoyNetworking.EditorActionPayload(npc.getId(), "begin_link", false));
        op.setShiftKeyDown(true);
        loader.tick(1);
        // A sneaking right-click on the machine's top face, aimed at the block centre, is what
        // completes the link started above.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(op, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(machine), Direction.UP, machine, false)));
        loader.tick(1);
        // On failure the assertion shows the player's received messages, which tell why the link
        // did not take.
        assertTrue(NurseJoyBinding.fromNpc(npc).hasHealer(), op.getReceivedMessages().toString());
        assertEquals(machine, NurseJoyBinding.fromNpc(npc).healerPos());
        // Sneak is reset, because the player is shared with the other tests.
        op.setShiftKeyDown(false);
        // Healing goes on through a mixin accessor on the NPC's goal selector, which the stand-in host does not apply.
    }

    @Test
    void starterSelectorGrantsTheChosenStarterOnce() throws Exception {
        EntityCustomNpc npc = npc(CobbleNpcMod.STARTER_SELECTOR_EDITOR_ID, StarterSelectorJsonCodec.encode(StarterSelectorDocument.defaults()));
        click(npc);
        // Runs the starter selector's open action directly through the flow executor registered
        // for it, with empty parameters. The click above goes only through the NPC interaction, so
        // this call is what opens the screen.
        var open = DialogueActionRegistry.flowExecutor(net.pelrevel.cobblenpc.starter.StarterSelectorDialogueRuntime.OPEN_ACTION_ID).orElseThrow();
        open.execute(op, npc, new JsonObject());
        loader.tick(1);
        StarterSelectorRuntimeScreen screen = assertInstanceOf(StarterSelectorRuntimeScreen.class, Minecraft.getInstance().screen);
        // The select payload must carry the session id of the open screen, and that id is read
        // from the screen's private field.
        UUID session = (UUID) field(screen, "sessionId");
        String option = StarterSelectorDocument.defaults().options().get(0).optionId();
        // Two ticks let the server handle the select and grant the first option's Pokémon.
        ClientPlayNetworking.send(new StarterSelectorNetworking.ActionPayload(npc.getId(), session, UUID.randomUUID(), "select", option));
        loader.tick(2);
        assertEquals(1, toList().size());
        assertEquals("bulbasaur", toList().get(0).getSpecies().getName().toLowerCase());
        // A second select in the same session, with a new request UUID, must leave the party at 1,
        // so the starter is granted only once.
        ClientPlayNetworking.send(new StarterSelectorNetworking.ActionPayload(npc.getId(), session, UUID.randomUUID(), "select", option));
        loader.tick(2);
        assertEquals(1, toList().size());
    }

    @Test
    void starterEditorSwitchesTheSuccessTagToRemove() throws Exception {
        // Opens the starter editor client-side with entity id -1 and a null third argument; the
        // call must report success and show the editor.
        assertTrue(DochiClientEditorRegistry.open(CobbleNpcMod.STARTER_SELECTOR_EDITOR_ID, -1, null));
        StarterSelectorEditorScreen editor = assertInstanceOf(StarterSelectorEditorScreen.class, Minecraft.getInstance().screen);
        assertEquals(java.util.List.of(427, 240), java.util.List.of(editor.width, editor.height));
        // Widgets are laid out in editor space and drawn at this scale, so screen coordinates are
        // layout coordinates times scale.
        double scale = AddonEditorViewport.renderScale(editor.width, editor.height);
        // Presses the widget captioned with the key (or the given one) where the screen draws it, after checking it lies on screen.
        java.util.function.BiConsumer<String, AbstractWidget> press = (key, given) -> {
            // Finds the first active widget whose message text contains "{key}", unless a widget
            // is given. It checks that the scaled box fits on the 427x240 screen and that the
            // click at its scaled centre is handled. For example, x=10 and width=40 at scale 2
            // clicks at screen x (10 + 20) * 2 = 60.
            AbstractWidget widget = given != null ? given : editor.children().stream()
                    .filter(c -> c instanceof AbstractWidget w && w.active && w.getMessage().toString().contains("{" + key + "}"))
                    .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + key));
            assertTrue(widget.getX() >= 0 && widget.getY() >= 0 && (widget.getX() + widget.getWidth()) * scale <= editor.width
                    && (widget.getY() + widget.getHeight()) * scale <= editor.height, key);
            assertTrue(editor.mouseClicked((widget.getX() + widget.getWidth() / 2.0) * scale, (widget.getY() + widget.getHeight() / 2.0) * scale, 0), key);
        };
        press.accept("screen.cobble_npc.starter.editor.dialogue_section", null);
        // The text field is fetched by reflection, so the key string serves only as the failure
        // message here; the click gives the field focus for the typing that follows.
        press.accept("success tag field", (EditBox) field(editor, "successTagField"));
        "starter_done".chars().forEach(ch -> editor.charTyped((char) ch, 0));
        press.accept("screen.cobble_npc.starter.editor.success_tag_add", null);
        // The toggle now reads remove, and the save it sends stores the tag op as remove.
        assertTrue(editor.children().stream().anyMatch(c -> c instanceof AbstractWidget w
                && w.getMessage().toString().contains("{screen.cobble_npc.starter.editor.success_tag_remove}")));
        // Saving writes the document under the editor root at
        // cobblemon/starter_selectors/default_starters.json, and a tick lets that happen before
        // the file is read.
        press.accept("screen.cobble_npc.starter.editor.save", null);
        loader.tick(1);
        var saved = StarterSelectorJsonCodec.parse(java.nio.file.Files.readString(
                DochiEditorPaths.editorRoot().resolve("cobblemon/starter_selectors/default_starters.json")));
        // The first success action, once serialized, must be exactly a tag action for starter_done
        // with op remove.
        assertEquals("{\"type\":\"tag\",\"key\":\"starter_done\",\"op\":\"remove\"}", saved.grantSuccessActions().get(0).toString());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void starterOptionsSharingALongIdGetTheirOwnIds() {
        // Two copies of one option whose id is 64 'a' characters long.
        var option = StarterSelectorDocument.defaults().options().get(0).withOptionId("a".repeat(64));
        // Runs withOptions under a 5 second limit, so the test fails instead of hanging if making
        // the duplicate ids unique does not finish.
        var options = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
                () -> StarterSelectorDocument.defaults().withOptions(java.util.List.of(option, option)).options());
        // Both options must end up with distinct ids.
        assertEquals(2, options.stream().map(StarterSelectorDocument.StarterOption::optionId).distinct().count());
    }
}

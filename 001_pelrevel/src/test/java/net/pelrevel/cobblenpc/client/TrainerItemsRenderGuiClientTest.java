/*
 * Checks trainer item bags, NPCs drawn as their Pokemon model, and the PokeMart and starter
 * selector screens, using one client joined to an in-process server. Before boot, a mod container
 * named customnpcs is added to the mod list. After boot, two species and a cobblemon potion are
 * registered, the potion with a bag-item converter. Editor screens report their results through
 * callbacks captured in AtomicReference. Private screen state is read reflectively with field. The
 * render test calls the NPC renderer mixin's handler directly, through a subclass that records
 * labels and a buffer source that records render types. The two GUI tests save a layout with its
 * header moved and compare the opened screen against the default layout.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.item.battle.BagItem;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.battles.BagItems;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.TrainerGeneralInventory;
import net.pelrevel.cobblenpc.TrainerItemStack;
import net.pelrevel.cobblenpc.mixin.client.EntityRendererAccessor;
import net.pelrevel.cobblenpc.mixin.client.RenderCustomNpcMixin;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.cobblenpc.pokemart.PokeMartDocument;
import net.pelrevel.cobblenpc.pokemart.PokeMartGuiDefinition;
import net.pelrevel.cobblenpc.pokemart.PokeMartJsonCodec;
import net.pelrevel.cobblenpc.starter.StarterSelectorDocument;
import net.pelrevel.cobblenpc.starter.StarterSelectorGuiDefinition;
import net.pelrevel.cobblenpc.starter.StarterSelectorJsonCodec;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Client boot: trainer item bags, NPCs drawn as Pokemon models, PokeMart and starter selector GUI types. */
class TrainerItemsRenderGuiClientTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        // Added before boot, so the container is already in the mod list while the mod loads.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        for (String name : new String[] {"bulbasaur", "pikachu"}) {
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
        // Cobblemon's potion, as the host registers it: an item and its bag-item converter.
        Item potion = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "potion"), new Item(new Item.Properties()));
        // The converter matches only the potion item, names it "potion" and lets the AI use it on
        // any target. An item with no converter, such as stone in the second test, has no bag
        // item.
        BagItems.register(stack -> stack.is(potion), stack -> new BagItem() {
            public String getItemName() { return "potion"; }
            public boolean canUse(ItemStack s, PokemonBattle b, BattlePokemon target) { return true; }
        });
    }

    /**
     * Uses getDeclaredField on the runtime class only, so the named field must be declared by that
     * class itself and not inherited.
     */
    static Object field(Object owner, String name) throws Exception {
        var field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Takes layout coordinates and scales them into mouse coordinates, asserting the screen
     * handled the click.
     */
    static void click(Screen screen, double x, double y) {
        double scale = AddonEditorViewport.renderScale(screen.width, screen.height);
        assertTrue(screen.mouseClicked(x * scale, y * scale, 0));
    }

    /**
     * Takes the first widget whose message contains the key; orElseThrow fails the test when none
     * matches.
     */
    static void click(Screen screen, String key) {
        AbstractWidget widget = (AbstractWidget) screen.children().stream()
                .filter(c -> c instanceof AbstractWidget w && w.getMessage().toString().contains(key)).findFirst().orElseThrow();
        click(screen, widget.getX() + 1, widget.getY() + 1);
    }

    /** Ticks the check box of a list's first row. */
    static void checkFirstRow(Screen screen) throws Exception {
        // The offsets (6, 5) from the list's top-left corner land on the first row's check box.
        Object list = field(screen, "catalogList");
        click(screen, (int) field(list, "x") + 6, (int) field(list, "y") + 5);
    }

    /** An NPC beside the player, on the server and as the client sees it. */
    static EntityCustomNpc npc() {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), Minecraft.getInstance().level);
        seen.setId(npc.getId());
        seen.setPos(npc.getX(), npc.getY(), npc.getZ());
        Minecraft.getInstance().level.addEntity(seen);
        return npc;
    }

    @Test
    void trainerBagAndGeneralInventoryTakeItemsFromTheirCatalogs() throws Exception {
        // The apply callback stores the bag list; the brain argument is ignored here.
        AtomicReference<List<TrainerItemStack>> bag = new AtomicReference<>();
        TrainerItemsEditorScreen items = new TrainerItemsEditorScreen(null, List.of(),
                CobbleTrainerData.defaultTrainer().round(0).trainerBrain(), (list, brain) -> bag.set(list));
        Minecraft.getInstance().setScreen(items);
        checkFirstRow(items);
        click(items, "trainer_items.catalog_add");
        // Once the bag has a row, the Add button must still sit in the catalog column and add again.
        checkFirstRow(items);
        click(items, "trainer_items.catalog_add");
        click(items, "common.apply");
        // Adding the potion twice yields one stack with count 2, not two entries with count 1.
        assertEquals(List.of(new TrainerItemStack("cobblemon:potion", 2)), bag.get());

        AtomicReference<TrainerGeneralInventory> general = new AtomicReference<>();
        TrainerGeneralInventoryScreen inventory = new TrainerGeneralInventoryScreen(null, TrainerGeneralInventory.empty(), general::set);
        Minecraft.getInstance().setScreen(inventory);
        ((net.minecraft.client.gui.components.EditBox) field(inventory, "search")).setValue("potion");
        checkFirstRow(inventory);
        click(inventory, "general_inventory.add");
        click(inventory, "common.apply");
        assertTrue(general.get().contains("cobblemon:potion"), general.get().toString());
    }

    @Test
    void bagHoldingAnItemTheAiCannotUseIsNotApplied() throws Exception {
        AtomicReference<List<TrainerItemStack>> bag = new AtomicReference<>();
        // Stone has no bag-item converter, so the AI cannot use it as a bag entry.
        TrainerItemsEditorScreen items = new TrainerItemsEditorScreen(null, List.of(new TrainerItemStack("minecraft:stone", 1)),
                CobbleTrainerData.defaultTrainer().round(0).trainerBrain(), (list, brain) -> bag.set(list));
        Minecraft.getInstance().setScreen(items);
        click(items, "common.apply");
        // A null bag means the callback never ran. The screen stays open, and its status carries
        // the unsupported_entry key instead.
        assertNull(bag.get());
        assertSame(items, Minecraft.getInstance().screen);
        assertTrue(field(items, "status").toString().contains("trainer_items.unsupported_entry"), field(items, "status").toString());
    }

    /** CustomNPCs' NPC renderer with the mod's mixin, answering its name-tag accessor as the host's renderer does. */
    static final class NpcRenderer extends RenderCustomNpcMixin<EntityCustomNpc> implements EntityRendererAccessor<Entity> {
        final List<String> labels = new ArrayList<>();
        public boolean cobbleNpc$hasLabel(Entity entity) { return true; }
        public void cobbleNpc$renderLabelIfPresent(Entity entity, Component label, PoseStack pose, MultiBufferSource buffers, int light, float delta) {
            labels.add(label.getString());
        }
    }

    @Test
    void npcIsDrawnAsItsPokemonModelUnlessHiddenForABattle() throws Exception {
        ResourceLocation pikachu = ResourceLocation.fromNamespaceAndPath("cobblemon", "pikachu");
        // A model registered for pikachu gives the renderer something to draw for the species set
        // below.
        VaryingModelRepository.INSTANCE.register(pikachu, new PosableModel(null), ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/pikachu.png"));
        EntityCustomNpc npc = npc();
        CobbleNpcData look = new CobbleNpcData(true, "cobblemon:pikachu", "", false, false, 1F, "AUTO", "", 0L);
        ClientPlayNetworking.send(new CobbleNpcNetworking.UpdateNpcPayload(npc.getId(), look.toNbt()));
        loader.tick(2);
        var seen = (EntityCustomNpc) Minecraft.getInstance().level.getEntity(npc.getId());
        seen.display.setName("Pika");
        NpcRenderer renderer = new NpcRenderer();
        // The mixin's render handler is looked up by its full parameter list and opened with
        // setAccessible before invoke.
        var render = RenderCustomNpcMixin.class.getDeclaredMethod("cobbleNpc$render", EntityCustomNpc.class, float.class, float.class,
                PoseStack.class, MultiBufferSource.class, int.class, CallbackInfo.class);
        render.setAccessible(true);
        List<RenderType> drawn = new ArrayList<>();
        // Records every render type that is requested and then forwards to the real buffer source,
        // so drawn counts draw requests.
        MultiBufferSource buffers = type -> { drawn.add(type); return Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(type); };
        // A cancellable callback; when it ends cancelled, CustomNPCs' own drawing is skipped.
        CallbackInfo vanilla = new CallbackInfo("render", true);
        render.invoke(renderer, seen, 0F, 0F, new PoseStack(), buffers, 0, vanilla);
        assertTrue(vanilla.isCancelled(), "the model replaces CustomNPCs' own drawing");
        // One render type is requested for the model, and the label is recorded once with the
        // NPC's display name.
        assertEquals(1, drawn.size());
        assertEquals(List.of("Pika"), renderer.labels);
        // The server hides a trainer NPC while its battle runs.
        ServerPlayNetworking.send(op, new CobbleNpcNetworking.BattleHiddenNpcPayload(npc.getId(), true));
        loader.tick(1);
        Minecraft.getInstance().tick();
        drawn.clear();
        vanilla = new CallbackInfo("render", true);
        render.invoke(renderer, seen, 0F, 0F, new PoseStack(), buffers, 0, vanilla);
        assertTrue(vanilla.isCancelled());
        assertTrue(drawn.isEmpty());
        // Still cancelled, but with no buffers requested and no new label; the count stays at 1
        // from the first draw.
        assertEquals(1, renderer.labels.size());
    }

    /**
     * Sets x to 200 on every element whose type equals the header name, changing the layout in
     * place and returning that same object.
     */
    static JsonObject movedHeader(JsonObject layout, String header) {
        for (var element : layout.getAsJsonArray("elements")) {
            if (element.getAsJsonObject().get("type").getAsString().equals(header)) element.getAsJsonObject().addProperty("x", 200);
        }
        return layout;
    }

    @Test
    void pokeMartScreenIsLaidOutFromTheSavedGui() throws Exception {
        // The moved layout is saved under the gui category. The mart document's guiJsonPath then
        // points at it by that relative path.
        DochiGameEditorNetwork.saveServerJson("gui", "shop/mart.json",
                movedHeader(PokeMartGuiDefinition.defaultLayout(), PokeMartGuiDefinition.HEADER).toString());
        JsonObject mart = JsonParser.parseString(PokeMartJsonCodec.encode(PokeMartDocument.defaults())).getAsJsonObject();
        mart.getAsJsonObject("gui").addProperty("guiJsonPath", "shop/mart.json");
        EntityCustomNpc npc = npc();
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.POKEMART_EDITOR_ID, npc.getId(), "apply", mart.toString());
        loader.tick(2);
        // Posts the entity interaction event for the main hand on the NeoForge bus. One tick
        // later, the runtime screen should be open.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc));
        loader.tick(1);
        Screen screen = assertInstanceOf(PokeMartRuntimeScreen.class, Minecraft.getInstance().screen);
        PokeMartGuiLayout layout = (PokeMartGuiLayout) field(screen, "guiLayout");
        // A layout built from an empty snapshot at the same screen size is the baseline. Only the
        // header should have moved right, and the catalog must keep its default rectangle.
        PokeMartGuiLayout standard = PokeMartGuiLayout.fromSnapshot(new JsonObject(), screen.width, screen.height);
        assertTrue(layout.element(PokeMartGuiDefinition.HEADER).rect().x() > standard.element(PokeMartGuiDefinition.HEADER).rect().x());
        assertEquals(standard.element(PokeMartGuiDefinition.CATALOG).rect(), layout.element(PokeMartGuiDefinition.CATALOG).rect());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void starterSelectorScreenIsLaidOutFromTheSavedGui() throws Exception {
        DochiGameEditorNetwork.saveServerJson("gui", "starter/pick.json",
                movedHeader(StarterSelectorGuiDefinition.defaultLayout(), StarterSelectorGuiDefinition.HEADER).toString());
        JsonObject starter = JsonParser.parseString(StarterSelectorJsonCodec.encode(StarterSelectorDocument.defaults())).getAsJsonObject();
        starter.addProperty("starterGuiJsonPath", "starter/pick.json");
        EntityCustomNpc npc = npc();
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.STARTER_SELECTOR_EDITOR_ID, npc.getId(), "apply", starter.toString());
        loader.tick(2);
        // The starter screen is opened through its dialogue flow action, called with empty
        // parameters on the server player and the NPC.
        DialogueActionRegistry.flowExecutor(net.pelrevel.cobblenpc.starter.StarterSelectorDialogueRuntime.OPEN_ACTION_ID).orElseThrow()
                .execute(op, npc, new JsonObject());
        loader.tick(1);
        Screen screen = assertInstanceOf(StarterSelectorRuntimeScreen.class, Minecraft.getInstance().screen);
        // Here the layout field is named "layout", not "guiLayout" as on the mart screen.
        StarterSelectorGuiLayout layout = (StarterSelectorGuiLayout) field(screen, "layout");
        StarterSelectorGuiLayout standard = StarterSelectorGuiLayout.fromSnapshot(new JsonObject(), screen.width, screen.height);
        assertTrue(layout.element(StarterSelectorGuiDefinition.HEADER).rect().x() > standard.element(StarterSelectorGuiDefinition.HEADER).rect().x());
        Minecraft.getInstance().setScreen(null);
    }
}

/*
 * Drives the NPC spawner block through one client-and-server loader. Placing the block and using
 * the editor wand on it opens its screen. Sources come from template files in the clone library,
 * from a filled soul stone in the player's inventory, or from the Cobble NPC clone service. Spawns
 * are checked by the spawner's active count or by finding entities nearby. Helpers place and open
 * a spawner, write template files under the config directory, click widgets at scaled coordinates,
 * pick sources by typing and keys, and capture drawn text. Other tests cover classification
 * refusal, a retirement guard outliving a broken spawner, control leases, hidden-spawner rendering
 * and a Pokemon encounter table. All tests share the loader, player and level, so entities and
 * files persist between them.
 */
package net.pelrevel.dce.core.spawner;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.DochiGameEditorItems;
import net.pelrevel.dce.core.api.client.EditorUiScale;
import net.pelrevel.dce.core.api.npc.NpcActorControl;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NPC spawner block, template sources, leases and classification, client boot. */
class NpcSpawnerTest {
    /**
     * Set once in boot and shared by every test.
     */
    static StandInLoader loader;
    static ServerPlayer player;
    static ServerLevel level;

    /**
     * The customnpcs container is added before the loader boots, so it is already listed when the
     * mod loads.
     */
    @BeforeAll
    static void boot(@TempDir Path dir) {
        // CustomNPCs is installed beside the mod.
        ModList.get().add(new ModContainer("customnpcs", "1.21.1", BusBuilder.builder().build()));
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
        level = player.serverLevel();
    }

    /** Places a spawner and uses it with the editor wand, as a player right-clicking it does. */
    static NpcSpawnerBlockEntity placeAndOpen(BlockPos pos) {
        level.setBlock(pos, NpcSpawnerRegistry.NPC_SPAWNER.get().defaultBlockState(), 3);
        ItemStack wand = new ItemStack(DochiGameEditorItems.DIALOGUE_EDITOR.get());
        level.getBlockState(pos).useItemOn(wand, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        loader.tick(1);
        return (NpcSpawnerBlockEntity) level.getBlockEntity(pos);
    }

    /** Writes an NPC template file, as the clone library keeps them. */
    static void template(String sourceId, String classification) throws Exception {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), level);
        npc.display.setName("Bob");
        template(sourceId, classification, npc);
    }

    /**
     * Saves the NPC's NBT into a template with the given source id and classification. The file
     * path comes from the source id, so "guard/bob" becomes guard/bob.json inside a guard folder
     * under entity_clones, which is why parent directories are created first.
     */
    static void template(String sourceId, String classification, EntityCustomNpc npc) throws Exception {
        CompoundTag nbt = new CompoundTag();
        npc.save(nbt);
        String json = NpcSpawnerTemplateCodec.encode(new NpcSpawnerTemplate(1, sourceId, "bob", classification,
                "customnpcs:customnpc", "1.21.1", List.of(), "", "Bob", "", 0, 0, nbt));
        Path file = FMLPaths.CONFIGDIR.get().resolve("dochi_rpg_maker/npc_spawner/entity_clones/" + sourceId + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    static List<Entity> spawnedNpcs() {
        // Every CustomNPCs NPC named Bob within 10000 blocks of the origin on each axis.
        return level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(-1e4, -1e4, -1e4, 1e4, 1e4, 1e4), e -> e instanceof EntityCustomNpc && "Bob".equals(((EntityCustomNpc) e).display.getName()));
    }

    /** Clicks the active widget showing the label, as a mouse would, then lets the reply come back. */
    static void click(Screen screen, String label) {
        AbstractWidget widget = screen.children().stream().filter(c -> c instanceof AbstractWidget w && w.active
                && w.getMessage().getString().equals(label)).map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError(label));
        double scale = EditorUiScale.renderScale(screen.width, screen.height, 960, 540);
        screen.mouseClicked((widget.getX() + widget.getWidth() / 2.0) * scale, (widget.getY() + widget.getHeight() / 2.0) * scale, 0);
        loader.tick(2);
    }

    /** Adds a source through the screen's Add button and picker: search, Down, Enter. */
    static void pick(Screen screen, String sourceId) {
        click(screen, "Add");
        for (char c : sourceId.toCharArray()) screen.charTyped(c, 0);
        // 264 and 257 are the GLFW key codes for Down and Enter.
        screen.keyPressed(264, 0, 0);
        screen.keyPressed(257, 0, 0);
        loader.tick(2);
    }

    static List<String> drawn(Screen screen) {
        // Draws one frame into fresh graphics and returns its text, so status lines can be
        // searched.
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        screen.render(graphics, 0, 0, 0);
        return graphics.drawnText();
    }

    @Test
    void wandOpensEditorAssignedSourceSpawns() throws Exception {
        template("guard/bob", "dochi_rpg_maker:npc");
        template("guard/ann", "dochi_rpg_maker:npc");
        // The spawner re-reads its library at most every 2 seconds; the test does not wait that out.
        var cache = NpcSpawnerTemplateStorage.class.getDeclaredField("cachedUntilNanos");
        cache.setAccessible(true);
        // Setting the expiry to the current time makes the next read reload the files just
        // written.
        cache.setLong(null, System.nanoTime());
        BlockPos pos = player.blockPosition().offset(3, 0, 0);
        NpcSpawnerBlockEntity spawner = placeAndOpen(pos);
        Screen screen = Minecraft.getInstance().screen;
        assertEquals("NpcSpawnerScreen", screen.getClass().getSimpleName());
        pick(screen, "guard/bob");
        // After one pick the spawner holds one source, and five ticks later one live NPC.
        // lastReason explains a failure.
        assertEquals(1, spawner.sources().size(), spawner.lastReason());
        loader.tick(5);
        assertEquals(1, spawner.activeCount(), spawner.lastReason());
        pick(screen, "guard/ann");
        assertEquals(2, spawner.sources().size(), spawner.lastReason());
        // Remove drops one of the two sources and shows a "Source removed" status.
        click(screen, "Remove");
        assertEquals(1, spawner.sources().size(), spawner.lastReason());
        assertTrue(drawn(screen).stream().anyMatch(t -> t.startsWith("Source removed")), drawn(screen)::toString);
        // The reply rebuilt the screen, so no key reaches the Remove button it dropped, nor after
        // a click on the Spawn tab.
        for (int key : new int[]{257, 32, 335}) screen.keyPressed(key, 0, 0);
        // Even after switching to the Spawn tab, an Enter must not act: the source count stays at
        // one and no missing-selection message is drawn.
        click(screen, "Spawn");
        screen.keyPressed(257, 0, 0);
        loader.tick(2);
        assertEquals(1, spawner.sources().size(), spawner.lastReason());
        assertFalse(drawn(screen).contains("Select an assigned source first."), drawn(screen)::toString);
    }

    @Test
    void filledSoulStoneBecomesSnapshotSource() {
        // CustomNPCs' filled soul stone item, holding the NPC's saved data.
        net.minecraft.world.item.Item stone = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                net.minecraft.resources.ResourceLocation.parse(NpcSpawnerSoulStoneAdapter.FILLED_SOULSTONE_ID));
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), level);
        npc.display.setName("Bob");
        CompoundTag data = new CompoundTag();
        CompoundTag entity = new CompoundTag();
        npc.save(entity);
        // The NPC's NBT is stored under "Entity" in the stone's data component.
        data.put("Entity", entity);
        ItemStack filled = new ItemStack(stone);
        filled.set(noppes.npcs.items.ItemDataComponents.SOULSTONE_DATA, net.minecraft.world.item.component.CustomData.of(data));
        // Slot 5 is the slot that the "soulstone/5" reference below names.
        player.getInventory().setItem(5, filled);
        BlockPos pos = player.blockPosition().offset(-3, 0, 0);
        NpcSpawnerBlockEntity spawner = placeAndOpen(pos);
        int before = spawnedNpcs().size();
        // Assigns through networking directly instead of the screen.
        NpcSpawnerNetworking.assign(pos, "soulstone/5");
        loader.tick(3);
        // The source is kept as a soul-stone snapshot, and exactly one more Bob exists.
        assertEquals(NpcSpawnerSourceRef.Origin.SOULSTONE_SNAPSHOT, spawner.source().origin(), spawner.lastReason());
        assertEquals(before + 1, spawnedNpcs().size(), spawner.lastReason());
    }

    @Test
    void templateWhoseNpcClassifiesOtherwiseIsNotSpawned() throws Exception {
        // The template's stored classification is cobble_npc:battle_role, but the NPC saved in it
        // is a plain Bob. The spawner spawns nothing and leaves the classification_unavailable
        // reason.
        template("guard/odd", "cobble_npc:battle_role");
        BlockPos pos = player.blockPosition().offset(0, 0, 3);
        NpcSpawnerBlockEntity spawner = placeAndOpen(pos);
        NpcSpawnerNetworking.assign(pos, "guard/odd");
        loader.tick(3);
        assertEquals(0, spawner.activeCount());
        assertEquals("dochi.npc_spawner.error.classification_unavailable", spawner.lastReason());
    }

    @Test
    void brokenSpawnerRetiresGuardedNpcOnlyOnceGuardAllows() throws Exception {
        java.util.concurrent.atomic.AtomicBoolean inBattle = new java.util.concurrent.atomic.AtomicBoolean(true);
        // Registers a guard under test:battle with 1 as its second argument, returning inBattle.
        // The test shows that while it is true the NPC is kept, and once it is false the NPC is
        // removed.
        net.pelrevel.dce.core.api.SpawnerEntityRetirementRegistry.register("test:battle", 1, (l, e, reason) -> inBattle.get());
        template("guard/kept", "dochi_rpg_maker:npc");
        BlockPos pos = player.blockPosition().offset(0, 0, -3);
        NpcSpawnerBlockEntity spawner = placeAndOpen(pos);
        NpcSpawnerNetworking.assign(pos, "guard/kept");
        loader.tick(3);
        assertEquals(1, spawner.activeCount(), spawner.lastReason());
        // Finds the spawned NPC by the lease data its spawner wrote into persistent data, which
        // contains the source id.
        Entity spawned = level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(pos).inflate(8),
                e -> e.getPersistentData().getCompound(NpcSpawnerLeaseData.ROOT_KEY).toString().contains("guard/kept")).get(0);
        // Replacing the block with air breaks the spawner, and the guard holds through the next 40
        // ticks.
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        loader.tick(40);
        assertFalse(spawned.isRemoved(), "a guarded NPC outlives its spawner");
        inBattle.set(false);
        // Once the guard returns false, 20 ticks are enough for the retirement to happen.
        loader.tick(20);
        assertTrue(spawned.isRemoved());
    }

    @Test
    void providerNpcTakesOneControlLeaseAtATime() {
        com.cobblemon.mod.common.entity.npc.NPCEntity cobblemonNpc =
                new com.cobblemon.mod.common.entity.npc.NPCEntity(com.cobblemon.mod.common.CobblemonEntities.NPC, level);
        level.addFreshEntity(cobblemonNpc);
        // The last argument is a tick count, so after 11 ticks the lease has lapsed.
        var lease = NpcActorControl.acquire(cobblemonNpc, "test:walker", 10);
        assertTrue(lease.isPresent());
        // A second owner is refused while the first lease holds.
        assertTrue(NpcActorControl.acquire(cobblemonNpc, "test:other", 10).isEmpty());
        assertEquals("test:walker", NpcActorControl.owner(cobblemonNpc).orElse(""));
        loader.tick(11);
        assertFalse(NpcActorControl.isControlled(cobblemonNpc), "the lease expires");
        // A CustomNPCs NPC offers no AI control.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), level);
        level.addFreshEntity(npc);
        assertTrue(NpcActorControl.acquire(npc, "test:walker", 10).isEmpty());
    }

    @Test
    void trainerNpcIsClassifiedByCobbleNpcAndSpawnsAsTrainer() throws Exception {
        EntityCustomNpc trainer = new EntityCustomNpc(EntityCustomNpc.type(), level);
        trainer.display.setName("Bob");
        // Default trainer data makes the registry classify the NPC as cobble_npc:trainer. The
        // template stores that same classification, so this one spawns, unlike the guard/odd
        // mismatch.
        net.pelrevel.cobblenpc.CobbleTrainerData.defaultTrainer().saveToNpc(trainer);
        assertEquals("cobble_npc:trainer", net.pelrevel.dce.core.api.NpcClassificationRegistry.classify(trainer).id());
        template("trainer/bob", "cobble_npc:trainer", trainer);
        BlockPos pos = player.blockPosition().offset(5, 0, 5);
        NpcSpawnerBlockEntity spawner = placeAndOpen(pos);
        NpcSpawnerNetworking.assign(pos, "trainer/bob");
        loader.tick(3);
        assertEquals(1, spawner.activeCount(), spawner.lastReason());
    }

    @Test
    void cloneSavedInTheLibraryIsListedAndSpawns() throws Exception {
        EntityCustomNpc trainer = new EntityCustomNpc(EntityCustomNpc.type(), level);
        trainer.display.setName("Bob");
        net.pelrevel.cobblenpc.CobbleTrainerData.defaultTrainer().saveToNpc(trainer);
        trainer.setPos(player.getX() + 1, player.getY(), player.getZ());
        level.addFreshEntity(trainer);
        // Clones the live NPC by entity id under the name celadon_gym as a snapshot. The result's
        // detail is trainer/celadon_gym, the source id the spawner then lists.
        var saved = net.pelrevel.cobblenpc.clone.CobbleCloneService.saveTarget(player, trainer.getId(), "celadon_gym",
                net.pelrevel.cobblenpc.clone.CobbleCloneBindingPolicy.SNAPSHOT);
        assertEquals("trainer/celadon_gym", saved.detail(), saved.toString());
        // The spawner re-reads its library at most every 2 seconds; the test does not wait that out.
        var cache = NpcSpawnerTemplateStorage.class.getDeclaredField("cachedUntilNanos");
        cache.setAccessible(true);
        cache.setLong(null, System.nanoTime());
        BlockPos pos = player.blockPosition().offset(4, 0, -4);
        NpcSpawnerBlockEntity spawner = placeAndOpen(pos);
        assertEquals("NpcSpawnerScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        // The screen's private list of picker entries, each an NpcSpawnerSourceSummary.
        var picker = Minecraft.getInstance().screen.getClass().getDeclaredField("sources");
        picker.setAccessible(true);
        assertTrue(((List<?>) picker.get(Minecraft.getInstance().screen)).stream()
                .anyMatch(s -> ((NpcSpawnerSourceSummary) s).sourceId().equals("trainer/celadon_gym")));
        NpcSpawnerNetworking.assign(pos, "trainer/celadon_gym");
        loader.tick(3);
        assertEquals(1, spawner.activeCount(), spawner.lastReason());
    }

    @Test
    void hiddenSpawnerIsDrawnOnlyForEditorHoldingWand() {
        BlockPos pos = player.blockPosition().offset(-5, 0, -5);
        NpcSpawnerBlockEntity spawner = placeAndOpen(pos);
        // Copies the current settings as a tag and turns only Visible off.
        CompoundTag hidden = spawner.settings().toTag();
        hidden.putBoolean("Visible", false);
        NpcSpawnerNetworking.updateSettings(pos, NpcSpawnerSettings.fromTag(hidden));
        loader.tick(2);
        assertFalse(level.getBlockState(pos).getValue(NpcSpawnerBlock.VISIBLE));
        List<Object> drawn = new java.util.ArrayList<>();
        // Records each block it is asked to draw instead of drawing it, so draws can be counted.
        var blocks = new net.minecraft.client.renderer.block.BlockRenderDispatcher() {
            @Override
            public void renderSingleBlock(net.minecraft.world.level.block.state.BlockState state, com.mojang.blaze3d.vertex.PoseStack pose,
                    net.minecraft.client.renderer.MultiBufferSource buffers, int light, int overlay) {
                drawn.add(state);
            }
        };
        @SuppressWarnings("unchecked")
        var provider = (net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<NpcSpawnerBlockEntity>)
                loader.blockEntityRenderers().get(NpcSpawnerRegistry.NPC_SPAWNER_ENTITY.get());
        // The context carries only the recording block dispatcher; every other member is null.
        var renderer = provider.create(new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context(null, blocks, null, null, null, null));
        var me = Minecraft.getInstance().player;
        // With an empty hand nothing is drawn; holding the wand gives exactly one draw.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        renderer.render(spawner, 0, new com.mojang.blaze3d.vertex.PoseStack(), null, 0, 0);
        assertTrue(drawn.isEmpty(), "not without the wand");
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DochiGameEditorItems.DIALOGUE_EDITOR.get()));
        renderer.render(spawner, 0, new com.mojang.blaze3d.vertex.PoseStack(), null, 0, 0);
        assertEquals(1, drawn.size());
    }

    @Test
    void pokemonTableSpawnsSpeciesThroughCobbleNpcHook() {
        // Loads geodude with base HP 40 as its only data, so the encounter table has a species to
        // resolve.
        com.cobblemon.mod.common.api.pokemon.PokemonSpecies.load(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("cobblemon", "geodude"),
                com.google.gson.JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        assertTrue(NpcSpawnerEncounterRuntime.available(), "cobblenpc fills the encounter hook");
        BlockPos pos = player.blockPosition().offset(-4, 0, 4);
        NpcSpawnerBlockEntity spawner = placeAndOpen(pos);
        // Starts from the default encounter and switches Mode to POKEMON with one Wild row:
        // geodude, levels 5 to 7, weight 1. With one row, every roll picks it.
        CompoundTag encounter = NpcSpawnerEncounter.DEFAULT.toTag();
        encounter.putString("Mode", "POKEMON");
        CompoundTag row = new CompoundTag();
        row.putString("Species", "cobblemon:geodude");
        row.putInt("MinLevel", 5);
        row.putInt("MaxLevel", 7);
        row.putInt("Weight", 1);
        net.minecraft.nbt.ListTag wild = new net.minecraft.nbt.ListTag();
        wild.add(row);
        encounter.put("Wild", wild);
        NpcSpawnerNetworking.updateSettings(pos, spawner.settings(), NpcSpawnerEncounter.fromTag(encounter));
        loader.tick(3);
        assertEquals(1, spawner.activeCount(), spawner.lastReason());
        // The first Pokemon entity within 8 blocks of the spawner is taken as the spawned one, and
        // its level must fall between 5 and 7 inclusive.
        var spawned = level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(pos).inflate(8),
                e -> e instanceof com.cobblemon.mod.common.entity.pokemon.PokemonEntity).get(0);
        int lv = ((com.cobblemon.mod.common.entity.pokemon.PokemonEntity) spawned).getPokemon().getLevel();
        assertTrue(lv >= 5 && lv <= 7, "level " + lv);
    }
}

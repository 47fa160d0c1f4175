/*
 * Drives the remnant message feature through a booted client and server that all tests share. Each
 * placing test puts stone at its own offset from the player, uses the setter on the stone's top
 * face, and checks two things: which screen the client shows, and what the saved data holds for
 * the marker block above the anchor. placeMessage builds on useSetter, then saves text over the
 * network and ticks so the server applies it. The legacy test restarts the server and reassigns
 * player and level, which tests run after it go on using.
 */
package net.pelrevel.dce.core.remnant;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.text.RichTextStyleSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.dce.core.DochiGameEditorItems;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.api.client.DochiClientEditorRegistry;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Remnant message setter, marker view, editor, world list and legacy migration, client boot. */
class RemnantMessageTest {
    /**
     * Set once in boot and shared by every test, together with the player and level below.
     */
    static StandInLoader loader;
    static ServerPlayer player;
    static ServerLevel level;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        // The server must run before a client can join, and the player exists only after
        // joinClient.
        loader.startServer();
        loader.joinClient("Dev");
        player = loader.clientPlayer();
        // Taken from the player, so it follows the player's current server level.
        level = player.serverLevel();
    }

    static String screen() {
        // A missing screen becomes "none", so assertions compare plain strings and a closed screen
        // gives a readable failure.
        return Minecraft.getInstance().screen == null ? "none" : Minecraft.getInstance().screen.getClass().getSimpleName();
    }

    /** Uses the setter held in the main hand on the top face of a block. */
    static void useSetter(BlockPos anchor) {
        // Flag 3 is vanilla's update-neighbours plus send-to-clients. The stone gives the setter a
        // solid block to target.
        level.setBlock(anchor, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        ItemStack setter = new ItemStack(DochiGameEditorItems.REMNANT_MSG_SETTER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, setter);
        // Calls useOn directly with a hit on the UP face at the anchor's centre. The marker then
        // appears at anchor.above(), which every lookup in this class relies on.
        setter.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(anchor), Direction.UP, anchor, false)));
        // Two ticks let server and client exchange packets before the caller checks the screen.
        loader.tick(2);
    }

    static RemnantMarkerRecord placeMessage(BlockPos anchor, String text) {
        useSetter(anchor);
        // Looked up by marker position in the level's dimension. It is null if the setter placed
        // nothing, and the next line would then throw.
        RemnantMarkerRecord record = RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), anchor.above());
        // Saves through the client-to-server call keyed by the record id; the following ticks let
        // the server apply it.
        RemnantMsgNetwork.saveMarker(record.id(), text, "", "default_policy.json");
        loader.tick(2);
        return record;
    }

    @Test
    void setterPlacesMarkerAndSavesMessage() {
        BlockPos anchor = player.blockPosition().offset(2, -1, 0);
        useSetter(anchor);
        assertEquals("RemnantMsgSetterScreen", screen());
        // Checks identity against the registered marker block, not just any block at that spot.
        assertSame(RemnantMsgMarkerBlock.registered(), level.getBlockState(anchor.above()).getBlock());
        RemnantMarkerRecord record = RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), anchor.above());
        RemnantMsgNetwork.saveMarker(record.id(), "Beware the cave", "", "default_policy.json");
        loader.tick(2);
        // The third argument prints the chat the player received, so any server feedback shows on
        // failure.
        assertEquals("Beware the cave", RemnantMarkerInteractionService.messageForEditor(
                RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), anchor.above())), player.getReceivedMessages().toString());
    }

    @Test
    void usingMarkerEmptyHandedShowsMessage() {
        BlockPos anchor = player.blockPosition().offset(-2, -1, 0);
        placeMessage(anchor, "Hello traveler");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty main hand makes this the plain use path, which should open the view screen
        // rather than the setter.
        level.getBlockState(anchor.above()).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(anchor.above()), Direction.UP, anchor.above(), false));
        loader.tick(2);
        assertEquals("RemnantMsgViewScreen", screen());
    }

    @Test
    void remnantEditorOpens() {
        assertTrue(DochiClientEditorRegistry.open("remnant_msg", -1, DialogueDocument.empty()));
        assertEquals("RemnantMsgEditorScreen", screen());
        // The sample message it opens on is installed on a fresh server.
        loader.tick(3);
        // The supplier prints received messages only when the assertion fails.
        assertFalse(player.getReceivedMessages().toString().contains("load failed"), player.getReceivedMessages()::toString);
    }

    @Test
    void sneakUseListsMarkersAndDeleteRemovesOne() {
        BlockPos anchor = player.blockPosition().offset(0, -1, 4);
        RemnantMarkerRecord record = placeMessage(anchor, "Listed");
        // Sneaking makes the setter list markers instead of placing one. Shift is reset at once so
        // later uses place normally.
        player.setShiftKeyDown(true);
        // A different anchor, three blocks further along, so the marker placed above is not hit.
        useSetter(anchor.offset(0, 0, 3));
        player.setShiftKeyDown(false);
        assertEquals("RemnantMsgWorldListScreen", screen());
        // Deleting must remove both the saved record and the block, as the two asserts below
        // check.
        RemnantMsgNetwork.deleteMarker(record.id());
        loader.tick(2);
        assertNull(RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), anchor.above()));
        assertTrue(level.getBlockState(anchor.above()).isAir());
    }

    @Test
    void legacyMarkerEntityBecomesBlockWhenListOpens() {
        // Markers are migrated on the first world list a server opens, so this runs on a fresh server.
        loader.stop();
        // Restarting gives a fresh server, whose first world list triggers migration.
        loader.startServer();
        loader.joinClient("Dev");
        // Reassigned because the previous player and level belonged to the stopped server.
        player = loader.clientPlayer();
        level = player.serverLevel();
        BlockPos anchor = player.blockPosition().offset(6, -1, 6);
        level.setBlock(anchor, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        RemnantMsgEntity legacy = new RemnantMsgEntity(DochiGameEditorItems.REMNANT_MSG_ENTITY.get(), level);
        legacy.configure(anchor, Direction.UP, "Dev", null);
        legacy.setMessage("Old note");
        // The entity sits centred on top of the anchor, where a marker block would go.
        legacy.setPos(anchor.getX() + 0.5, anchor.getY() + 1, anchor.getZ() + 0.5);
        level.addFreshEntity(legacy);
        // Requesting the world list is what runs the migration checked below.
        RemnantMsgNetwork.requestWorldList();
        loader.tick(2);
        assertTrue(legacy.isRemoved(), "the entity is replaced");
        assertTrue(RemnantMarkerInteractionService.messageForEditor(
                RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), anchor.above())).contains("Old note"));
    }

    /** The setter's button whose label starts with the key, clicked at its centre as the mouse does. */
    static void clickSetter(String key) {
        Screen setter = Minecraft.getInstance().screen;
        // Takes the first child widget whose label starts with the key. orElseThrow fails the test
        // if no such button exists.
        AbstractWidget button = setter.children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().startsWith(key)).map(AbstractWidget.class::cast).findFirst().orElseThrow();
        // Mouse button 0 at the widget's centre, the way a left click arrives.
        setter.mouseClicked(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, 0);
        loader.tick(2);
    }

    /** At the default window the footer takes clicks over the appearance rows. */
    @Test
    void setterFooterTakesClicksAtDefaultWindow() {
        BlockPos anchor = player.blockPosition().offset(-4, -1, -4);
        useSetter(anchor);
        // Pins the window size the footer case depends on, so the clicks below test the
        // overlapping layout.
        assertEquals(427, Minecraft.getInstance().screen.width);
        assertEquals(240, Minecraft.getInstance().screen.height);
        // Cancel must close the screen; the setter is then used on the same anchor again to reopen
        // it.
        clickSetter("Cancel");
        assertEquals("none", screen());
        useSetter(anchor);
        clickSetter("Save");
        assertEquals("none", screen());
        // The last chat line received is the save confirmation.
        assertEquals("[system] remnant message saved.", player.getReceivedMessages().get(player.getReceivedMessages().size() - 1).getString());
    }

    /** Linking a shared message file shows its text, and saving it unedited keeps it. */
    @Test
    void setterLinkingSharedFileLoadsItsText() throws Exception {
        // The shared file, as the remnant message editor saves it.
        JsonObject draft = RemnantMsgDefinition.defaults("old_well");
        draft.addProperty("message", "Dig below the old well");
        // Bold over characters 0 to 3, the word "Dig".
        draft.add("messageStyles", JsonParser.parseString("[{\"start\":0,\"end\":3,\"bold\":true}]"));
        var payload = RemnantMsgStorageAdapter.messageSavePayload("old_well", draft);
        // Saved through the generic server JSON save with the kind, path and JSON the storage
        // adapter derives.
        DochiGameEditorNetwork.saveServerJson(payload.kind(), payload.path(), payload.json());
        loader.tick(2);
        Path file = DochiEditorPaths.editorRoot().resolve("remnant_msg/messages/old_well.json");
        String styles = RichTextStyleSupport.normalize(JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonArray("messageStyles"), 22).toString();
        BlockPos anchor = player.blockPosition().offset(4, -1, -4);
        useSetter(anchor);
        // Cycles the file choice at most 50 times until the label ends with the file name. The cap
        // keeps the loop finite; if the file is never offered, the text assertion below fails.
        for (int i = 0; i < 50 && !label("Message File").endsWith("old_well.json"); i++) {
            clickSetter("Message File");
        }
        // The first multi-line edit box is the message text, which linking the file should have
        // filled.
        MultiLineEditBox text = (MultiLineEditBox) Minecraft.getInstance().screen.children().stream()
                .filter(c -> c instanceof MultiLineEditBox).findFirst().orElseThrow();
        assertEquals("Dig below the old well", text.getValue());
        clickSetter("Save");
        var saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("Dig below the old well", saved.get("message").getAsString());
        // An unedited save must leave the file's text and normalized styles as they were.
        assertEquals(styles, RichTextStyleSupport.normalize(saved.getAsJsonArray("messageStyles"), 22).toString());
        assertEquals("old_well.json", RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), anchor.above()).messageFile());
    }

    /** Without edit rights a player's save reaches the marker they placed, not another player's. */
    @Test
    void generalUserSavesOnlyTheirOwnMarker() {
        // A second player joins, whose setter places the marker the main player must not change.
        ServerPlayer other = loader.joinPlayer("Passerby", 0);
        BlockPos theirAnchor = player.blockPosition().offset(6, -1, -2);
        level.setBlock(theirAnchor, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        ItemStack theirSetter = new ItemStack(DochiGameEditorItems.REMNANT_MSG_SETTER.get());
        other.setItemInHand(InteractionHand.MAIN_HAND, theirSetter);
        theirSetter.getItem().useOn(new UseOnContext(other, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(theirAnchor), Direction.UP, theirAnchor, false)));
        RemnantMarkerRecord theirs = RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), theirAnchor.above());
        // Saved server-side as its owner, so this marker has a known message before the main
        // player tries to change it.
        assertTrue(RemnantMarkerInteractionService.saveFromSetter(other, level, theirs, "Passerby was here", "", "default_policy.json"));
        BlockPos anchor = player.blockPosition().offset(-6, -1, 2);
        useSetter(anchor);
        // Deopping makes the main player a general user. The finally block restores op level 4 and
        // removes the second player even if an assert fails.
        player.getServer().deop(player.getUUID());
        try {
            ((MultiLineEditBox) Minecraft.getInstance().screen.children().stream()
                    .filter(c -> c instanceof MultiLineEditBox).findFirst().orElseThrow()).setValue("Mine to keep");
            clickSetter("Save");
            assertEquals("Mine to keep", RemnantMarkerInteractionService.messageForEditor(
                    RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), anchor.above())));
            // A save aimed at the other player's marker over the network; the assert checks its
            // text did not change.
            RemnantMsgNetwork.saveMarker(theirs.id(), "Defaced", "", "default_policy.json");
            loader.tick(2);
            assertEquals("Passerby was here", RemnantMarkerInteractionService.messageForEditor(
                    RemnantMarkerSavedData.get(level).getByMarkerPos(level.dimension(), theirAnchor.above())));
        } finally {
            player.getServer().op(player.getUUID(), 4);
            loader.leave(other);
        }
    }

    static String label(String key) {
        // Returns the whole label of the first matching widget, or "" so the loop's endsWith check
        // simply stays false when none exists.
        return Minecraft.getInstance().screen.children().stream().filter(c -> c instanceof AbstractWidget w
                && w.getMessage().getString().startsWith(key)).map(c -> ((AbstractWidget) c).getMessage().getString()).findFirst().orElse("");
    }
}

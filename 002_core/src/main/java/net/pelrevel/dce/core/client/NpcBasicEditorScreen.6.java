package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.npcmodel.NpcBundledModelCatalog;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private EditBox completeSearchBox;
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private JsonObject carriedStack;
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    /**
     * -1 means no help step is shown. The index fields below use -1 the same way for "nothing
     * being edited".
     */
    private int activeHelpStep = -1;
    private boolean dropTableOpen;
    private boolean colorPickerOpen;
    private int dropEditingIndex = -1;
    private boolean deathRulesOpen;
    private int deathRuleEditingIndex = -1;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    /**
     * A target starting with "display." marks the open flyout as the live texture preview.
     */
    private String texturePickerTarget = "";
    /**
     * Null or blank means the picker is still at the domain list, not inside a domain.
     */
    private String texturePickerDomain;
    private String texturePickerLocation = "";
    private boolean deleteConfirmOpen;
    private boolean cloneDialogOpen;
    private String status = "Loading NPC basic data...";

    private void openCreatureFlyout() {
        openChoiceFlyout("Creature Type", "combat.creatureType", creatureChoices());
    }

    private void openLootModeFlyout() {
        openChoiceFlyout("Loot Mode", "inventory.lootMode", lootChoices());
    }

    private void setStringChoice(String path, String value) {
        set(path, value);
        refreshPreviewEntity();
        flyout = null;
        init();
    }

    /**
     * Picks under display.* keep the texture flyout open and only rebuild its rows, so the user
     * can try several textures in a row. Every other path closes the flyout and rebuilds the
     * screen.
     */
    private void chooseTextureValue(String title, String path, String value) {
        set(path, value);
        DrmTextureAssetCache.reload(value);
        refreshPreviewEntity();
        status = "Previewing " + value + ". Save applies it to the NPC.";
        if (path != null && path.startsWith("display.")) {
            refreshTexturePickerFlyoutRowsPreservingInput();
            return;
        }
        flyout = null;
        init();
    }

    private boolean texturePreviewFlyout() {
        return flyout != null && texturePickerTarget != null && texturePickerTarget.startsWith("display.");
    }

    /**
     * Example: domain "minecraft" with location "textures/" gives "minecraft:textures/". With no
     * domain chosen, the domain list label is shown instead.
     */
    private String texturePickerScope() {
        if (texturePickerDomain != null && !texturePickerDomain.isBlank()) {
            return texturePickerDomain + ":" + texturePickerLocation;
        }
        return modelText("texture_picker.domains", "Resource domains");
    }

    private void refreshPreviewEntity() {
        Entity entity = clientEntity();
        if (entity instanceof LivingEntity living) {
            applyPreviewDisplay(living);
            applyPreviewEquipment(living);
        }
    }

    /**
     * Sources are merged through a LinkedHashSet, so duplicates collapse. The result is sorted by
     * string form, so the order does not depend on which source supplied an entry. A null server
     * page adds nothing.
     */
    private List<ResourceLocation> customNpcTextureAssets(DrmTextureAssetCache.CatalogPage serverPage) {
        Set<ResourceLocation> discovered = new LinkedHashSet<>();
        discovered.addAll(ClientTextureResourceCatalog.pngTextures());
        for (NpcBundledModelCatalog.Preset preset : NpcBundledModelCatalog.all()) {
            for (String textureId : preset.textureIds()) {
                ResourceLocation location = parseResourceLocation(textureId);
                if (location != null) {
                    discovered.add(location);
                }
            }
        }
        for (String textureId : DrmTextureAssetCache.localAssetIds()) {
            ResourceLocation location = parseResourceLocation(textureId);
            if (location != null) {
                discovered.add(location);
            }
        }
        for (String textureId : serverPage == null ? List.<String>of() : serverPage.entries()) {
            ResourceLocation location = parseResourceLocation(textureId);
            if (location != null) {
                discovered.add(location);
            }
        }
        List<ResourceLocation> values = new ArrayList<>(discovered);
        values.sort(Comparator.comparing(ResourceLocation::toString));
        return values;
    }

    void receiveDrmTextureAssetPage() {
        refreshTexturePickerFlyoutRowsPreservingInput();
    }

    /**
     * Newly arrived texture data can change what the preview draws, so the entity and the GeckoLib
     * preview are refreshed.
     */
    void receiveDrmTextureAssetData(String id) {
        refreshPreviewEntity();
        GeckoLibCompat.restartPreview();
    }

    /**
     * Reopening the picker rebuilds its rows. The search text and focus are saved first and
     * written back afterwards, so rows that arrive mid-typing keep what the user typed. This does
     * nothing unless the texture preview flyout is the one open.
     */
    private void refreshTexturePickerFlyoutRowsPreservingInput() {
        if (!texturePreviewFlyout()) {
            return;
        }
        String search = flyoutSearch;
        boolean focused = flyoutSearchFocused;
        openTexturePickerFlyout(flyout.title());
        flyoutSearch = search;
        flyoutSearchFocused = focused;
    }

    /**
     * Null, blank and "http" values give null, and every caller skips null.
     */
    private ResourceLocation parseResourceLocation(String value) {
        if (value == null || value.isBlank() || value.startsWith("http")) {
            return null;
        }
        return ResourceLocation.tryParse(value);
    }

    private String resourceNamespace(ResourceLocation location) {
        return location == null ? "" : location.getNamespace();
    }

    private String resourcePath(ResourceLocation location) {
        return location == null ? "" : location.getPath();
    }

    /**
     * Backslashes count as separators: "a\b/c.png" gives "a/b/". A path with no slash gives "".
     */
    private String parentLocation(String path) {
        String normalized = path == null ? "" : path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash < 0 ? "" : normalized.substring(0, slash + 1);
    }

    /**
     * Example: " /textures\npc " becomes "textures/npc/". A blank hint stays "" and gets no
     * trailing slash.
     */
    private String normalizeTextureHint(String pathHint) {
        String value = pathHint == null ? "" : pathHint.trim().replace('\\', '/');
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        if (!value.isBlank() && !value.endsWith("/")) {
            value = value + "/";
        }
        return value;
    }

    /**
     * A blank prefix never matches, even when textures exist in the domain.
     */
    private boolean hasTexturePrefix(List<ResourceLocation> textures, String domain, String prefix) {
        if (prefix == null || prefix.isBlank()) {
            return false;
        }
        for (ResourceLocation texture : textures) {
            if (domain.equals(resourceNamespace(texture)) && resourcePath(texture).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An "entity" provider without a texture override always reports "native", whatever
     * display.textureMode holds, so the stored mode only matters once an override or another
     * provider is in use.
     */
    private String activeTextureMode(NpcModelSettings settings) {
        if (settings != null && "entity".equals(settings.provider) && !settings.usesEntityTextureOverride()) {
            return "native";
        }
        return value("display.textureMode", "texture");
    }

    private String textureModeLabel() {
        String mode = activeTextureMode(modelSettings());
        if ("native".equals(mode)) {
            return modelText("texture.native", "Native Entity");
        }
        if ("url".equals(mode)) {
            return "URL";
        }
        if ("player".equals(mode)) {
            return "Player";
        }
        return "Texture";
    }

    private String creatureTypeLabel() {
        return choiceLabel("Creature", "combat.creatureType", creatureChoices());
    }

    private String lootModeLabel() {
        return choiceLabel("Loot", "inventory.lootMode", lootChoices());
    }

    /**
     * A missing value defaults to the first choice's value, or 0 if there are no choices. A stored
     * value no choice lists shows as "Custom".
     */
    private String choiceLabel(String label, String path, Choice[] choices) {
        int value = intValue(path, choices.length == 0 ? 0 : choices[0].value);
        for (Choice choice : choices) {
            if (choice.value == value) {
                return basicText(label) + ": " + basicText(choice.label);
            }
        }
        return basicText(label) + ": " + basicText("Custom");
    }

    private static Choice[] movingChoices() {
        return new Choice[]{new Choice(0, "Standing", "NPC stays around its home point."), new Choice(1, "Wandering", "NPC wanders within range."), new Choice(2, "Moving Path", "Uses CustomNPCs moving path data.")};
    }

    private static Choice[] standingChoices() {
        return new Choice[]{new Choice(0, "Normal", "Default idle behavior."), new Choice(1, "Manual", "Keeps the configured facing."), new Choice(2, "Rotation", "Rotates while idle.")};
    }

    private static Choice[] animationChoices() {
        return new Choice[]{new Choice(0, "Normal", "Default living animation."), new Choice(1, "Sitting", "Sitting pose."), new Choice(2, "Lying", "Lying pose."), new Choice(3, "Sneaking", "Sneaking pose."), new Choice(4, "Dancing", "Dancing animation."), new Choice(5, "Crawling", "Crawling pose.")};
    }

    private static Choice[] retaliateChoices() {
        return new Choice[]{new Choice(0, "Retaliate", "Attacks back when attacked."), new Choice(1, "Panic", "Runs from enemies."), new Choice(2, "Ignore", "Does not react to enemies.")};
    }

    private static Choice[] doorChoices() {
        return new Choice[]{new Choice(0, "Disabled", "Does not use doors."), new Choice(1, "Open", "Can open doors."), new Choice(2, "Break", "Can break doors if supported.")};
    }

    private static Choice[] shelterChoices() {
        return new Choice[]{new Choice(0, "Disabled", "No shelter behavior."), new Choice(1, "Sun", "Shelters from sun."), new Choice(2, "Dark", "Shelters from darkness.")};
    }

    private static Choice[] creatureChoices() {
        return new Choice[]{new Choice(0, "Normal", "CustomNPCs normal creature type."), new Choice(1, "Undead", "Undead creature type."), new Choice(2, "Arthropod", "Arthropod creature type.")};
    }

    private static Choice[] lootChoices() {
        return new Choice[]{new Choice(0, "Normal", "Uses CustomNPCs normal inventory drops."), new Choice(1, "Keep", "Keeps inventory items if supported."), new Choice(2, "Drop All", "Drops all configured items if supported.")};
    }

    private Choice[] renderVisibilityChoices() {
        return new Choice[]{
                new Choice(0, DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.always", "Always"), DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.always.help", "Render for the local player at all times.")),
                new Choice(1, DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.night", "Night"), DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.night.help", "Render while local world time is night.")),
                new Choice(2, DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.day", "Day"), DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.day.help", "Render while local world time is day.")),
                new Choice(3, DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.conditions", "Conditions"), DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.conditions.help", "Render from the synchronized per-player condition result."))
        };
    }

    private String renderInversionLabel() {
        String title = DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.result", "Result");
        String value = boolValue("display.renderVisibility.inverted", false)
                ? DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.result.fail", "Fail")
                : DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.result.pass", "Pass");
        return title + ": " + value;
    }

    private static Choice[] nameplateChoices() {
        return new Choice[]{new Choice(0, "Shown", "Render the NPC nameplate."), new Choice(1, "Hidden", "Do not render the nameplate."), new Choice(2, "When Attacking", "Render the nameplate while the NPC is attacking.")};
    }

    private static Choice[] bossbarChoices() {
        return new Choice[]{new Choice(0, "Hidden", "Do not show a boss bar."), new Choice(1, "Shown", "Always show the boss bar when supported."), new Choice(2, "When Hit", "Show the boss bar after this NPC takes damage.")};
    }

    private static Choice[] hitboxChoices() {
        return new Choice[]{new Choice(0, "Normal", "Use the normal CustomNPCs hitbox."), new Choice(1, "Small", "Use a smaller hitbox profile."), new Choice(2, "Large", "Use a larger hitbox profile.")};
    }

    /**
     * Negative or out-of-range indexes are ignored, so the drops array never grows here. A
     * non-object entry is replaced by an object holding only the chance. A null value stores
     * "100".
     */
    private void setDropChance(int index, String value) {
        if (index < 0) {
            return;
        }
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        if (index >= drops.size()) {
            return;
        }
        JsonObject drop = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
        drop.addProperty("chance", value == null ? "100" : value.trim());
        drops.set(index, drop);
    }

    /**
     * The stack is deep-copied so a later change to the carried stack cannot alter what was
     * stored. Index targets out of range are ignored; other names are stored as top-level
     * inventory keys.
     */
    private void setStackTarget(String target, JsonObject stack) {
        JsonObject inventory = section("inventory");
        JsonObject copy = stack == null ? emptyStack() : stack.deepCopy();
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            JsonArray armor = ensureArray(inventory, "armor", 4);
            if (index >= 0 && index < armor.size()) {
                armor.set(index, copy);
            }
        } else if (target.startsWith("drop.")) {
            // A placed drop keeps the slot's existing chance, or gets "100" if it had none.
            int index = parseTrailingIndex(target);
            JsonArray drops = ensureArray(inventory, "drops", 0);
            if (index >= 0 && index < drops.size()) {
                JsonObject existing = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
                if (existing.has("chance")) {
                    copy.add("chance", existing.get("chance").deepCopy());
                } else {
                    copy.addProperty("chance", "100");
                }
                drops.set(index, copy);
            }
        } else {
            inventory.add(target, copy);
        }
    }

    /**
     * Stored stacks are returned as the live objects, not copies, so callers deep-copy before
     * changing them. Missing or non-object entries give a fresh empty stack.
     */
    private JsonObject getStackTarget(String target) {
        JsonObject inventory = section("inventory");
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            JsonArray armor = ensureArray(inventory, "armor", 4);
            return index >= 0 && index < armor.size() && armor.get(index).isJsonObject() ? armor.get(index).getAsJsonObject() : emptyStack();
        }
        if (target.startsWith("drop.")) {
            int index = parseTrailingIndex(target);
            JsonArray drops = ensureArray(inventory, "drops", 0);
            return index >= 0 && index < drops.size() && drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : emptyStack();
        }
        JsonElement element = inventory.get(target);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : emptyStack();
    }

    /**
     * A blank "item" is what marks a slot as empty throughout this screen.
     */
    private JsonObject emptyStack() {
        JsonObject object = new JsonObject();
        object.addProperty("item", "");
        object.addProperty("count", 0);
        object.addProperty("nbt", "");
        return object;
    }

    /**
     * Fields are synced before the inventory JSON changes, so text typed into boxes is written
     * back before the screen rebuilds.
     */
    private void clickTargetSlot(String target, int button) {
        syncFields();
        // Button 1 always picks the slot up, even while something is carried.
        if (button == 1) {
            JsonObject existing = getStackTarget(target);
            if (!text(existing, "item", "").isBlank()) {
                carriedStack = existing.deepCopy();
                setStackTarget(target, emptyStack());
                status = "Picked from " + targetLabel(target) + ".";
            }
            init();
            return;
        }
        JsonObject existing = getStackTarget(target);
        // A carried stack replaces the target outright. Whatever sat there before is discarded,
        // not swapped into the hand.
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            String itemName = text(carriedStack, "item", "");
            setStackTarget(target, carriedStack);
            carriedStack = null;
            status = "Assigned " + itemName + " to " + targetLabel(target) + ".";
            init();
            return;
        }
        // With nothing carried, button 0 opens the item picker. The count offered is at least 1,
        // even for an empty slot.
        if (button == 0 && carriedStack == null) {
            EditorItemPickerScreen.open(this, new EditorItemPickerScreen.Selection(text(existing, "item", ""), text(existing, "nbt", ""), Math.max(1, intFrom(existing, "count", 1))), chosen -> {
                // The callback copies the stack captured before the picker opened, so keys such as
                // a drop's chance survive the edit.
                JsonObject copy = existing.deepCopy();
                copy.addProperty("item", chosen.itemId());
                copy.addProperty("nbt", chosen.nbt());
                copy.addProperty("count", chosen.count());
                setStackTarget(target, copy);
                init();
            });
            return;
        }
        // Any other button with nothing carried picks the slot up.
        if (!text(existing, "item", "").isBlank()) {
            carriedStack = existing.deepCopy();
            setStackTarget(target, emptyStack());
            status = "Picked from " + targetLabel(target) + ".";
            init();
        }
    }

    /**
     * Clicking the player inventory while carrying discards the carried stack instead of taking a
     * new one. No branch here calls init.
     */
    private void clickPlayerSlot(int slotIndex) {
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            carriedStack = null;
            status = "Cleared carried item.";
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.items.size()) {
            return;
        }
        ItemStack stack = inventory.items.get(slotIndex);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        carriedStack = stackJson(stack);
        status = "Carrying " + text(carriedStack, "item", "") + " x" + intFrom(carriedStack, "count", 1) + ".";
    }

    /**
     * Armor indexes 0 to 3 map to Head, Chest, Legs and Boots. Other armor indexes and drops are
     * shown 1-based, so an unparsable index shows as 0.
     */
    private String targetLabel(String target) {
        if ("rightHand".equals(target)) {
            return "Right Hand";
        }
        if ("leftHand".equals(target)) {
            return "Left Hand";
        }
        if ("projectile".equals(target)) {
            return "Projectile";
        }
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            String[] armorLabels = {"Head", "Chest", "Legs", "Boots"};
            if (index >= 0 && index < armorLabels.length) {
                return armorLabels[index];
            }
            return "Armor " + (index + 1);
        }
        if (target.startsWith("drop.")) {
            return "Drop " + (parseTrailingIndex(target) + 1);
        }
        return target;
    }

    /**
     * "drop.12" gives 12. "drop." or "drop.x" give -1, so callers must bounds-check.
     */
    private int parseTrailingIndex(String value) {
        int dot = value == null ? -1 : value.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < value.length()) {
            try {
                return Integer.parseInt(value.substring(dot + 1));
            } catch (RuntimeException ignored) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Missing, JSON-null or unreadable values give the fallback instead of throwing.
     */
    private static int intFrom(JsonObject object, String key, int fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean boolFrom(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
            String value = text(object, key, Boolean.toString(fallback));
            if ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
                return true;
            }
            if ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) {
                return false;
            }
            return fallback;
        }
    }

    /**
     * Values Gson cannot read as a string give the fallback, so numbers come back as text.
     */
    private static String text(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The first value that is not blank is returned trimmed. A null array, or all blank values,
     * gives "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /**
     * The dropdown layer gets the click first, so an open dropdown captures it before any widget
     * underneath.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        // The shortcut is consumed even while customization is locked; it just saves nothing.
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> {
            if (!editorCustomizationLocked()) {
                save();
            }
        })) {
            return true;
        }
        // Escape closes one layer per press, innermost first: help, delete, clone, close prompt,
        // color picker, drop table, flyout, death rules. Fields are synced and a close is
        // requested only when none of these is open.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            if (activeHelpStep >= 0) {
                activeHelpStep = -1;
                return true;
            }
            if (deleteConfirmOpen) {
                deleteConfirmOpen = false;
                return true;
            }
            if (cloneDialogOpen) {
                cloneDialogOpen = false;
                return true;
            }
            // Backing out of the close prompt also drops a pending return to the apply UI, so a
            // later close starts fresh.
            if (closeConfirmOpen) {
                closeConfirmOpen = false;
                returnToApplyUiPending = false;
                return true;
            }
            if (colorPickerOpen) {
                colorPickerOpen = false;
                init();
                return true;
            }
            if (dropTableOpen) {
                dropTableOpen = false;
                dropEditingIndex = -1;
                carriedStack = null;
                init();
                return true;
            }
            // Only the texture preview flyout needs a rebuild on close, because picks made in it
            // skip init.
            if (flyout != null) {
                boolean rebuild = texturePreviewFlyout();
                flyout = null;
                flyoutScroll = 0;
                flyoutSearch = "";
                flyoutSearchFocused = false;
                flyoutScrollbarDragging = false;
                if (rebuild) {
                    init();
                }
                return true;
            }
            if (deathRulesOpen) {
                deathRulesOpen = false;
                deathRuleEditingIndex = -1;
                init();
                return true;
            }
            syncFields();
            requestClose();
            return true;
        }
        // Any key dismisses help without doing anything else.
        if (activeHelpStep >= 0) {
            activeHelpStep = -1;
            return true;
        }
        // Modal prompts swallow every key. Only Enter or keypad Enter confirms.
        if (deleteConfirmOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
                confirmDeleteNpc();
            }
            return true;
        }
        if (cloneDialogOpen) {
            return editCloneDialogKey(keyCode);
        }
        if (closeConfirmOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
                leaveEditorWithoutPrompt();
            }
            return true;
        }
        if (dropTableOpen) {
            return editDropChanceKey(keyCode);
        }
        // While a flyout sits over the death rules, keys go to the flyout instead.
        if (deathRulesOpen && flyout == null) {
            return editDeathRuleKey(keyCode);
        }
        if (colorPickerOpen) {
            return true;
        }
        // A searchable flyout whose search is focused takes every key, so typing never reaches the
        // editor boxes behind it.
        if (flyout != null && flyout.searchable() && flyoutSearchFocused) {
            if (completeSearchBox != null) {
                completeSearchBox.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        if (EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * value is the int stored at the setting's path. label and detail are the display text.
     */
    @Environment(EnvType.CLIENT)
    private record Choice(int value, String label, String detail) {
    }
}

/*
 * Client-side dialog that collects settings for a random trainer party, asks the server to
 * generate one, lists the result and hands it back to the caller. Settings live in plain fields of
 * the screen, while the text boxes are recreated on every init, so syncFields must copy and
 * validate their text before any step that rebuilds the widgets. request sends the settings as an
 * NBT-encoded RandomTrainerPartyConfig under a fresh request id. receiveGenerated accepts only the
 * reply to that id and fills the preview, and apply passes a copy of it with a
 * PartyGenerationProfile to the ApplyHandler before returning to the parent screen. Drawing and
 * input are scaled through AddonEditorViewport, and an open option flyout takes mouse and key
 * input first.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.CobbleTrainerData.PokemonSlot;
import net.pelrevel.cobblenpc.PartyGenerationProfile;
import net.pelrevel.cobblenpc.RandomTrainerPartyConfig;
import net.pelrevel.cobblenpc.RandomTrainerPartyGenerator;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

final class RandomTrainerPartyScreen extends Screen {
    /**
     * Type ids offered as checkboxes; each is both the suffix of its translation key and the value
     * placed in the generated config's type set, so 18 entries fill 6 rows at 3 columns.
     */
    private static final List<String> TYPES = List.of(
            "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground",
            "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy");
    /**
     * Choice values for the option rows; each string is also appended to a translation key, so
     * adding a value needs a matching label.
     */
    private static final List<String> EVOLUTION_STAGES = List.of("any", "base", "middle", "final");
    private static final List<String> IV_PRESETS = List.of("random", "perfect");
    private static final List<String> EV_PRESETS = List.of("none", "balanced", "physical", "special");

    /**
     * Screen restored by onClose and drawn behind this one in render.
     */
    private final Screen parent;
    private final ApplyHandler onApply;
    private final String strategy;
    /**
     * Trimmed to at most six slots in the constructor and sent unchanged with every request.
     */
    private final List<PokemonSlot> baseParty;
    private final Set<Integer> preservedSlots;
    /**
     * Insertion-ordered so the config receives generations and types in the order the user ticked
     * them.
     */
    private final Set<Integer> generations = new LinkedHashSet<>();
    private final Set<String> types = new LinkedHashSet<>();
    /**
     * Party returned by the last successful generation; apply is possible only while it is
     * non-empty.
     */
    private final List<PokemonSlot> preview = new ArrayList<>();
    private final DrmOptionFlyout flyout = new DrmOptionFlyout();
    private int partySize;
    private int minLevel;
    private int maxLevel;
    private double shinyPercent;
    private long seed;
    /**
     * When false, request draws a new random seed each time and the seed box is read-only.
     */
    private boolean fixedSeed;
    private boolean allowLegendary;
    private boolean allowMythical;
    private boolean allowDuplicates;
    private boolean autoNature;
    private boolean autoAbility;
    private boolean autoMoves;
    private String evolutionStage;
    private String ivPreset;
    private String evPreset;
    /**
     * Which of the four settings tabs is built; unknown values fall back to the basics tab.
     */
    private String settingsTab = "basics";
    /**
     * Only matters in compact layout, where settings and preview are shown one at a time behind
     * two tab buttons.
     */
    private boolean compactPreview;
    /**
     * True between request and the matching receiveGenerated; init then disables every control
     * except Cancel.
     */
    private boolean generating;
    private int previewPage;
    /**
     * Id of the newest request; replies carrying any other id are dropped.
     */
    private UUID requestId;
    /**
     * Message line for validation errors, missing connection and generation results.
     */
    private Component status = Component.empty();

    private final DrmLabelList previewLabels = new DrmLabelList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();

    /**
     * Set only while their tab is built and reset to null by init, so syncFields falls back to the
     * stored values for boxes that are not on screen.
     */
    private EditBox partySizeField;
    private EditBox minLevelField;
    private EditBox maxLevelField;
    private EditBox shinyField;
    private EditBox seedField;
    private Button applyButton;

    /**
     * Convenience constructors that take a plain Consumer wrap it in an ApplyHandler that drops
     * the profile, and a null consumer becomes a no-op.
     */
    RandomTrainerPartyScreen(Screen parent, List<PokemonSlot> current, Consumer<List<PokemonSlot>> onApply) {
        this(parent, current, "", List.of(), Set.of(), null, (party, profile) -> {
            if (onApply != null) onApply.accept(party);
        });
    }

    RandomTrainerPartyScreen(
            Screen parent,
            List<PokemonSlot> current,
            PartyGenerationProfile profile,
            ApplyHandler onApply) {
        this(parent, current, "", List.of(), Set.of(), profile, onApply);
    }

    RandomTrainerPartyScreen(Screen parent, List<PokemonSlot> current, String strategy, Consumer<List<PokemonSlot>> onApply) {
        this(parent, current, strategy, List.of(), Set.of(), null, (party, profile) -> {
            if (onApply != null) onApply.accept(party);
        });
    }

    RandomTrainerPartyScreen(
            Screen parent,
            List<PokemonSlot> current,
            String strategy,
            List<PokemonSlot> baseParty,
            Set<Integer> preservedSlots,
            Consumer<List<PokemonSlot>> onApply) {
        this(parent, current, strategy, baseParty, preservedSlots, null, (party, profile) -> {
            if (onApply != null) onApply.accept(party);
        });
    }

    /**
     * Without a profile, the defaults come from the current party: a plain call with three slots
     * gives party size 3 and both levels from the first slot, an empty party gives size 3 at level
     * 50, and a strategy or base party forces size 6.
     */
    private RandomTrainerPartyScreen(
            Screen parent,
            List<PokemonSlot> current,
            String strategy,
            List<PokemonSlot> baseParty,
            Set<Integer> preservedSlots,
            PartyGenerationProfile profile,
            ApplyHandler onApply) {
        super(Component.translatable("screen.cobble_npc.random_party.title"));
        this.parent = parent;
        this.onApply = onApply;
        this.strategy = strategy == null ? "" : strategy;
        this.baseParty = baseParty == null ? List.of() : baseParty.stream().limit(6).toList();
        this.preservedSlots = preservedSlots == null ? Set.of() : Set.copyOf(preservedSlots);
        List<PokemonSlot> initial = current == null ? List.of() : current;
        if (profile == null) {
            // The clamp keeps the size in 1..6, so a current party of eight slots yields 6.
            this.partySize = Math.max(1, Math.min(6, this.strategy.isBlank() && this.baseParty.isEmpty() ? (initial.isEmpty() ? 3 : initial.size()) : 6));
            int initialLevel = initial.isEmpty() ? 50 : initial.getFirst().level();
            this.minLevel = initialLevel;
            this.maxLevel = initialLevel;
            // Default shiny chance of 1 in 4096 expressed as a percentage, about 0.0244, which
            // format shows as "0.0244".
            this.shinyPercent = 1.0 / 4096.0 * 100.0;
            this.seed = randomSeed();
            this.evolutionStage = "any";
            this.ivPreset = "random";
            this.evPreset = "none";
            this.autoNature = true;
            this.autoAbility = true;
            this.autoMoves = true;
        } else {
            this.partySize = profile.partySize();
            this.minLevel = profile.minLevel();
            this.maxLevel = profile.maxLevel();
            this.generations.addAll(profile.generations());
            this.types.addAll(profile.types());
            this.allowLegendary = profile.allowLegendary();
            this.allowMythical = profile.allowMythical();
            this.allowDuplicates = profile.allowDuplicates();
            this.evolutionStage = profile.evolutionStage();
            // The profile stores a fraction, while the screen edits a percentage; config divides
            // by 100 again.
            this.shinyPercent = profile.shinyChance() * 100.0;
            this.ivPreset = profile.ivPreset();
            this.evPreset = profile.evPreset();
            this.autoNature = profile.autoNature();
            this.autoAbility = profile.autoAbility();
            this.autoMoves = profile.autoMoves();
            this.fixedSeed = profile.fixedSeed();
            // A saved seed is reused only if the profile marked it fixed; otherwise a new one is
            // drawn.
            this.seed = fixedSeed ? profile.seed() : randomSeed();
        }
    }

    @Override
    protected void init() {
        clearWidgets();
        // Closing the flyout here means any rebuild, including a resize, dismisses an open
        // dropdown.
        flyout.close();
        partySizeField = null;
        minLevelField = null;
        maxLevelField = null;
        shinyField = null;
        seedField = null;
        applyButton = null;
        Layout layout = layout();
        if (layout.compact()) {
            // Two equal tab buttons with about 6 px between them inside the panel's 16 px side
            // margins.
            int tabW = (layout.width() - 38) / 2;
            addRenderableWidget(DrmEditorUi.selectionButton(
                    layout.x() + 16, layout.y() + 34, tabW, 20,
                    Component.translatable("screen.cobble_npc.random_party.tab.settings"), () -> !compactPreview,
                    b -> {
                        if (!syncFields()) return;
                        compactPreview = false;
                        init();
                    }));
            addRenderableWidget(DrmEditorUi.selectionButton(
                    layout.x() + 22 + tabW, layout.y() + 34, tabW, 20,
                    Component.translatable("screen.cobble_npc.random_party.tab.preview"), () -> compactPreview,
                    b -> {
                        if (!syncFields()) return;
                        compactPreview = true;
                        init();
                    }));
        }
        // In wide layout both halves are built; in compact layout only the half chosen by
        // compactPreview.
        if (!layout.compact() || !compactPreview) addSettings(layout);
        if (!layout.compact() || compactPreview) addPreviewControls(layout);
        int footerY = layout.y() + layout.height() - 30;
        Component generateLabel = Component.translatable("screen.cobble_npc.random_party.generate");
        Component applyLabel = Component.translatable("screen.cobble_npc.random_party.apply");
        Component cancelLabel = Component.translatable("screen.cobble_npc.common.cancel");
        int generateW = DrmEditorUi.contentButtonWidth(150, generateLabel);
        int applyW = DrmEditorUi.contentButtonWidth(150, applyLabel);
        int cancelW = DrmEditorUi.contentButtonWidth(150, cancelLabel);
        // Footer buttons are right-aligned: Cancel 16 px from the panel edge, Apply 8 px left of
        // it and Generate 8 px left of Apply, since generate's x subtracts 16 plus both widths.
        int cancelX = layout.x() + layout.width() - 16 - cancelW;
        Button generate = addButton(cancelX - 16 - applyW - generateW, footerY, generateW,
                generateLabel, b -> request());
        generate.active = !generating;
        applyButton = addButton(cancelX - 8 - applyW, footerY, applyW, applyLabel, b -> apply());
        // Apply needs a generated preview and no pending request.
        applyButton.active = !preview.isEmpty() && !generating;
        Button cancelButton = addButton(cancelX, footerY, cancelW, cancelLabel, b -> onClose());
        // While waiting for the server all controls are disabled so settings cannot change
        // mid-request, and Cancel is re-enabled so the user can still leave.
        if (generating) {
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget control) control.active = false;
            }
            cancelButton.active = true;
        }
    }

    private void addSettings(Layout layout) {
        int x = layout.settingsX();
        int y = layout.contentY();
        int width = layout.settingsWidth();
        List<String> tabs = List.of("basics", "options", "species", "types");
        // Four tab buttons with 4 px gaps; a settings width of 320 gives tabs 77 px wide.
        int tabW = (width - 12) / 4;
        for (int i = 0; i < tabs.size(); i++) {
            String tab = tabs.get(i);
            addRenderableWidget(DrmEditorUi.selectionButton(x + i * (tabW + 4), y, tabW, 20,
                    Component.translatable("screen.cobble_npc.random_party.tab." + tab), () -> tab.equals(settingsTab), button -> {
                        if (!syncFields()) return;
                        settingsTab = tab;
                        init();
                    }));
        }
        // Controls start 26 px below the tab row, matching the offset renderSettingLabels uses for
        // its labels.
        switch (settingsTab) {
            case "options" -> addOptionSettings(x, y + 26, width);
            case "species" -> addSpeciesSettings(x, y + 26, width);
            case "types" -> addTypeSettings(x, y + 26, width);
            default -> addBasicSettings(x, y + 26, width);
        }
    }

    private void addPreviewControls(Layout layout) {
        configurePreviewLabels(layout);
        // Paging buttons sit at the top right of the preview: 22 px each, 6 px apart, ending 0 px
        // from the right edge.
        int x = layout.previewX() + layout.previewWidth() - 50;
        Button previous = addButton(x, layout.contentY(), 22, Component.literal("<"), b -> {
            if (!syncFields()) return;
            previewLabels.page(-1);
            init();
        });
        // The active state is taken once at build time, so anything that changes the page must
        // call init again to refresh it.
        previous.active = previewLabels.previous();
        Button next = addButton(x + 28, layout.contentY(), 22, Component.literal(">"), b -> {
            if (!syncFields()) return;
            previewLabels.page(1);
            init();
        });
        next.active = previewLabels.next();
    }

    /**
     * Builds one two-line entry per preview slot: "1. " plus the level text and an optional shiny
     * mark, then the move list or the auto-moves-off text when the slot has no moves.
     */
    private void configurePreviewLabels(Layout layout) {
        var entries = new ArrayList<DrmLabelList.Entry>();
        for (int i = 0; i < preview.size(); i++) {
            PokemonSlot slot = preview.get(i);
            CobbleTrainerIndex.SpeciesEntry species = CobbleTrainerIndex.get().species(slot.species());
            // Falls back to the raw species id when the index has no entry for it.
            String name = species == null ? slot.species() : species.display();
            Component top = Component.literal((i + 1) + ". ")
                    .append(Component.translatable("text.cobble_npc.pokemon_level", name, slot.level()));
            if (slot.shiny()) {
                top = top.copy().append(" \u00b7 ")
                        .append(Component.translatable("screen.cobble_npc.random_party.shiny"));
            }
            String moves = slot.moves().isEmpty()
                    ? Component.translatable("screen.cobble_npc.random_party.moves.auto_off").getString()
                    : String.join(", ", slot.moves());
            entries.add(new DrmLabelList.Entry(top, Component.literal(moves), ItemStack.EMPTY, true));
        }
        previewLabels.entries(entries);
        // The list starts 22 px below the content top and stops 86 px above the panel bottom,
        // leaving room for the status line and footer; the height is kept at least 1.
        previewLabels.bounds(font, layout.previewX(), layout.contentY() + 22, layout.previewWidth(),
                Math.max(1, layout.y() + layout.height() - 86 - (layout.contentY() + 22)));
    }

    private void addBasicSettings(int x, int y, int width) {
        int labelW = basicLabelWidth();
        // Maximum lengths match the accepted ranges: one digit for size 1..6, three for levels up
        // to 100, and ten for the shiny percentage.
        partySizeField = field(x + labelW, y, 48, 1,
                Component.translatable("screen.cobble_npc.random_party.party_size"), Integer.toString(partySize));
        minLevelField = field(x + labelW, y + 26, 56, 3,
                Component.translatable("screen.cobble_npc.random_party.min_level"), Integer.toString(minLevel));
        maxLevelField = field(x + labelW + 70, y + 26, 56, 3,
                Component.translatable("screen.cobble_npc.random_party.max_level"), Integer.toString(maxLevel));
        shinyField = field(x + labelW, y + 52, 88, 10,
                Component.translatable("screen.cobble_npc.random_party.shiny_percent"), format(shinyPercent));
    }

    /**
     * Widest of the basic labels plus 12 px padding; "seed" is included so the seed box on the
     * options tab lines up with the basic boxes.
     */
    private int basicLabelWidth() {
        int width = 0;
        for (String key : List.of("party_size", "level_range", "shiny_percent", "seed")) {
            width = Math.max(width, font.width(Component.translatable("screen.cobble_npc.random_party." + key)));
        }
        return width + 12;
    }

    private void addOptionSettings(int x, int y, int width) {
        addChoice(x, y, width, "iv", ivPreset, IV_PRESETS, value -> ivPreset = value);
        addChoice(x, y + 22, width, "ev", evPreset, EV_PRESETS, value -> evPreset = value);
        addSwitch(x, y + 44, width, "auto_nature", () -> autoNature, () -> autoNature = !autoNature);
        addSwitch(x, y + 66, width, "auto_ability", () -> autoAbility, () -> autoAbility = !autoAbility);
        addSwitch(x, y + 88, width, "auto_moves", () -> autoMoves, () -> autoMoves = !autoMoves);
        addSwitch(x, y + 110, width, "duplicates", () -> allowDuplicates, () -> allowDuplicates = !allowDuplicates);
        // Toggling the fixed seed rebuilds the tab so the seed box's active state follows the
        // switch, and syncs first so typed values survive.
        addSwitch(x, y + 132, width, "fixed_seed", () -> fixedSeed, () -> {
            if (!syncFields()) return;
            fixedSeed = !fixedSeed;
            init();
        });
        // Length 24 leaves room for any long value, including a minus sign.
        seedField = field(x + basicLabelWidth(), y + 154, width - basicLabelWidth(), 24,
                Component.translatable("screen.cobble_npc.random_party.seed"), Long.toString(seed));
        seedField.active = fixedSeed;
    }

    private void addChoice(
            int x, int y, int width, String key, String current, List<String> values, Consumer<String> selection) {
        Component label = Component.translatable("screen.cobble_npc.random_party." + key + "_label");
        int labelW = font.width(label) + 12;
        addRenderableWidget(DrmEditorUi.choiceRow(x, y, width, labelW, label,
                Component.translatable("screen.cobble_npc.random_party." + key + "." + current),
                button -> openOptionFlyout(button, key, current, values, selection)));
    }

    /**
     * Nine generation checkboxes in a 3x3 grid: generation 5 lands in column 1, row 1, and the
     * rows below start 72 px down.
     */
    private void addSpeciesSettings(int x, int y, int width) {
        int gap = 4;
        int cellW = (width - gap * 2) / 3;
        for (int generation = 1; generation <= 9; generation++) {
            int value = generation;
            int column = (generation - 1) % 3;
            int row = (generation - 1) / 3;
            addRenderableWidget(DrmEditorUi.checkboxButton(x + column * (cellW + gap), y + row * 22, cellW,
                    Component.translatable("screen.cobble_npc.random_party.generation", generation),
                    () -> generations.contains(value), button -> toggle(generations, value)));
        }
        int bottomY = y + 72;
        addChoice(x, bottomY, width, "evolution", evolutionStage, EVOLUTION_STAGES, stage -> evolutionStage = stage);
        addSwitch(x, bottomY + 24, width, "legendary", () -> allowLegendary, () -> allowLegendary = !allowLegendary);
        addSwitch(x, bottomY + 48, width, "mythical", () -> allowMythical, () -> allowMythical = !allowMythical);
    }

    private void addTypeSettings(int x, int y, int width) {
        int widest = TYPES.stream()
                .mapToInt(type -> font.width(Component.translatable("screen.cobble_npc.random_party.type." + type)) + 24)
                .max().orElse(80);
        // Column count is whatever fits at the widest label plus 4 px gap, clamped to 2..3; for
        // width 320 and widest 84 that is 324/88 = 3 columns of 104 px.
        int columns = Math.max(2, Math.min(3, (width + 4) / (widest + 4)));
        int cellW = (width - 4 * (columns - 1)) / columns;
        for (int index = 0; index < TYPES.size(); index++) {
            String type = TYPES.get(index);
            addRenderableWidget(DrmEditorUi.checkboxButton(x + (index % columns) * (cellW + 4), y + (index / columns) * 22, cellW,
                    Component.translatable("screen.cobble_npc.random_party.type." + type),
                    () -> types.contains(type), button -> toggle(types, type)));
        }
    }

    private void addSwitch(int x, int y, int width, String key, BooleanSupplier value, Runnable action) {
        addRenderableWidget(DrmEditorUi.switchButton(x, y, width,
                Component.translatable("screen.cobble_npc.random_party." + key), value, button -> action.run()));
    }

    /**
     * Syncs first because choosing a value calls init, which would otherwise lose typed text; the
     * flyout is bounded by the unscaled editor size.
     */
    private void openOptionFlyout(
            Button button, String key, String current, List<String> values, Consumer<String> selection) {
        if (!syncFields()) return;
        List<DrmOptionFlyout.Option> options = values.stream()
                .map(value -> DrmOptionFlyout.Option.enabled(value,
                        Component.translatable("screen.cobble_npc.random_party." + key + "." + value)))
                .toList();
        flyout.open(font, optionText(key, current), current, options,
                button.getX(), button.getY(), editorWidth(), editorHeight(), value -> {
                    selection.accept(value);
                    init();
                });
    }

    /**
     * Width is raised to at least 48 px and height fixed at 18; the placeholder doubles as the
     * hint shown when empty.
     */
    private EditBox field(int x, int y, int width, int maxLength, Component placeholder, String value) {
        EditBox field = DrmEditorUi.textField(font, x, y, Math.max(48, width), 18, placeholder);
        field.setMaxLength(maxLength);
        field.setHint(placeholder);
        field.setValue(value);
        return addRenderableWidget(field);
    }

    /**
     * Order matters: fields are validated, a non-fixed seed is replaced before config reads it so
     * the status can report the seed actually used, and only then is the request id set and the
     * payload sent.
     */
    private void request() {
        if (!syncFields()) return;
        if (!fixedSeed) seed = randomSeed();
        // Without a connection nothing is sent and generating stays false; the status shows on the
        // next frame without a rebuild.
        if (minecraft == null || minecraft.getConnection() == null) {
            status = Component.translatable("screen.cobble_npc.random_party.status.no_server");
            return;
        }
        RandomTrainerPartyConfig config = config();
        requestId = UUID.randomUUID();
        generating = true;
        status = Component.translatable("screen.cobble_npc.random_party.status.generating");
        ClientPlayNetworking.send(new CobbleNpcNetworking.GenerateTrainerPartyPayload(requestId, config.toNbt()));
        init();
    }

    /**
     * Called from outside with the server's reply; a reply for an older request, or before any
     * request, is ignored, which keeps a slow earlier reply from overwriting a newer one.
     */
    void receiveGenerated(UUID responseId, boolean success, String error, CompoundTag partyNbt) {
        if (requestId == null || !requestId.equals(responseId)) return;
        generating = false;
        if (success) {
            preview.clear();
            previewPage = 0;
            previewLabels.reset();
            // Replaces the preview entirely and resets paging so the list starts on its first
            // page.
            preview.addAll(RandomTrainerPartyGenerator.Result.partyFromNbt(partyNbt));
            status = Component.translatable(
                    "screen.cobble_npc.random_party.status.ready", preview.size(), seed);
        } else {
            // Any error text selects a translation key under the error prefix; a missing or blank
            // one maps to generation_failed.
            String safe = error == null || error.isBlank() ? "generation_failed" : error;
            status = Component.translatable("screen.cobble_npc.random_party.error." + safe);
        }
        init();
    }

    /**
     * Snapshot of the stored settings; callers run syncFields first so typed values are included,
     * and the shiny percentage becomes a fraction.
     */
    private RandomTrainerPartyConfig config() {
        return new RandomTrainerPartyConfig(
                partySize,
                minLevel,
                maxLevel,
                generations,
                types,
                allowLegendary,
                allowMythical,
                allowDuplicates,
                evolutionStage,
                shinyPercent / 100.0,
                ivPreset,
                evPreset,
                autoNature,
                autoAbility,
                autoMoves,
                seed,
                strategy,
                baseParty,
                preservedSlots);
    }

    /**
     * Parses every visible box before assigning anything, so an invalid value leaves all stored
     * settings untouched and returns false with an error status.
     */
    private boolean syncFields() {
        try {
            int size = partySizeField == null ? partySize : Integer.parseInt(partySizeField.getValue().trim());
            int low = minLevelField == null ? minLevel : Integer.parseInt(minLevelField.getValue().trim());
            int high = maxLevelField == null ? maxLevel : Integer.parseInt(maxLevelField.getValue().trim());
            double shiny = shinyField == null ? shinyPercent : Double.parseDouble(shinyField.getValue().trim());
            // The seed box is read only while the seed is fixed; otherwise the stored seed is
            // kept.
            long nextSeed = fixedSeed && seedField != null ? Long.parseLong(seedField.getValue().trim()) : seed;
            // Accepted ranges: size 1..6, levels 1..100 with min not above max, shiny a finite
            // 0..100. For example min 60 and max 40 is rejected, and NaN fails the finiteness
            // test.
            if (size < 1 || size > 6 || low < 1 || high > 100 || low > high
                    || !Double.isFinite(shiny) || shiny < 0 || shiny > 100) {
                throw new NumberFormatException();
            }
            partySize = size;
            minLevel = low;
            maxLevel = high;
            shinyPercent = shiny;
            seed = nextSeed;
            return true;
        } catch (NumberFormatException invalid) {
            status = Component.translatable("screen.cobble_npc.random_party.invalid_values");
            return false;
        }
    }

    private void apply() {
        // Syncs so the profile reflects what is on screen, then passes an immutable copy of the
        // preview.
        if (preview.isEmpty() || generating || !syncFields()) return;
        onApply.apply(List.copyOf(preview), PartyGenerationProfile.fromConfig(config(), fixedSeed));
        onClose();
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        if (parent != null) {
            parent.render(context, -10_000, -10_000, delta);
        }
        labelRegions.beginFrame();
        // All drawing happens in editor coordinates under a scaled pose, and the mouse is
        // converted into those same coordinates.
        double scale = renderScale();
        int mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1F);
        // The flyout scope is ended in finally so a failure while drawing cannot leave it open.
        DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
        try {
            renderEditor(context, mx, my, delta);
        } finally {
            EditorFlyoutUi.end(context);
        }
        context.pose().popPose();
    }

    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        Layout layout = layout();
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        // Divider between settings and preview only exists in the two-column layout.
        if (!layout.compact()) DrmEditorUi.thinVerticalDivider(context,
                layout.previewX() - 8, layout.contentY(), layout.height() - 118);
        DrmEditorUi.horizontalDivider(context, layout.x() + 16, layout.y() + layout.height() - 42, layout.width() - 32);
        DrmEditorUi.drawText(context, font, title, layout.x() + 16, layout.y() + 14, -920328);
        if (!layout.compact() || !compactPreview) renderSettingLabels(context, layout);
        if (!layout.compact() || compactPreview) renderPreview(context, layout);
        // Status is drawn only where the preview is visible, that is always in wide layout and on
        // the preview tab in compact layout.
        if (!status.getString().isBlank() && (!layout.compact() || compactPreview)) {
            labelRegions.draw(context, font, status,
                    layout.x() + 12, layout.y() + layout.height() - 66, layout.width() - 24,
                    22, -11398);
        }
        // While the flyout is open, the widgets underneath get an off-screen mouse so nothing
        // behind it highlights, and the flyout is drawn last on top.
        boolean modal = flyout.isOpen();
        super.render(context, modal ? -10_000 : mouseX, modal ? -10_000 : mouseY, delta);
        if (modal) {
            if (flyout.isDropdown()) DrmEditorUi.beginDropdown(context);
            else DrmEditorUi.beginFlyout(context, editorWidth(), editorHeight());
            try {
                flyout.render(context, font, mouseX, mouseY);
            } finally {
                EditorFlyoutUi.end(context);
            }
        }
    }

    private void renderSettingLabels(GuiGraphics context, Layout layout) {
        int x = layout.settingsX();
        int y = layout.contentY() + 26;
        // The options tab only draws the seed label, dimmed while the seed is not fixed, and a
        // wrapped help text below the seed box.
        if ("options".equals(settingsTab)) {
            DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.random_party.seed"),
                    x, y + 160, fixedSeed ? -2564632 : -9406074);
            drawWrapped(context, Component.translatable("screen.cobble_npc.random_party.seed_help"),
                    x, y + 180, layout.settingsWidth(), 0xFF8F9AAA);
            return;
        }
        if (!"basics".equals(settingsTab)) return;
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.random_party.party_size"),
                x, y + 6, -2564632);
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.random_party.level_range"),
                x, y + 32, -2564632);
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.random_party.shiny_percent"),
                x, y + 58, -2564632);
    }

    private void renderPreview(GuiGraphics context, Layout layout) {
        int x = layout.previewX();
        int y = layout.contentY();
        int width = layout.previewWidth();
        DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.random_party.preview"),
                x, y + 4, -7488513);
        int listY = y + 22;
        if (preview.isEmpty()) {
            DrmEditorUi.drawCenteredText(context, font,
                    Component.translatable("screen.cobble_npc.random_party.preview.empty"),
                    x + width / 2, listY + 18, -5326907);
            return;
        }
        // Rebuilt every frame so the list always matches the current preview and layout.
        configurePreviewLabels(layout);
        previewLabels.draw(context, font, -1, -10_000, -10_000);
        // Page indicator is one-based, for example "1 / 2".
        DrmEditorUi.drawCenteredText(context, font,
                Component.literal(previewLabels.page() + 1 + " / " + previewLabels.pageCount()),
                x + width - 82, y + 4, -5326907);
    }

    /**
     * Label shown on the flyout, the key's text with the current value's text inserted.
     */
    private Component optionText(String key, String value) {
        return Component.translatable("screen.cobble_npc.random_party." + key,
                Component.translatable("screen.cobble_npc.random_party." + key + "." + value));
    }

    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        return addRenderableWidget(DrmEditorUi.button(
                x, y, Math.max(32, width), 20, label, action));
    }

    /**
     * Centres a panel of 320..720 by 240..370 in the editor area. At editor width 800 the panel is
     * 720 wide and two-column, with settings 320 and preview 352. At width 500 the panel is 476,
     * below 650, so it goes compact and both halves use the full 444 px content width.
     */
    private Layout layout() {
        int editorWidth = editorWidth();
        int editorHeight = editorHeight();
        int panelWidth = Math.min(720, Math.max(320, editorWidth - 24));
        int panelHeight = Math.min(370, Math.max(240, editorHeight - 16));
        int x = (editorWidth - panelWidth) / 2;
        int y = (editorHeight - panelHeight) / 2;
        boolean compact = panelWidth < 650;
        int contentY = y + (compact ? 64 : 38);
        int contentWidth = panelWidth - 32;
        int settingsWidth = compact ? contentWidth : Math.min(320, (contentWidth - 16) / 2);
        int previewX = compact ? x + 16 : x + 16 + settingsWidth + 16;
        int previewWidth = compact ? contentWidth : contentWidth - settingsWidth - 16;
        return new Layout(x, y, panelWidth, panelHeight, compact,
                x + 16, contentY, settingsWidth, previewX, previewWidth);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        double mx = AddonEditorViewport.toEditorMouse(mouseX, scale);
        double my = AddonEditorViewport.toEditorMouse(mouseY, scale);
        if (flyout.isOpen()) return flyout.mouseClicked(mx, my, button);
        if (labelRegions.click(mx, my, button)) return true;
        if (previewLabels.click(mx, my, button)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The flyout's drag handler is given only the scaled vertical position.
        if (flyout.isOpen()) return flyout.mouseDragged(mouseY / renderScale());
        double scale = renderScale();
        if (labelRegions.drag(mouseX / scale, mouseY / scale, button)) return true;
        if (previewLabels.drag(mouseX / scale, mouseY / scale, button)) return true;
        return super.mouseDragged(AddonEditorViewport.toEditorMouse(mouseX, scale),
                AddonEditorViewport.toEditorMouse(mouseY, scale), button, deltaX / scale, deltaY / scale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (flyout.isOpen()) return flyout.mouseReleased();
        double scale = renderScale();
        if (labelRegions.release(button)) return true;
        if (previewLabels.release(button)) return true;
        return super.mouseReleased(AddonEditorViewport.toEditorMouse(mouseX, scale),
                AddonEditorViewport.toEditorMouse(mouseY, scale), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double scale = renderScale();
        double mx = AddonEditorViewport.toEditorMouse(mouseX, scale);
        double my = AddonEditorViewport.toEditorMouse(mouseY, scale);
        if (flyout.isOpen() && flyout.mouseScrolled(mx, my, verticalAmount)) return true;
        if (labelRegions.wheel(mx, my, verticalAmount)) return true;
        // A wheel turn that pages the preview rebuilds the screen so the paging buttons update;
        // invalid fields block the rebuild but the scroll is still consumed.
        if (previewLabels.wheel(mx, my, verticalAmount)) {
            if (syncFields()) init();
            return true;
        }
        return super.mouseScrolled(mx, my, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Typed characters are swallowed while the flyout is open so they do not reach a text box
        // behind it.
        if (flyout.isOpen()) return true;
        return super.charTyped(c, mods);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (flyout.isOpen()) return flyout.keyPressed(keyCode);
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        EditBox[] fields = {partySizeField, minLevelField, maxLevelField, shinyField, seedField};
        String[] drafts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            drafts[i] = fields[i] == null ? null : fields[i].getValue();
        }
        // The parent is resized too because it is drawn as this screen's backdrop.
        if (parent != null) parent.resize(minecraft, width, height);
        super.resize(minecraft, width, height);
        EditBox[] rebuilt = {partySizeField, minLevelField, maxLevelField, shinyField, seedField};
        for (int i = 0; i < rebuilt.length; i++) {
            if (rebuilt[i] != null && drafts[i] != null) rebuilt[i].setValue(drafts[i]);
        }
    }

    private double renderScale() {
        return AddonEditorViewport.renderScale(this.width, this.height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(this.width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(this.height, renderScale());
    }

    /**
     * Rows of 43 px between the list top and 52 px above the panel bottom, at least one; a
     * 370-high wide panel gives 258 / 43 = 6.
     */
    private int previewRows(Layout layout) {
        int listY = layout.contentY() + 22;
        int listBottom = layout.y() + layout.height() - 52;
        return Math.max(1, (listBottom - listY) / 43);
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}

    public void renderTransparentBackground(GuiGraphics context) {}

    public void clearFocus() {}

    /**
     * Returns to the parent screen whether the party was applied or cancelled.
     */
    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Panel geometry in editor coordinates; settingsX and contentY mark where the settings column
     * and the content below the header begin.
     */
    private record Layout(int x, int y, int width, int height, boolean compact,
                          int settingsX, int contentY, int settingsWidth,
                          int previewX, int previewWidth) {}

    @FunctionalInterface
    interface ApplyHandler {
        void apply(List<PokemonSlot> party, PartyGenerationProfile profile);
    }

    /**
     * Set.remove returns false when the value was absent, in which case it is added, so one call
     * flips membership.
     */
    private static <T> void toggle(Set<T> values, T value) {
        if (!values.remove(value)) values.add(value);
    }

    /**
     * Parsing helpers return the fallback when the box is absent or its text does not parse.
     */
    private static int parseInt(EditBox field, int fallback) {
        try {
            return field == null ? fallback : Integer.parseInt(field.getValue().trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long parseLong(EditBox field, long fallback) {
        try {
            return field == null ? fallback : Long.parseLong(field.getValue().trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double parseDouble(EditBox field, double fallback) {
        try {
            return field == null ? fallback : Double.parseDouble(field.getValue().trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Limits value to min..max; when min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Locale.ROOT keeps a dot as decimal separator, which Double.parseDouble in syncFields
     * accepts; four decimals suffice for 0.0244.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private static long randomSeed() {
        return ThreadLocalRandom.current().nextLong();
    }

    private void drawWrapped(
            GuiGraphics context,
            Component value,
            int x,
            int y,
            int width,
            int color) {
        int lineY = y;
        for (FormattedCharSequence line : font.split(value, Math.max(1, width))) {
            DrmEditorUi.drawText(context, font, line, x, lineY, color);
            lineY += 10;
        }
    }
}

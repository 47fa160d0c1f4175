/*
 * Draws and drives a handheld-phone GUI over the game world. It has a home grid of four apps, a
 * contacts app with trainer details and a player-to-player text thread, a call history, settings,
 * and a camera mode that aims through the player's own view. Server JSON arrives through receive,
 * acceptPlayerData, detail and acceptCapture, which replace or patch the fields that render reads
 * each frame, and user actions leave through PhoneClient.request. Every render clears and refills
 * the hits and scrolls lists, so mouse handling only acts on the rectangles laid out by the latest
 * frame. Layout numbers are local to the phone glass and reach screen pixels through scale, ox and
 * oy.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.phone.PhoneLayout;
import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class PhoneScreen extends Screen {
    /**
     * Order matters: each index equals a tab constant (0 contacts, 1 history, 2 settings, 3
     * explore = CAMERA_TAB), and appPage and drawApps use the tab value directly as an index into
     * this list.
     */
    private static final List<String> APPS = List.of("contacts", "history", "settings", "explore");
    /**
     * HOME is -1 and therefore not a valid APPS index; appPage checks for HOME before calling
     * APPS.get(tab).
     */
    private static final int HOME = -1, CONTACTS = 0, HISTORY = 1, SETTINGS = 2, CAMERA_TAB = 3;
    /**
     * CAMERA_CONTENT_RIGHT is the right edge for camera-list text: the right side of CAMERA_LIST
     * minus the 4-wide scroll track and a 12-unit gap. The rarity column wraps within
     * CAMERA_CONTENT_RIGHT - CAMERA_RARITY_LEFT.
     */
    private static final int CAMERA_TRACK_WIDTH = 4, CAMERA_TRACK_GAP = 12, CAMERA_CONTENT_RIGHT = PhoneLayout.CAMERA_LIST.x() + PhoneLayout.CAMERA_LIST.w() - CAMERA_TRACK_WIDTH - CAMERA_TRACK_GAP, CAMERA_RARITY_LEFT = 371;
    /**
     * Ticks between scans. tick() lowers scanCooldown once per tick, and both automatic and manual
     * scans reset it to this value.
     */
    private static final int LIVE_SCAN_INTERVAL = 60;
    private static final ResourceLocation CAMERA_ICON = ResourceLocation.parse("cobble_npc:textures/gui/phone/explore.png");
    private static final ResourceLocation CAMERA_CORNER = ResourceLocation.parse("cobble_npc:textures/gui/phone/camera_corner.png");

    /**
     * A clickable rectangle in glass-local coordinates, recorded while drawing. mouseClicked plays
     * the click sound first only when clickSound is set, and the two-argument form sets it.
     */
    private record Hit(PhoneLayout.Rect rect, Runnable action, boolean clickSound) {
        Hit(PhoneLayout.Rect rect, Runnable action) {
            this(rect, action, true);
        }
    }

    /**
     * One pre-wrapped text line with its y measured from the top of the scrolling content.
     * profileDetails builds these first so it knows the full height before it draws.
     */
    private record Line(net.minecraft.util.FormattedCharSequence value, int y, int color) {}

    /**
     * Cleared at the start of every render and refilled by control, drawApps and preference, so a
     * click only matches what the last frame showed.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Holds the ScrollAreas that called configure during the last frame; only these receive track
     * presses and wheel events.
     */
    private final List<ScrollArea> scrolls = new ArrayList<>();
    /**
     * Each scrolling region keeps its own offset. listScroll is shared by the contact list, the
     * player directory and the history, which is why the code resets it when switching between
     * them.
     */
    private final ScrollArea listScroll = new ScrollArea(), detailScroll = new ScrollArea(), callScroll = new ScrollArea(), replyScroll = new ScrollArea();
    private final PhoneTrainerPortrait portrait = new PhoneTrainerPortrait();
    private final PhoneSpawnCapture capture = new PhoneSpawnCapture();
    /**
     * The track width equals CAMERA_TRACK_WIDTH, so the bar sits inside the gap that
     * CAMERA_CONTENT_RIGHT leaves free.
     */
    private final ScrollArea cameraScroll = new ScrollArea(CAMERA_TRACK_WIDTH);
    private String speciesQuery = "";
    private String rarity = "";
    /**
     * Cached, wrapped rows for the camera results list; null means stale. It is cleared whenever
     * the query, rarity, capture result or glyph ratio changes, and cameraResults rebuilds it
     * lazily.
     */
    private List<CameraRow> cameraRows;
    private int cameraRowsHeight;
    private final String theme;
    private final ResourceLocation cameraBody;
    /**
     * opened makes the open sound play only on the first init, because init runs again on each
     * resize. cameraAiming records whether the mouse is currently grabbed for aiming.
     */
    private boolean opened, cameraAiming;
    /**
     * The camera type in use before aiming forced first person; null means there is nothing to
     * restore.
     */
    private net.minecraft.client.CameraType previousPerspective;
    private boolean cameraDetails;
    private int scanCooldown;
    private boolean contactDetails;
    /**
     * state is the whole phone snapshot from receive. detail is the selected contact's working
     * copy: receive merges new fields into it and detail() replaces it.
     */
    private JsonObject state, detail = new JsonObject();
    /**
     * selected holds a contact id, which for player contacts is parsed as a UUID in playerThread.
     * confirm is "remove" while removal waits for a second press. callNode remembers the call node
     * last shown so scrolls reset when it changes.
     */
    private String selected = "", query = "", confirm = "", callNode = "";
    /**
     * ink and muted are skin colours re-read at the start of each render.
     */
    private int tab = HOME, ink, muted;
    /**
     * frameScale maps GUI units to the phone-body texture, and scale adds GLASS_SCALE on top to
     * map glass units to GUI units.
     */
    private float scale, frameScale;
    private int frameX, frameY;
    /**
     * Framebuffer pixels per glass unit, computed in render and passed to the pixel-text drawing
     * helpers.
     */
    private float cameraPixelDensity = 1f;
    /**
     * Glass units per font unit. Text widths are multiplied by it, and wrap widths are divided by
     * it in cameraFontWidth.
     */
    private float cameraGlyphRatio = 1f;
    /**
     * Offset added to every glass-local x and y so that local layout coordinates land on the glass
     * inside the body texture.
     */
    private int ox, oy;
    private PhoneUiSkins.Skin skin;
    private PhoneUiPainter.Field search, cameraSearch, smsInput;
    /**
     * Message-thread scroll with a 6-wide track shifted 26 units to the right of the message
     * view's edge.
     */
    private final ScrollArea smsScroll = new ScrollArea(6, 26);
    private boolean playerPicker;
    private JsonArray onlinePlayers = new JsonArray(), messages = new JsonArray();
    /**
     * smsReceipt is the id of a send still waiting for its reply, and submittedSms is the text
     * sent under that id. smsDraft survives init rebuilding the input field.
     */
    private String pickerNotice = "", smsError = "", smsDraft = "", smsReceipt = "", submittedSms = "";
    /**
     * Set when the thread should jump to its newest message; playerThread consumes it after
     * measuring the content.
     */
    private boolean snapToLatestMessage;
    /**
     * The ScrollArea whose thumb is being held; while it is set, every drag goes to it until the
     * mouse is released.
     */
    private ScrollArea dragging;
    /**
     * Set between clip and unclip. control uses it to limit hover and the recorded hit rectangle
     * to the visible part of a row.
     */
    private PhoneLayout.Rect activeClip;

    /**
     * The theme is read once from the held phone. The skin is re-fetched every render, but the
     * body texture stays fixed for the screen's lifetime.
     */
    public PhoneScreen(JsonObject state) {
        super(PhoneClient.tr("title"));
        this.state = state;
        theme = PhoneUiSkins.heldTheme();
        skin = PhoneUiSkins.current(theme);
        cameraBody = ResourceLocation.parse("cobble_npc:textures/gui/phone/camera_body/" + theme + ".png");
    }

    private net.minecraft.network.chat.Component tr(String key, Object... args) {
        return PhoneClient.tr(key, args);
    }

    /**
     * Centres the 678x421 body (plus lidTop above it) inside the window in frame-scaled units. For
     * example, if width / frameScale is 878, frameX = round(200 / 2) = 100. ox and oy are then
     * chosen so that CAMERA_VIEW's local position falls on FRAME_GLASS once divided into glass
     * units.
     */
    private void metrics() {
        int lidTop = PhoneLayout.lidTop(theme);
        frameScale = PhoneLayout.scale(width, height, lidTop);
        frameX = Math.round((width / frameScale - 678f) / 2f);
        frameY = Math.round((height / frameScale - 421f - lidTop) / 2f);
        scale = frameScale * PhoneLayout.GLASS_SCALE;
        ox = Math.round((frameX + PhoneLayout.FRAME_GLASS.x()) / PhoneLayout.GLASS_SCALE) - PhoneLayout.CAMERA_VIEW.x();
        oy = Math.round((frameY + PhoneLayout.FRAME_GLASS.y()) / PhoneLayout.GLASS_SCALE) - PhoneLayout.CAMERA_VIEW.y();
    }

    /**
     * Runs on the first open and again on every resize, so each field is rebuilt from the saved
     * query, speciesQuery and smsDraft to keep typed text. The camera rows are cleared so they
     * rewrap.
     */
    @Override
    protected void init() {
        // Guards the open sound so that a resize, which calls init again, stays silent.
        if (!opened) {
            opened = true;
            PhoneClient.playSound("open");
        }
        metrics();
        search = new PhoneUiPainter.Field(font, () -> skin, ox + 199, oy + 94, 280, 22, tr("search"));
        search.setMaxLength(64);
        search.setValue(query);
        // A new contact filter sends the list back to its top row.
        search.setResponder(value -> {
            query = value;
            listScroll.offset = 0;
        });
        addRenderableWidget(search);
        cameraSearch = new PhoneUiPainter.Field(font, () -> skin, ox + 198, oy + 125, 162, 23, tr("explore.search"));
        cameraSearch.setMaxLength(64);
        cameraSearch.setValue(speciesQuery);
        // Changing the species filter invalidates the cached camera rows and scrolls the results
        // back to the top.
        cameraSearch.setResponder(value -> {
            speciesQuery = value;
            cameraScroll.offset = 0;
            cameraRows = null;
        });
        cameraRows = null;
        cameraSearch.setVisible(false);
        addRenderableWidget(cameraSearch);
        smsInput = new PhoneUiPainter.Field(font, () -> skin, ox + 141, oy + 357, 317, 30, tr("player.compose"));
        smsInput.setMaxLength(160);
        smsInput.setValue(smsDraft);
        smsInput.setResponder(value -> smsDraft = value);
        smsInput.setVisible(false);
        addRenderableWidget(smsInput);
    }

    /**
     * Replaces the whole snapshot. If the selected contact still exists, its fields are copied
     * over detail; otherwise the selection and its portrait are cleared. Aim is re-synced because
     * the new state may add or remove a call overlay, which decides whether the camera may aim.
     */
    void receive(JsonObject data) {
        state = data;
        if ("player_requested".equals(PhoneProfile.text(data, "cue")))
            pickerNotice = "player.requested";
        JsonObject current = allContacts().stream()
                .filter(c -> selected.equals(PhoneProfile.text(c, "id"))).findFirst().orElse(null);
        if (current != null) {
            // Copies field by field instead of replacing, so keys that only a detail response
            // supplied remain in detail.
            for (Map.Entry<String, com.google.gson.JsonElement> field : current.entrySet())
                detail.add(field.getKey(), field.getValue().deepCopy());
        } else {
            selected = "";
            detail = new JsonObject();
            portrait.clear();
            contactDetails = false;
        }
        syncCameraAim();
    }

    /**
     * Handles two packet kinds. A player directory is kept only while the picker is open, so a
     * late reply cannot refill a closed picker. Any other packet is treated as a thread update for
     * the open thread with the matching contact id.
     */
    void acceptPlayerData(JsonObject packet) {
        if ("player_directory".equals(PhoneProfile.text(packet, "kind"))) {
            if (playerPicker && packet.has("players"))
                onlinePlayers = packet.getAsJsonArray("players");
            return;
        }
        if (showingThread() && selected.equals(PhoneProfile.text(packet, "contact"))) {
            JsonArray next = packet.getAsJsonArray("messages");
            if (next != null) {
                // Jumps to the newest message only if the view already sat at the bottom (offset
                // >= maximum) and the list really changed. The |= keeps a jump that select() has
                // already requested.
                snapToLatestMessage |= smsScroll.offset >= smsScroll.maximum && !messages.equals(next);
                messages = next;
            }
            String receipt = PhoneProfile.text(packet, "receipt");
            // Only the reply carrying the latest send's receipt ends the pending send. The input
            // is cleared only on success and only if it still holds the submitted text, so
            // anything typed meanwhile survives.
            if (!receipt.isEmpty() && receipt.equals(smsReceipt)) {
                smsReceipt = "";
                smsError = PhoneProfile.text(packet, "error");
                if (smsError.isEmpty() && smsInput.getValue().equals(submittedSms))
                    smsInput.setValue("");
            }
        }
    }

    private boolean showingThread() {
        // A thread is shown only on the contacts tab, in the detail view, and for contacts whose
        // "player" flag is set (false when absent).
        return tab == CONTACTS && contactDetails && PhoneProfile.flag(detail, "player", false);
    }

    /**
     * Blank input sends nothing. Re-sending the same text while a receipt is still pending reuses
     * that receipt, so a retry carries the same id; any new text gets a fresh random UUID.
     */
    private void sendSms() {
        if (smsInput.getValue().isBlank())
            return;
        if (smsReceipt.isEmpty() || !smsInput.getValue().equals(submittedSms)) {
            smsReceipt = UUID.randomUUID().toString();
            submittedSms = smsInput.getValue();
        }
        smsError = "";
        PhoneClient.request("player_sms", selected, smsReceipt, submittedSms);
    }

    /**
     * Drops detail responses for a contact that is no longer selected, for example when the user
     * switched contacts before the reply arrived.
     */
    void detail(JsonObject value) {
        if (selected.equals(PhoneProfile.text(value, "id")))
            detail = value;
    }

    /**
     * A new capture result changes the candidates, so the cached rows are cleared.
     */
    void acceptCapture(JsonObject result) {
        capture.receive(result);
        cameraRows = null;
    }

    /**
     * Advances the capture, re-checks aiming, and counts the cooldown down. An automatic scan
     * starts only while aiming is active, automatic explore is on, no capture is pending, and the
     * cooldown has reached zero, so scans are at least 60 ticks apart.
     */
    @Override
    public void tick() {
        super.tick();
        capture.tick();
        syncCameraAim();
        if (scanCooldown > 0)
            scanCooldown--;
        if (canMoveWhileAiming() && automaticExplore() && !capture.pending() && scanCooldown == 0) {
            capture.take("explore_scan", true);
            scanCooldown = LIVE_SCAN_INTERVAL;
        }
    }

    /**
     * Missing settings count as automatic mode, because the flag defaults to true.
     */
    private boolean automaticExplore() {
        return PhoneProfile.flag(PhoneProfile.object(state, "settings"), "autoExplore", true);
    }

    /**
     * Casts a 16-block pick ray from the player's view and continues only if it hits a block. The
     * hit point is pushed 0.001 along the view direction so that it lies just inside the struck
     * block rather than on its face.
     */
    private void analyzeAimPoint() {
        net.minecraft.client.player.LocalPlayer player = minecraft.player;
        if (player == null)
            return;
        net.minecraft.world.phys.HitResult hit = player.pick(16D, 1f, true);
        if (!(hit instanceof net.minecraft.world.phys.BlockHitResult block))
            return;
        net.minecraft.core.BlockPos position = block.getBlockPos();
        net.minecraft.world.phys.Vec3 inside = player.getViewVector(1f).scale(1E-3D);
        net.minecraft.world.phys.Vec3 world = hit.getLocation().add(inside);
        // Six comma-separated numbers: the exact hit point x,y,z, then the block's integer x,y,z.
        String target = world.x + "," + world.y + "," + world.z + "," + position.getX() + "," + position.getY() + "," + position.getZ();
        // The cooldown restarts only when takeManual reports that a capture was started.
        if (capture.takeManual(target))
            scanCooldown = LIVE_SCAN_INTERVAL;
    }

    /**
     * Accepts a missing or non-array "contacts" value and skips non-object rows. It returns a
     * fresh mutable list that contacts() can filter and sort in place.
     */
    private List<JsonObject> allContacts() {
        List<JsonObject> result = new ArrayList<>();
        com.google.gson.JsonElement rows = state.get("contacts");
        if (rows != null && rows.isJsonArray())
            for (com.google.gson.JsonElement row : rows.getAsJsonArray())
                if (row.isJsonObject())
                    result.add(row.getAsJsonObject());
        return result;
    }

    /**
     * Keeps contacts whose name contains the query, ignoring case (an empty query keeps all).
     * Sorting on the negated favourite flag puts favourites first, since false orders before true;
     * ties are broken by the plain name String order.
     */
    private List<JsonObject> contacts() {
        List<JsonObject> result = allContacts();
        String filter = query.toLowerCase(Locale.ROOT);
        result.removeIf(c -> !PhoneProfile.text(c, "name").toLowerCase(Locale.ROOT).contains(filter));
        result.sort(Comparator.comparing((JsonObject c) -> !PhoneProfile.flag(c, "favorite", false))
                .thenComparing(c -> PhoneProfile.text(c, "name")));
        return result;
    }

    /**
     * Opens a contact's detail view from a copy of its row and resets the per-contact state:
     * detail scroll, pending removal, portrait, and message input, receipt, error and list.
     */
    private void select(JsonObject value) {
        selected = PhoneProfile.text(value, "id");
        detail = value.deepCopy();
        detailScroll.offset = 0;
        confirm = "";
        contactDetails = true;
        search.setFocused(false);
        portrait.clear();
        smsInput.setValue("");
        smsInput.setFocused(false);
        smsReceipt = "";
        smsError = "";
        messages = new JsonArray();
        // Player contacts load their message thread and snap to its end; trainer contacts request
        // their detail record instead.
        if (showingThread()) {
            snapToLatestMessage = true;
            PhoneClient.request("player_thread", selected, "", "");
        } else {
            PhoneClient.request("detail", selected, "", "");
        }
    }

    private void action(String value) {
        PhoneClient.request(value, selected, "", "");
    }

    private void command(String value, String token) {
        PhoneClient.request(value, "", token, "");
    }

    /**
     * Draws a component as a single unwrapped line, at pixel density, at glass-local x and y.
     */
    private void text(net.minecraft.client.gui.GuiGraphics g, net.minecraft.network.chat.Component text, int x, int y, int color) {
        cameraText(g, text.getVisualOrderText(), x, y, color);
    }

    private void caption(net.minecraft.client.gui.GuiGraphics g, net.minecraft.network.chat.Component text, int x, int y, int w, int color, boolean centered) {
        // Wraps the text to w glass units, converted to font units, and draws it centred or
        // left-aligned.
        PhoneUiPainter.pixelText(g, cameraPixelDensity, ox + x, oy + y, () -> DrmEditorLabelUi.drawFlow(
                g, font, text.getVisualOrderText(), 0, 0, cameraFontWidth(w), centered, color, false));
    }

    /**
     * Every text draw on the glass goes through here, so text is laid out at the current pixel
     * density and offset by ox and oy.
     */
    private void cameraText(net.minecraft.client.gui.GuiGraphics g, net.minecraft.util.FormattedCharSequence text, int x, int y, int color) {
        PhoneUiPainter.pixelText(g, cameraPixelDensity, ox + x, oy + y,
                () -> g.drawString(font, text, 0, 0, color, false));
    }

    /**
     * Converts a glass width into font units. For example, with a ratio of 0.5, 220 glass units
     * hold floor(440) = 440 font units. The result is never below 1, so wrapping always gets a
     * positive width.
     */
    private int cameraFontWidth(int width) {
        return Math.max(1, (int) Math.floor(width / cameraGlyphRatio));
    }

    private int cameraTextWidth(net.minecraft.util.FormattedCharSequence text) {
        return Math.round(font.width(text) * cameraGlyphRatio);
    }

    /**
     * The font's 11-unit line pitch converted into glass units, rounded, with a minimum of 1.
     */
    private int cameraLineHeight() {
        return Math.max(1, Math.round(11f * cameraGlyphRatio));
    }

    /**
     * Default button: click sound on, square-button style.
     */
    private void button(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int height, net.minecraft.network.chat.Component label, Runnable action, int mx, int my, boolean active, boolean centered) {
        button(g, x, y, w, height, label, action, mx, my, active, centered, true);
    }

    private void button(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int height, net.minecraft.network.chat.Component label, Runnable action, int mx, int my, boolean active, boolean centered, boolean clickSound) {
        control(g, x, y, w, height, label, action, mx, my, active, centered, clickSound, false);
    }

    private void listRow(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int h, net.minecraft.network.chat.Component label, Runnable action, int mx, int my, boolean selected) {
        control(g, x, y, w, h, label, action, mx, my, selected, false, true, true);
    }

    /**
     * Shared drawing for buttons and list rows. It wraps the label to w - 10, shows only as many
     * lines as fit in height - 4, centres them vertically, and records a Hit. For example, with
     * height 29 and line height 11, at most 25 / 11 = 2 lines show, starting at y + (29 - 22) / 2
     * + 1 = y + 4.
     */
    private void control(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int height, net.minecraft.network.chat.Component label, Runnable action, int mx, int my, boolean active, boolean centered, boolean clickSound, boolean row) {
        PhoneLayout.Rect rect = new PhoneLayout.Rect(x, y, w, height);
        // Hover also requires the pointer to be inside the current clip, so rows scrolled out of
        // sight do not highlight.
        boolean hover = rect.contains(mx, my) && (activeClip == null || activeClip.contains(mx, my));
        if (row) {
            PhoneUiPainter.listRow(g, skin, ox + x, oy + y, w, height, active, hover);
        } else {
            PhoneUiPainter.button(g, skin, ox + x, oy + y, w, height, active || hover);
        }
        int color = skin.color(active || hover ? "buttonActiveText" : "buttonText");
        List<net.minecraft.util.FormattedCharSequence> lines = font.split(label, cameraFontWidth(w - 10));
        int lineHeight = cameraLineHeight(), visibleLines = Math.min(lines.size(), Math.max(1, (height - 4) / lineHeight));
        int lineY = y + (height - visibleLines * lineHeight) / 2 + 1;
        for (int i = 0; i < visibleLines; i++) {
            net.minecraft.util.FormattedCharSequence line = lines.get(i);
            int lineX = centered ? x + (w - cameraTextWidth(line)) / 2 : x + 5;
            cameraText(g, line, lineX, lineY + i * lineHeight, color);
        }
        // Inside a clip, the hit rectangle is cut down to its intersection with the clip. A row
        // fully outside shrinks to zero width or height.
        PhoneLayout.Rect hit = rect;
        if (activeClip != null) {
            int left = Math.max(x, activeClip.x()), top = Math.max(y, activeClip.y());
            hit = new PhoneLayout.Rect(left, top,
                    Math.max(0, Math.min(x + w, activeClip.x() + activeClip.w()) - left),
                    Math.max(0, Math.min(y + rect.h(), activeClip.y() + activeClip.h()) - top));
        }
        hits.add(new Hit(hit, action, clickSound));
    }

    /**
     * Flushes first so that already-batched draws are not cut by the new scissor. The glass
     * rectangle is multiplied by scale, rounding the start down and the end up so that partly
     * covered pixels stay visible. Every clip needs a matching unclip.
     */
    private void clip(net.minecraft.client.gui.GuiGraphics g, PhoneLayout.Rect rect) {
        activeClip = rect;
        g.flush();
        g.enableScissor((int) Math.floor((ox + rect.x()) * scale), (int) Math.floor((oy + rect.y()) * scale),
                (int) Math.ceil((ox + rect.x() + rect.w()) * scale), (int) Math.ceil((oy + rect.y() + rect.h()) * scale));
    }

    /**
     * Flushes the clipped draws before the scissor goes away, then clears activeClip so later
     * controls get full hit areas.
     */
    private void unclip(net.minecraft.client.gui.GuiGraphics g) {
        g.flush();
        g.disableScissor();
        activeClip = null;
    }

    private void divider(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w) {
        g.fill(ox + x, oy + y, ox + x + w, oy + y + 1, skin.color("border"));
    }

    /**
     * Draws the portrait clipped to a 3-unit inset of the box. If it cannot render, a wrapped
     * fallback message is centred vertically at 11 units per line.
     */
    private void avatar(net.minecraft.client.gui.GuiGraphics g, JsonObject data, PhoneLayout.Rect box) {
        clip(g, box);
        boolean rendered = portrait.render(g, data, ox + box.x() + 3, oy + box.y() + 3, box.w() - 6, box.h() - 6);
        unclip(g);
        if (!rendered) {
            List<net.minecraft.util.FormattedCharSequence> lines = font.split(tr("portrait.unavailable"), box.w() - 12);
            int y = box.y() + (box.h() - lines.size() * 11) / 2;
            for (net.minecraft.util.FormattedCharSequence line : lines) {
                g.drawString(font, line, ox + box.x() + 6, oy + y, muted, false);
                y += 11;
            }
        }
    }

    /**
     * A pending offer, call or ring overrides the camera, even on the camera tab.
     */
    public boolean showsCameraDevice() {
        return tab == CAMERA_TAB && !hasCallOverlay();
    }

    private boolean hasCallOverlay() {
        return state.has("offer") || state.has("call") || state.has("ring");
    }

    /**
     * Aiming is wanted on the live camera view, not on its results list.
     */
    public boolean wantsCameraAim() {
        return showsCameraDevice() && !cameraDetails;
    }

    /**
     * True only when aiming is wanted, the mouse was actually grabbed, and no overlay is covering
     * the screen.
     */
    public boolean canMoveWhileAiming() {
        return cameraAiming && wantsCameraAim() && minecraft.getOverlay() == null;
    }

    /**
     * Called from receive, tick, openApp, cameraBack and toggleCameraDetails. While this screen is
     * active, with no overlay, and aim is wanted, it forces first person and grabs the mouse;
     * cameraAiming then reflects whether the grab succeeded. In every other case it releases.
     */
    private void syncCameraAim() {
        if (minecraft == null)
            return;
        if (minecraft.screen == this && minecraft.getOverlay() == null && wantsCameraAim()) {
            if (!minecraft.options.getCameraType().isFirstPerson()) {
                // Only the first perspective seen is saved, so a later switch away from first
                // person is forced back without losing the original.
                if (previousPerspective == null)
                    previousPerspective = minecraft.options.getCameraType();
                minecraft.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            }
            if (!minecraft.mouseHandler.isMouseGrabbed())
                minecraft.mouseHandler.grabMouse();
            cameraAiming = minecraft.mouseHandler.isMouseGrabbed();
        } else {
            releaseCameraAim();
        }
    }

    /**
     * The perspective is restored even when the mouse was never grabbed. The mouse is released
     * only if this screen grabbed it.
     */
    private void releaseCameraAim() {
        if (previousPerspective != null) {
            minecraft.options.setCameraType(previousPerspective);
            previousPerspective = null;
        }
        if (!cameraAiming)
            return;
        cameraAiming = false;
        minecraft.mouseHandler.releaseMouse();
    }

    /**
     * Closing the screen by any route restores the perspective and frees the mouse.
     */
    @Override
    public void removed() {
        releaseCameraAim();
        super.removed();
    }

    /**
     * Per-frame pipeline: recompute the layout and colours, update field visibility and positions,
     * map the mouse to glass-local units, then draw the body and the active page under a pose
     * scaled by frameScale and then GLASS_SCALE. The finally block pops the pose even if drawing
     * throws.
     */
    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float delta) {
        metrics();
        skin = PhoneUiSkins.current(theme);
        ink = skin.color("text");
        muted = skin.color("muted");
        boolean camera = showsCameraDevice(), modal = hasCallOverlay();
        // Framebuffer pixels per glass unit: the glass scale times the window's GUI scale.
        cameraPixelDensity = scale * (float) minecraft.getWindow().getGuiScale();
        float ratio = PhoneUiPainter.glyphRatio(cameraPixelDensity);
        // A new glyph ratio changes how every camera row wraps, so the cache is dropped.
        if (cameraGlyphRatio != ratio)
            cameraRows = null;
        cameraGlyphRatio = ratio;
        cameraSearch.setPixelDensity(cameraPixelDensity);
        search.setPixelDensity(cameraPixelDensity);
        // The screen is dimmed only outside camera mode, so the world stays fully visible behind
        // the camera view.
        if (!camera)
            g.fill(0, 0, width, height, 0x50000000);
        // While aiming, the mouse is moved to Integer.MIN_VALUE so that nothing hovers or matches
        // a hit.
        int mx = cameraAiming ? Integer.MIN_VALUE : (int) (mouseX / scale) - ox;
        int my = cameraAiming ? Integer.MIN_VALUE : (int) (mouseY / scale) - oy;
        hits.clear();
        scrolls.clear();
        search.setVisible(tab == CONTACTS && !modal && !contactDetails && !playerPicker);
        search.active = search.visible;
        search.setX(ox + 199);
        search.setY(oy + 94);
        cameraSearch.setVisible(camera && showsCameraResults() && "ready".equals(capture.status()));
        cameraSearch.active = cameraSearch.visible;
        cameraSearch.setX(ox + 198);
        cameraSearch.setY(oy + 125);
        smsInput.setPixelDensity(cameraPixelDensity, PhoneUiPainter.messageGlyphRatio(cameraPixelDensity));
        smsInput.setVisible(!modal && showingThread());
        smsInput.active = smsInput.visible;
        smsInput.setX(ox + 141);
        smsInput.setY(oy + 357);

        PoseStack pose = g.pose();
        pose.pushPose();
        pose.scale(frameScale, frameScale, 1f);
        try {
            pose.translate(0f, 0f, 160f);
            // Draws the 678x421 body from the top of a 678x450 texture; the 160 z-translation
            // above lifts it over earlier draws.
            g.blit(cameraBody, frameX, frameY, 0f, 0f,
                    678, 421, 678, 450);
            g.flush();
            pose.scale(PhoneLayout.GLASS_SCALE, PhoneLayout.GLASS_SCALE, 1f);
            if (camera) {
                cameraPage(g, mx, my);
            } else {
                appPage(g, mx, my, modal);
            }
            // The widgets were placed in glass coordinates (ox + ...), so they receive the mouse
            // position divided by scale.
            super.render(g, (int) (mouseX / scale), (int) (mouseY / scale), delta);
        } finally {
            g.flush();
            pose.popPose();
        }
    }

    /**
     * Draws the non-camera pages: background, optional wallpaper, header with title and icon, the
     * active app or the call overlay, and then an error banner. homeLayout steps up the
     * decoration: above 0 wallpaper, 2 or more coloured icons and dock, 3 or more the time-based
     * sheet, 4 or more the case trim.
     */
    private void appPage(net.minecraft.client.gui.GuiGraphics g, int mx, int my, boolean modal) {
        PhoneLayout.Rect lcd = PhoneLayout.CAMERA_VIEW;
        g.fill(ox + lcd.x(), oy + lcd.y(), ox + lcd.x() + lcd.w(), oy + lcd.y() + lcd.h(), skin.color("background"));
        boolean home = tab == HOME && !modal;
        int layout = PhoneUiSkins.homeLayout(skin);
        if (home && layout > 0) {
            g.flush();
            if (layout >= 3) {
                net.minecraft.client.multiplayer.ClientLevel world = minecraft.level;
                // Dimensions with a fixed time use it, others use the level's day time, and
                // without a level 12000 is used.
                long ticks = world == null ? 12000L : world.dimensionType().fixedTime().orElse(world.getDayTime());
                int phase = PhoneLayout.wallpaperPhase(ticks);
                // The phase picks a 128x128 cell from a two-column grid: column phase % 2, row
                // phase / 2. For example, phase 3 samples u = 128, v = 128.
                g.blit(PhoneUiSkins.wallpaperSheet(skin.theme().spriteSheet()), ox + lcd.x(), oy + 88,
                        lcd.w(), 214,
                        phase % 2 * 128, phase / 2 * 128,
                        128, 66, 256, 256);
            } else {
                PhoneUiPainter.atlasRegion(g, skin, ox + lcd.x(), oy + lcd.y(),
                        lcd.w(), lcd.h(), 1, 201, 62, 53);
            }
        }
        g.fill(ox + lcd.x(), oy + lcd.y(), ox + lcd.x() + lcd.w(), oy + 88, skin.color("panel"));
        // In the overlay, the title follows the first key present, checked in the order offer,
        // call, ring.
        net.minecraft.network.chat.Component heading = modal
                ? tr(state.has("offer") ? "contacts" : state.has("call") ? "call" : "incoming.title")
                : tab == HOME ? tr("title") : tr(APPS.get(tab));
        boolean colorHome = layout >= 2;
        boolean dock = home && colorHome;
        int titleX = 200;
        // With the dock layout the logo moves left to 143. Each icon pushes the title 22 units
        // right.
        if (home) {
            int logoX = dock ? 143 : 199;
            PhoneUiPainter.icon(g, skin, theme, 0, ox + logoX, oy + 61);
            titleX = logoX + 22;
        } else if (!modal) {
            titleX = 228;
            if (colorHome) {
                PhoneUiPainter.icon(g, skin, theme, tab + 1, ox + titleX, oy + 61);
                titleX += 22;
            }
        }
        caption(g, heading.copy().withStyle(ChatFormatting.BOLD), titleX, 65, 222, ink, false);
        divider(g, lcd.x(), 87, lcd.w());
        if (layout >= 4) {
            drawCaseTrim(g, lcd);
            // The side decorations are skipped on the home screen, in overlays, and in the message
            // thread.
            if (!home && !modal && !showingThread()) {
                PhoneUiPainter.atlasRegion(g, skin, ox + lcd.x() + 18, oy + 134, 66, 135, 189, 201, 22, 45);
                PhoneUiPainter.atlasRegion(g, skin, ox + lcd.x() + lcd.w() - 84, oy + 175, 66, 135, 189, 201, 22, 45);
            }
        }
        if (modal) {
            modal(g, mx, my);
        } else if (tab == HOME) {
            drawApps(g, mx, my);
        } else {
            // The back arrow steps back one level through backFromApp instead of always jumping
            // home.
            button(g, 199, 59, 22, 22, Component.literal("←"), this::backFromApp, mx, my, false, true);
            switch (tab) {
                case CONTACTS -> contactPage(g, mx, my);
                case HISTORY -> history(g, mx, my);
                case SETTINGS -> settings(g, mx, my);
                default -> {}
            }
        }
        // The snapshot's "error" value becomes a translation key prefixed with "error." and shows
        // as a banner until a later state drops it.
        String error = PhoneProfile.text(state, "error");
        if (!error.isEmpty()) {
            g.fill(ox + 196, oy + 378, ox + 482, oy + 406, skin.color("panel"));
            caption(g, tr("error." + error), 202, 382, 274, skin.color("error"), false);
        }
    }

    /**
     * Lays out the four app tiles, either as a dock row of 100-unit tiles at y 302 or as a 2x2
     * grid of 124-unit tiles. For example, app 3 sits at x 439 in the dock, and at x 345, y 248 in
     * the grid.
     */
    private void drawApps(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        int layout = PhoneUiSkins.homeLayout(skin);
        boolean nativeHome = layout > 0, dock = layout >= 2;
        for (int app = 0; app < APPS.size(); app++) {
            int index = app;
            int x = dock ? 139 + app * 100 : 209 + app % 2 * 136;
            int y = dock ? 302 : 108 + app / 2 * 140;
            PhoneLayout.Rect tile = new PhoneLayout.Rect(x, y, dock ? 100 : 124, dock ? 100 : 124);
            boolean hover = tile.contains(mx, my);
            if (nativeHome) {
                PhoneUiPainter.atlasRegion(g, skin, ox + x, oy + y, tile.w(), tile.h(),
                        hover ? 99 : 66, 201, 31, 31);
            } else {
                PhoneUiPainter.button(g, skin, ox + x, oy + y, tile.w(), tile.h(), hover);
            }
            int color = skin.color(hover ? "buttonActiveText" : "buttonText");
            int iconX = x + (tile.w() - 44) / 2, iconY = y + 18;
            if (nativeHome) {
                // The camera app uses its own atlas cell; the other apps step 20 along one row.
                int u = app == CAMERA_TAB ? 192 : 192 + 20 * app;
                int v = app == CAMERA_TAB ? 136 : 96;
                int size = layout == 2 ? 48 : 64;
                int top = layout >= 3 ? 2 : 9, left = (tile.w() - size) / 2;
                PhoneUiPainter.atlasRegion(g, skin, ox + x + left,
                        oy + y + top + (hover ? 4 : 0), size, size, u, v, 16, 16);
            } else if (app == CAMERA_TAB) {
                PhoneUiPainter.cameraSprite(g, CAMERA_ICON, ox + iconX, oy + iconY, 44, color, false, false);
            } else {
                PoseStack matrix = g.pose();
                matrix.pushPose();
                matrix.translate(ox + iconX, oy + iconY, 0f);
                matrix.scale(2.75f, 2.75f, 1f);
                PhoneUiPainter.icon(g, skin, theme, app + 1, 0, 0);
                g.flush();
                matrix.popPose();
            }
            caption(g, tr(APPS.get(app)), x + 4, y + (layout >= 3 ? 71 : dock ? 62 : 77), tile.w() - 8, color, true);
            // The tile's own click sound is off because openApp plays a navigation or camera
            // sound.
            hits.add(new Hit(tile, () -> openApp(index), false));
        }
    }

    /**
     * Switching apps always returns to the list view and the top of the list. Opening history
     * sends "read" for the selected id, and opening the camera starts from a fresh capture and
     * takes aim.
     */
    private void openApp(int app) {
        tab = app;
        contactDetails = false;
        listScroll.offset = 0;
        confirm = "";
        PhoneClient.playSound(app == CAMERA_TAB ? "camera_open" : "navigate");
        if (app == HISTORY)
            action("read");
        if (app == CAMERA_TAB) {
            resetCameraView();
            syncCameraAim();
        }
    }

    /**
     * Steps back one level: picker to contact list, contact detail to contact list, otherwise to
     * home. The selection is kept, so the list still highlights it.
     */
    private void backFromApp() {
        search.setFocused(false);
        smsInput.setFocused(false);
        if (tab == CONTACTS && playerPicker) {
            playerPicker = false;
            listScroll.offset = 0;
        } else if (tab == CONTACTS && contactDetails) {
            contactDetails = false;
            confirm = "";
        } else {
            tab = HOME;
        }
    }

    private boolean showsCameraResults() {
        return cameraDetails;
    }

    private void drawCaseTrim(net.minecraft.client.gui.GuiGraphics g, PhoneLayout.Rect lcd) {
        PhoneUiPainter.atlasRegion(g, skin, ox + lcd.x() + lcd.w() - 76,
                oy + 55, 64, 32, 132, 201, 32, 16);
    }

    /**
     * Everything is clipped to the camera view. The live view paints only translucent header and
     * footer bars, so the world shows through the middle; the results view paints an opaque
     * background first.
     */
    private void cameraPage(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        PhoneLayout.Rect lcd = PhoneLayout.CAMERA_VIEW;
        boolean results = showsCameraResults();
        clip(g, lcd);
        try {
            // In live view, the panel colour keeps its RGB and its alpha byte is replaced with
            // 0xE0.
            int header = results ? skin.color("panel") : (skin.color("panel") & 0x00FFFFFF) | 0xE0000000;
            int foreground = ink;
            if (results)
                g.fill(ox + lcd.x(), oy + lcd.y(), ox + lcd.x() + lcd.w(), oy + lcd.y() + lcd.h(), skin.color("background"));
            g.fill(ox + lcd.x(), oy + lcd.y(), ox + lcd.x() + lcd.w(), oy + 88, header);
            g.fill(ox + lcd.x(), oy + 350, ox + lcd.x() + lcd.w(), oy + lcd.y() + lcd.h(), header);
            if (results) {
                button(g, 95, 60, 22, 20, Component.literal("←"), this::cameraBack, mx, my, false, true);
            } else {
                caption(g, tr("explore.right_click"), 87, 65, 64, foreground, true);
            }
            if (PhoneUiSkins.homeLayout(skin) >= 2) {
                PhoneUiPainter.atlasRegion(g, skin, ox + 156, oy + 62, 16, 16, 192, 136, 16, 16);
            } else {
                PhoneUiPainter.cameraSprite(g, CAMERA_ICON, ox + 156, oy + 62, 16, foreground, false, false);
            }
            caption(g, tr("explore.camera").copy().withStyle(ChatFormatting.BOLD), 179, 65, 160, foreground, false);
            PhoneSpawnCapture.Location location = capture.location();
            if (location != null) {
                // The coordinates are right-aligned to x 591 and cut to two lines; a single line
                // sits at 65, two lines start at 60.
                net.minecraft.network.chat.Component coordinates = tr("explore.target", location.x(), location.y(), location.z());
                List<net.minecraft.util.FormattedCharSequence> lines = font.split(coordinates, cameraFontWidth(220));
                for (int i = 0; i < Math.min(2, lines.size()); i++)
                    cameraText(g, lines.get(i), 591 - cameraTextWidth(lines.get(i)), (lines.size() == 1 ? 65 : 60) + i * cameraLineHeight(), foreground);
            }
            if (results) {
                cameraResults(g, mx, my);
            } else if (!results) {
                // Four corner brackets frame the viewfinder, mirrored so that each points inward.
                cameraCorner(g, lcd.x() + 9, 97, false, false);
                cameraCorner(g, lcd.x() + lcd.w() - 25, 97, true, false);
                cameraCorner(g, lcd.x() + 9, 325, false, true);
                cameraCorner(g, lcd.x() + lcd.w() - 25, 325, true, true);
                drawAimPoint(g);
                liveSpecies(g, foreground);
            }
            if (results) {
                button(g, 233, 363, 212, 29, tr("explore.live_back"), this::toggleCameraDetails, mx, my, false, true);
            } else {
                caption(g, tr("explore.live_controls"), 112, 373, 454, foreground, true);
            }
        } finally {
            unclip(g);
        }
    }

    /**
     * Centre of the whole screen in glass units, drawn without ox and oy, so it matches the centre
     * of the player's view. A dark cross is drawn first, then a smaller light cross on top.
     */
    private void drawAimPoint(net.minecraft.client.gui.GuiGraphics g) {
        int x = java.lang.Math.round(width / (2f * scale)), y = java.lang.Math.round(height / (2f * scale));
        g.fill(x - 4, y - 1, x + 5, y + 2, 0xA0101718);
        g.fill(x - 1, y - 4, x + 2, y + 5, 0xA0101718);
        g.fill(x - 3, y, x + 4, y + 1, 0xFFF4FFE9);
        g.fill(x, y - 3, x + 1, y + 4, 0xFFF4FFE9);
    }

    /**
     * Draws an overlay growing upward from y 330. It shows nothing while the status is "camera" or
     * "scanning", a status message for other non-ready states, and when ready a count and up to
     * four candidates, stopping before the height passes 224. For example, with line height 11,
     * the heading gives 27, each one-line row adds 16, and four rows give top = 330 - 91 = 239.
     */
    private void liveSpecies(net.minecraft.client.gui.GuiGraphics g, int foreground) {
        String status = capture.status();
        if ("camera".equals(status) || "scanning".equals(status))
            return;
        int backdrop = (skin.color("panel") & 0x00FFFFFF) | (232 << 24), lineHeight = cameraLineHeight();
        if (!"ready".equals(status)) {
            List<net.minecraft.util.FormattedCharSequence> message = font.split(tr("explore.status." + status), cameraFontWidth(228));
            int top = 330 - message.size() * lineHeight - 16;
            g.fill(ox + 354, oy + top, ox + 599, oy + 330, backdrop);
            for (int i = 0; i < message.size(); i++)
                cameraText(g, message.get(i), 362, top + 8 + i * lineHeight, foreground);
            return;
        }
        List<PhoneSpawnCapture.Candidate> candidates = capture.candidates();
        List<net.minecraft.util.FormattedCharSequence> heading = font.split(tr(capture.truncated()
                ? "explore.count.more" : "explore.count", candidates.size()).copy().withStyle(ChatFormatting.BOLD), cameraFontWidth(228));
        List<CameraRow> rows = new ArrayList<>();
        int height = 16 + heading.size() * lineHeight;
        for (PhoneSpawnCapture.Candidate candidate : candidates.subList(0, Math.min(4, candidates.size()))) {
            List<net.minecraft.util.FormattedCharSequence> names = font.split(candidate.name(), cameraFontWidth(122));
            // Only the first bucket's name is shown as the grade in this compact overlay.
            List<net.minecraft.util.FormattedCharSequence> grades = candidate.buckets().isEmpty()
                    ? List.of() : font.split(candidate.buckets().getFirst().name(), cameraFontWidth(99));
            int rowHeight = Math.max(names.size(), grades.size()) * lineHeight + 5;
            if (height + rowHeight > 224)
                break;
            rows.add(new CameraRow(names, grades, rowHeight));
            height += rowHeight;
        }
        int top = 330 - height;
        g.fill(ox + 354, oy + top, ox + 599, oy + 330, backdrop);
        int y = top + 8;
        for (net.minecraft.util.FormattedCharSequence line : heading) {
            cameraText(g, line, 362, y, foreground);
            y += lineHeight;
        }
        for (CameraRow row : rows) {
            for (int i = 0; i < row.names().size(); i++)
                cameraText(g, row.names().get(i), 362, y + i * lineHeight, foreground);
            for (int i = 0; i < row.grades().size(); i++) {
                net.minecraft.util.FormattedCharSequence line = row.grades().get(i);
                cameraText(g, line, 591 - cameraTextWidth(line), y + i * lineHeight, foreground);
            }
            y += row.height();
        }
    }

    /**
     * A dark copy offset by one unit acts as a shadow under the white sprite.
     */
    private void cameraCorner(net.minecraft.client.gui.GuiGraphics g, int x, int y, boolean mirrorX, boolean mirrorY) {
        PhoneUiPainter.cameraSprite(g, CAMERA_CORNER, ox + x + 1, oy + y + 1, 16, 0x1B1816, mirrorX, mirrorY);
        PhoneUiPainter.cameraSprite(g, CAMERA_CORNER, ox + x, oy + y, 16, 0xFFFFFF, mirrorX, mirrorY);
    }

    /**
     * Clears the capture, the filters and the scroll, and sets the cooldown to zero so that an
     * automatic scan can start on the next tick.
     */
    private void resetCameraView() {
        capture.reset();
        cameraDetails = false;
        scanCooldown = 0;
        rarity = "";
        cameraSearch.setValue("");
        cameraSearch.setFocused(false);
        cameraScroll.offset = 0;
        cameraRows = null;
    }

    /**
     * From results it returns to the live view; from the live view it leaves the camera and
     * releases aim.
     */
    private void cameraBack() {
        if (cameraDetails) {
            toggleCameraDetails();
        } else {
            tab = HOME;
            resetCameraView();
            syncCameraAim();
        }
    }

    /**
     * The flag decides wantsCameraAim, so syncing here grabs the mouse for the live view and frees
     * it for clicking in the results.
     */
    private void toggleCameraDetails() {
        cameraDetails = !cameraDetails;
        cameraSearch.setFocused(false);
        PhoneClient.playSound("navigate");
        syncCameraAim();
    }

    /**
     * Lists the filtered candidates with a rarity filter button. The truncated count wording is
     * used only when no filter is active. Rows are drawn only where they overlap the list, and
     * drawing stops at the first row below it.
     */
    private void cameraResults(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        text(g, tr("explore.candidates").copy().withStyle(ChatFormatting.BOLD), 198, 103, ink);
        if (!"ready".equals(capture.status())) {
            if (!"camera".equals(capture.status()) && !"scanning".equals(capture.status()))
                cameraStatus(g, "explore.status." + capture.status());
            return;
        }
        if (cameraRows == null)
            rebuildCameraRows();
        boolean truncated = capture.truncated() && rarity.isEmpty() && speciesQuery.isBlank();
        net.minecraft.network.chat.Component count = tr(truncated ? "explore.count.more" : "explore.count", cameraRows.size());
        text(g, count, 479 - cameraTextWidth(count.getVisualOrderText()), 103, muted);
        // The button shows the chosen bucket's name, or the all-rarities text when no bucket id
        // matches.
        net.minecraft.network.chat.Component grade = capture.availableBuckets().stream()
                .filter(bucket -> bucket.id().equals(rarity)).map(PhoneSpawnCapture.Bucket::name)
                .findFirst().orElseGet(() -> tr("explore.all_rarities"));
        button(g, 366, 125, 113, 23, grade, this::nextRarity, mx, my, !rarity.isEmpty(), true);
        text(g, tr("explore.column.name"), 204, 157, muted);
        net.minecraft.network.chat.Component rarityLabel = tr("explore.column.rarity");
        text(g, rarityLabel, CAMERA_CONTENT_RIGHT - cameraTextWidth(rarityLabel.getVisualOrderText()), 157, muted);
        if (cameraRows.isEmpty()) {
            cameraStatus(g, "explore.no_matches");
            return;
        }
        PhoneLayout.Rect list = PhoneLayout.CAMERA_LIST;
        cameraScroll.configure(list, cameraRowsHeight);
        clip(g, list);
        int y = list.y() - cameraScroll.offset;
        for (CameraRow row : cameraRows) {
            if (y >= list.y() + list.h())
                break;
            if (y + row.height() > list.y()) {
                PhoneUiPainter.listRow(g, skin, ox + list.x(), oy + y,
                        CAMERA_CONTENT_RIGHT - list.x() + 4, row.height() - 2, false, false);
                for (int i = 0; i < row.names().size(); i++)
                    cameraText(g, row.names().get(i), 204, y + 5 + i * cameraLineHeight(), ink);
                for (int i = 0; i < row.grades().size(); i++) {
                    net.minecraft.util.FormattedCharSequence line = row.grades().get(i);
                    cameraText(g, line, CAMERA_CONTENT_RIGHT - cameraTextWidth(line), y + 5 + i * cameraLineHeight(), muted);
                }
            }
            y += row.height();
        }
        unclip(g);
        cameraScroll.bar(g, mx, my);
    }

    /**
     * Centres the wrapped lines around x 339 and vertically around y 257.
     */
    private void cameraStatus(net.minecraft.client.gui.GuiGraphics g, String key) {
        List<net.minecraft.util.FormattedCharSequence> lines = font.split(tr(key), cameraFontWidth(264));
        int y = 257 - lines.size() * cameraLineHeight() / 2;
        for (net.minecraft.util.FormattedCharSequence line : lines) {
            cameraText(g, line, 339 - cameraTextWidth(line) / 2, y, muted);
            y += cameraLineHeight();
        }
    }

    /**
     * Cycles "" (all), then each available bucket id, then back to "". A rarity no longer offered
     * gives indexOf -1 and restarts at "". For example, with buckets [a, b] and rarity b: (2 + 1)
     * % 3 = 0, which gives "".
     */
    private void nextRarity() {
        List<String> keys = new ArrayList<>();
        keys.add("");
        for (PhoneSpawnCapture.Bucket bucket : capture.availableBuckets())
            keys.add(bucket.id());
        rarity = keys.get((keys.indexOf(rarity) + 1) % keys.size());
        cameraScroll.offset = 0;
        cameraRows = null;
    }

    /**
     * Keeps candidates whose name contains the trimmed, lower-cased query and, when a rarity is
     * set, that carry that bucket. Their buckets are joined with ", ". Row height is max(25, lines
     * * lineHeight + 10); for example, one name line and two grade lines at 11 give 32. The total
     * feeds cameraScroll.
     */
    private void rebuildCameraRows() {
        List<CameraRow> rows = new ArrayList<>();
        String filter = speciesQuery.strip().toLowerCase(Locale.ROOT);
        int totalHeight = 0;
        for (PhoneSpawnCapture.Candidate candidate : capture.candidates()) {
            if (!candidate.name().getString().toLowerCase(Locale.ROOT).contains(filter)
                    || !rarity.isEmpty() && candidate.buckets().stream().noneMatch(bucket -> bucket.id().equals(rarity)))
                continue;
            List<net.minecraft.util.FormattedCharSequence> names = font.split(candidate.name(), cameraFontWidth(160));
            net.minecraft.network.chat.MutableComponent labels = Component.empty();
            for (PhoneSpawnCapture.Bucket bucket : candidate.buckets()) {
                // A separator goes before every bucket except the first, judged by whether
                // anything has been appended yet.
                if (!labels.getSiblings().isEmpty())
                    labels.append(", ");
                labels.append(bucket.name());
            }
            List<net.minecraft.util.FormattedCharSequence> grades = font.split(labels, cameraFontWidth(CAMERA_CONTENT_RIGHT - CAMERA_RARITY_LEFT));
            int height = java.lang.Math.max(25, java.lang.Math.max(names.size(), grades.size()) * cameraLineHeight() + 10);
            rows.add(new CameraRow(names, grades, height));
            totalHeight += height;
        }
        cameraRows = rows;
        cameraRowsHeight = totalHeight;
    }

    private record CameraRow(List<net.minecraft.util.FormattedCharSequence> names,
                             List<net.minecraft.util.FormattedCharSequence> grades, int height) {}

    /**
     * Chooses the view in priority order: message thread, player picker, contact detail, then the
     * filtered list.
     */
    private void contactPage(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        if (showingThread()) {
            playerThread(g, mx, my);
            return;
        }
        if (playerPicker) {
            playerDirectory(g, mx, my);
            return;
        }
        if (contactDetails) {
            contactDetail(g, mx, my);
            return;
        }
        // Opens the picker with an empty list and asks for the directory; acceptPlayerData fills
        // the list only while the picker stays open.
        button(g, 488, 94, 109, 22, tr("player.find"), () -> {
            playerPicker = true;
            onlinePlayers = new JsonArray();
            pickerNotice = "";
            listScroll.offset = 0;
            search.setFocused(false);
            PhoneClient.request("player_directory", "", "", "");
        }, mx, my, false, true);
        List<JsonObject> rows = contacts();
        PhoneLayout.Rect box = PhoneLayout.CONTACTS;
        if (rows.isEmpty()) {
            // An empty list says "empty" without a query and "no matches" with one.
            paragraph(g, tr(query.isBlank() ? "empty" : "explore.no_matches"), box, null, mx, my);
            return;
        }
        // Rows are 24 tall on a 28 pitch. Rows wholly outside the box are skipped, but the scroll
        // height still counts every row.
        listScroll.configure(box, rows.size() * 28);
        clip(g, box);
        for (int i = 0; i < rows.size(); i++) {
            int y = box.y() + i * 28 - listScroll.offset;
            if (y + 24 <= box.y() || y >= box.y() + box.h())
                continue;
            JsonObject contact = rows.get(i);
            String name = (PhoneProfile.flag(contact, "favorite", false) ? "★ " : "") + PhoneProfile.text(contact, "name");
            listRow(g, box.x(), y, box.w() - 10, 24, Component.literal(name), () -> select(contact),
                    mx, my, selected.equals(PhoneProfile.text(contact, "id")));
        }
        unclip(g);
        listScroll.bar(g, mx, my);
    }

    /**
     * The header shows pickerNotice when set, for example after receive reports a request cue.
     * Clicking a player clears it and sends "player_exchange" with that player's id.
     */
    private void playerDirectory(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        caption(g, tr(pickerNotice.isEmpty() ? "player.pick" : pickerNotice), 199, 99, 360, ink, false);
        PhoneLayout.Rect list = PhoneLayout.CONTACTS;
        if (onlinePlayers.isEmpty()) {
            caption(g, tr("player.empty"), list.x(), list.y() + 8, list.w(), muted, false);
            return;
        }
        listScroll.configure(list, onlinePlayers.size() * 28);
        clip(g, list);
        for (int i = 0; i < onlinePlayers.size(); i++) {
            int y = list.y() + i * 28 - listScroll.offset;
            if (y + 24 <= list.y() || y >= list.y() + list.h())
                continue;
            JsonObject player = onlinePlayers.get(i).getAsJsonObject();
            String id = PhoneProfile.text(player, "id");
            listRow(g, list.x(), y, list.w() - 10, 24, Component.literal(PhoneProfile.text(player, "name")), () -> {
                pickerNotice = "";
                PhoneClient.request("player_exchange", id, "", "");
            }, mx, my, false);
        }
        unclip(g);
        listScroll.bar(g, mx, my);
    }

    private record MessageBubble(List<net.minecraft.util.FormattedCharSequence> lines, boolean outgoing,
                                 int y, int width, int height) {}

    /**
     * First measures every message into a bubble with its running y: each entry takes a 16-unit
     * avatar, 3 units of gap, the bubble, then 2 units. Then it configures the scroll and draws
     * the visible entries. Text wraps at 254 glass units converted by the message glyph ratio.
     */
    private void playerThread(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        caption(g, tr("player.thread", PhoneProfile.text(detail, "name")), 141, 95, 405, ink, false);
        PhoneLayout.Rect view = PhoneLayout.MESSAGE_VIEW;
        float glyphScale = PhoneUiPainter.messageGlyphRatio(cameraPixelDensity);
        int lineHeight = (int) java.lang.Math.ceil(11f * glyphScale),
                avatarSize = 16;
        List<MessageBubble> bubbles = new ArrayList<>();
        int height = 0;
        for (com.google.gson.JsonElement entry : messages) {
            JsonObject message = entry.getAsJsonObject();
            List<net.minecraft.util.FormattedCharSequence> lines = font.split(Component.literal(
                    PhoneProfile.text(message, "text", 160)),
                    java.lang.Math.max(1, (int) Math.floor(254f / glyphScale)));
            if (lines.isEmpty())
                continue;
            // Bubble width is max(42, widest line in glass units + 18). For example, a widest line
            // of 100 font units at ratio 0.5 gives 68.
            int width = java.lang.Math.max(42, (int) Math.ceil(lines.stream()
                    .mapToInt(font::width).max().orElse(0) * glyphScale) + 18);
            int bubbleHeight = lines.size() * lineHeight + 6;
            bubbles.add(new MessageBubble(lines, PhoneProfile.flag(message, "outgoing", false), height, width, bubbleHeight));
            height += avatarSize + 3 + bubbleHeight + 2;
        }
        smsScroll.configure(view, height);
        // Done after configure, so maximum already reflects the new content height.
        if (snapToLatestMessage) {
            smsScroll.offset = smsScroll.maximum;
            snapToLatestMessage = false;
        }
        int leftSurface = skin.color("panel");
        // Outgoing bubbles use the panel colour blended 24% toward the accent colour.
        int rightSurface = net.minecraft.util.FastColor.ARGB32.lerp(0.24f, leftSurface, skin.color("accent"));
        // Expects selected to be UUID text; UUID.fromString throws on anything else.
        java.util.UUID peer = java.util.UUID.fromString(selected);
        net.minecraft.client.multiplayer.ClientPacketListener connection = minecraft.getConnection();
        net.minecraft.client.resources.PlayerSkin selfSkin = minecraft.player.getSkin();
        // Without a connection or a tab-list entry, the peer gets the default skin for its UUID.
        net.minecraft.client.multiplayer.PlayerInfo peerEntry = connection == null ? null : connection.getPlayerInfo(peer);
        net.minecraft.client.resources.PlayerSkin peerSkin = peerEntry == null
                ? net.minecraft.client.resources.DefaultPlayerSkin.get(peer) : peerEntry.getSkin();
        clip(g, view);
        if (bubbles.isEmpty())
            caption(g, tr("player.no_texts"), 147, 125, 388, muted, false);
        for (MessageBubble bubble : bubbles) {
            int top = view.y() + bubble.y() - smsScroll.offset;
            int y = top + avatarSize + 3;
            if (y + bubble.height() <= view.y() || top >= view.y() + view.h())
                continue;
            // Outgoing bubbles align right, 13 units in from the edge; incoming bubbles align
            // left. The avatar sits at the bubble's outer end, and the tail points up to the
            // avatar's centre.
            int x = bubble.outgoing() ? view.x() + view.w() - 13 - bubble.width() : view.x() + 2;
            int avatarX = bubble.outgoing() ? x + bubble.width() - avatarSize - 4 : x + 4;
            net.minecraft.client.gui.components.PlayerFaceRenderer.draw(g, bubble.outgoing() ? selfSkin : peerSkin,
                    ox + avatarX, oy + top, avatarSize);
            drawMessageBubble(g, x, y, bubble.width(), bubble.height(), avatarX + avatarSize / 2,
                    bubble.outgoing() ? rightSurface : leftSurface);
            for (int i = 0; i < bubble.lines().size(); i++) {
                net.minecraft.util.FormattedCharSequence line = bubble.lines().get(i);
                PhoneUiPainter.pixelText(g, cameraPixelDensity, ox + x + 9,
                        oy + y + 3 + i * lineHeight, glyphScale, () -> g.drawString(font, line, 0, 0, ink, false));
            }
        }
        unclip(g);
        smsScroll.bar(g, mx, my);
        button(g, 466, 357, 74, 30, tr("player.send"), this::sendSms, mx, my, false, true);
        if (!smsError.isEmpty())
            caption(g, tr("error." + smsError), 141, 390, 399, skin.color("error"), false);
    }

    /**
     * Three overlapping fills inset by 3, 1 and 0 give the body stepped, rounded corners. The two
     * thin fills just above the top form a small tail at x = tail.
     */
    private void drawMessageBubble(net.minecraft.client.gui.GuiGraphics g, int x, int y,
                                   int width, int height, int tail, int color) {
        int left = ox + x, top = oy + y, right = left + width, bottom = top + height;
        g.fill(left + 3, top, right - 3, bottom, color);
        g.fill(left + 1, top + 1, right - 1, bottom - 1, color);
        g.fill(left, top + 3, right, bottom - 3, color);
        g.fill(ox + tail - 1, top - 3, ox + tail + 1, top, color);
        g.fill(ox + tail - 3, top - 1, ox + tail + 3, top, color);
    }

    /**
     * Shows the portrait, name, title, availability, record and scrolling details, with call,
     * favourite and remove buttons. Availability picks its colour by value: "ready" accent,
     * "unavailable" error, anything else muted.
     */
    private void contactDetail(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        avatar(g, detail, PhoneLayout.PORTRAIT);
        caption(g, Component.literal(PhoneProfile.text(detail, "name")).withStyle(ChatFormatting.BOLD), 290, 103, 186, ink, false);
        caption(g, Component.literal(PhoneProfile.text(detail, "title")), 290, 123, 186, muted, false);
        String status = PhoneProfile.text(detail, "availability");
        if (!status.isBlank()) {
            int color = skin.color("ready".equals(status) ? "accent" : "unavailable".equals(status) ? "error" : "muted");
            caption(g, tr("status." + status), 290, 143, 186, color, false);
        }
        if ("cooldown".equals(status))
            caption(g, tr("remaining", (PhoneProfile.time(detail, "remaining") + 19L) / 20L), 290, 164, 186, muted, false);
        caption(g, tr("record", PhoneProfile.number(detail, "wins", 0, 0, Integer.MAX_VALUE),
                PhoneProfile.number(detail, "losses", 0, 0, Integer.MAX_VALUE)), 290, 184, 186, ink, false);
        divider(g, 199, 201, 280);
        profileDetails(g, mx, my);
        button(g, 199, 352, 85, 29, tr("call"), () -> action("call"), mx, my, true, true);
        button(g, 290, 352, 84, 29, tr(PhoneProfile.flag(detail, "favorite", false) ? "unfavorite" : "favorite"), () -> action("favorite"), mx, my, false, true);
        // Removal takes two presses. The first sets confirm; the second sends "remove", clears the
        // selection and returns to the list. select, openApp and backFromApp reset confirm.
        button(g, 380, 352, 98, 29, tr("remove".equals(confirm) ? "confirm_remove" : "remove"), () -> {
            if ("remove".equals(confirm)) {
                action("remove");
                selected = "";
                detail = new JsonObject();
                backFromApp();
            } else
                confirm = "remove";
        }, mx, my, false, true);
    }

    /**
     * Adds a muted bold heading, then the wrapped body lines, and returns the y for the next
     * section, leaving a 9-unit gap.
     */
    private int section(List<Line> lines, net.minecraft.network.chat.Component heading, net.minecraft.network.chat.Component body, int y, int width) {
        int lineHeight = cameraLineHeight();
        lines.add(new Line(heading.copy().withStyle(ChatFormatting.BOLD).getVisualOrderText(), y, muted));
        y += lineHeight + 2;
        for (net.minecraft.util.FormattedCharSequence line : font.split(body, cameraFontWidth(width))) {
            lines.add(new Line(line, y, ink));
            y += lineHeight;
        }
        return y + 9;
    }

    /**
     * Collects every line with its content-relative y first, in the order last result, meeting,
     * region, about and party. The final y becomes the scroll height, and only lines overlapping
     * the box are drawn.
     */
    private void profileDetails(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        List<Line> lines = new ArrayList<>();
        PhoneLayout.Rect box = PhoneLayout.DETAILS;
        int y = 0, w = box.w() - 12;
        String last = PhoneProfile.text(detail, "lastResult");
        if (!last.isBlank()) {
            net.minecraft.network.chat.Component text = tr("last", tr("result." + last));
            for (net.minecraft.util.FormattedCharSequence line : font.split(text, cameraFontWidth(w))) {
                lines.add(new Line(line, y, muted));
                y += cameraLineHeight();
            }
            y += 8;
        }
        String meeting = PhoneProfile.text(detail, "meeting"), region = PhoneProfile.text(detail, "region"),
                description = PhoneProfile.text(detail, "description");
        if (!meeting.isBlank())
            y = section(lines, tr("section.meeting"), Component.literal(meeting), y, w);
        if (!region.isBlank())
            y = section(lines, tr("section.region"), Component.literal(region), y, w);
        if (!description.isBlank())
            y = section(lines, tr("section.about"), net.pelrevel.cobblenpc.EditorStyledText.text(description,
                    net.pelrevel.cobblenpc.EditorStyledText.read(detail, "descriptionStyles")), y, w);
        if (detail.has("party")) {
            net.minecraft.network.chat.MutableComponent species = Component.empty();
            for (com.google.gson.JsonElement entry : detail.getAsJsonArray("party")) {
                if (!species.getString().isEmpty())
                    species.append(", ");
                // Each party entry that parses as a resource location uses the species translation
                // key built from its path; unparseable text is shown as is.
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(entry.getAsString());
                species.append(id == null ? Component.literal(entry.getAsString())
                        : net.minecraft.network.chat.Component.translatable("cobblemon.species." + id.getPath() + ".name"));
            }
            y = section(lines, tr("section.party"), species, y, w);
        }
        detailScroll.configure(box, y);
        clip(g, box);
        for (Line line : lines) {
            int lineY = line.y() - detailScroll.offset;
            if (lineY + cameraLineHeight() > 0 && lineY < box.h())
                cameraText(g, line.value(), box.x(), box.y() + lineY, line.color());
        }
        unclip(g);
        detailScroll.bar(g, mx, my);
    }

    /**
     * Wraps and draws text inside a box. With a ScrollArea it reserves 10 units for the track and
     * scrolls; with null it only clips, and overflow is hidden.
     */
    private void paragraph(net.minecraft.client.gui.GuiGraphics g, net.minecraft.network.chat.Component value, PhoneLayout.Rect box, ScrollArea scroll, int mx, int my) {
        int lineHeight = cameraLineHeight();
        List<net.minecraft.util.FormattedCharSequence> lines = font.split(value, cameraFontWidth(box.w() - (scroll == null ? 0 : 10)));
        int offset = 0;
        if (scroll != null) {
            scroll.configure(box, lines.size() * lineHeight);
            offset = scroll.offset;
        }
        clip(g, box);
        for (int i = 0; i < lines.size(); i++) {
            int y = i * lineHeight - offset;
            if (y + lineHeight > 0 && y < box.h())
                cameraText(g, lines.get(i), box.x(), box.y() + y, ink);
        }
        unclip(g);
        if (scroll != null)
            scroll.bar(g, mx, my);
    }

    /**
     * Offers and rings share one layout: a scrolling text, then accept and decline buttons that
     * send the overlay's token back. Texts supplied by the server replace the translated defaults.
     * The decline button plays the click sound only for offers.
     */
    private void modal(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        if (state.has("offer") || state.has("ring")) {
            boolean offer = state.has("offer");
            JsonObject data = PhoneProfile.object(state, offer ? "offer" : "ring");
            String offerText = PhoneProfile.text(data, "offerText");
            paragraph(g, offer && !offerText.isBlank()
                    ? Component.literal(offerText) : tr(offer ? "offer" : "incoming",
                    PhoneProfile.text(data, "name")), new PhoneLayout.Rect(201, 112, 274, 225),
                    callScroll, mx, my);
            String token = PhoneProfile.text(data, "token");
            String accept = PhoneProfile.text(data, "acceptText");
            String decline = PhoneProfile.text(data, "declineText");
            net.minecraft.network.chat.Component positive = accept.isBlank()
                    ? tr(offer ? "accept" : "answer") : Component.literal(accept);
            net.minecraft.network.chat.Component negative = decline.isBlank()
                    ? tr("decline") : Component.literal(decline);
            button(g, 199, 350, 134, 40, positive,
                    () -> command(offer ? "offer_accept" : "answer", token), mx, my, true, true);
            button(g, 345, 350, 134, 40, negative,
                    () -> command(offer ? "offer_decline" : "decline", token), mx, my, false, true, offer);
            return;
        }
        JsonObject call = PhoneProfile.object(state, "call");
        JsonObject trainer = PhoneProfile.object(call, "trainer");
        String node = PhoneProfile.text(call, "node");
        // A new node means the conversation moved on, so both the call text and the replies scroll
        // back to the top.
        if (!callNode.equals(node)) {
            callNode = node;
            replyScroll.offset = 0;
            callScroll.offset = 0;
        }
        avatar(g, trainer, PhoneLayout.PORTRAIT);
        caption(g, tr("calling", PhoneProfile.text(trainer, "name")), 290, 114, 186, ink, false);
        button(g, 290, 158, 106, 26, tr("end"), () -> action("end"), mx, my, false, true, false);
        // A "textKey" is translated with the string "args"; otherwise the raw text is rendered
        // with its stored styles.
        net.minecraft.network.chat.Component body = call.has("textKey")
                ? net.minecraft.network.chat.Component.translatable(PhoneProfile.text(call, "textKey"), args(call))
                : net.pelrevel.cobblenpc.EditorStyledText.text(PhoneProfile.text(call, "text", 4096),
                net.pelrevel.cobblenpc.EditorStyledText.read(call, "textStyles"));
        paragraph(g, body, PhoneLayout.CALL_TEXT, callScroll, mx, my);
        divider(g, 199, 303, 280);
        text(g, tr("section.replies"), 199, 306, muted);
        JsonArray choices = call.has("choices") ? call.getAsJsonArray("choices") : new JsonArray();
        List<Integer> replies = new ArrayList<>();
        List<net.minecraft.network.chat.Component> labels = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        int total = 0;
        PhoneLayout.Rect box = PhoneLayout.REPLIES;
        // Choices whose key equals the end choice's key are skipped, since the End button above
        // already covers them. A blank label falls back to the End text. Each height is at least
        // 26 and reserves 20 units for padding and the track.
        for (int i = 0; i < choices.size(); i++) {
            JsonObject choice = choices.get(i).getAsJsonObject();
            String key = PhoneProfile.text(choice, "key");
            if ("phone.cobble_npc.choice.end".equals(key))
                continue;
            net.minecraft.network.chat.Component label = choice.has("key")
                    ? Component.translatable(key) : Component.literal(PhoneProfile.text(choice, "text"));
            if (label.getString().isBlank())
                label = tr("end");
            int height = java.lang.Math.max(26, font.split(label, cameraFontWidth(box.w() - 20)).size() * cameraLineHeight() + 10);
            total += height + 4;
            replies.add(i);
            labels.add(label);
            heights.add(height);
        }
        replyScroll.configure(box, total);
        clip(g, box);
        int pos = box.y() - replyScroll.offset;
        for (int i = 0; i < replies.size(); i++) {
            int index = replies.get(i), height = heights.get(i);
            if (pos + height > box.y() && pos < box.y() + box.h()) {
                button(g, box.x(), pos, box.w() - 10, height, labels.get(i), () -> {
                    JsonObject value = new JsonObject();
                    value.addProperty("node", node);
                    value.addProperty("index", index);
                    // Sends the node and the choice's position in the original choices array, not
                    // in the filtered list, so skipped entries do not shift the indices.
                    PhoneClient.request("choice", "", PhoneProfile.text(call, "token"), value.toString());
                }, mx, my, false, false);
            }
            pos += height + 4;
        }
        unclip(g);
        replyScroll.bar(g, mx, my);
    }

    /**
     * Each "args" element is read with getAsString for use as translation arguments.
     */
    private Object[] args(JsonObject call) {
        if (!call.has("args"))
            return new Object[0];
        return call.getAsJsonArray("args").asList().stream().map(com.google.gson.JsonElement::getAsString).toArray();
    }

    /**
     * Each log takes 46 units: a 23-tall row that calls that log's contact, with the result and
     * age below it. The age is (clock - at) / 1200, never below 0; for example, clock 5000 and at
     * 2500 give 2.
     */
    private void history(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        JsonArray logs = state.has("logs") ? state.getAsJsonArray("logs") : new JsonArray();
        PhoneLayout.Rect box = new PhoneLayout.Rect(199, 99, 280, 298);
        if (logs.isEmpty()) {
            paragraph(g, tr("history.empty"), box, null, mx, my);
            return;
        }
        listScroll.configure(box, logs.size() * 46);
        clip(g, box);
        for (int i = 0; i < logs.size(); i++) {
            int y = box.y() + i * 46 - listScroll.offset;
            if (y + 42 <= box.y() || y >= box.y() + box.h())
                continue;
            JsonObject log = logs.get(i).getAsJsonObject();
            listRow(g, box.x(), y, 270, 23, Component.literal(PhoneProfile.text(log, "name")), () -> {
                selected = PhoneProfile.text(log, "contact");
                action("call");
            }, mx, my, false);
            caption(g, tr("log." + PhoneProfile.text(log, "result")), box.x() + 5, y + 26, 150, muted, false);
            caption(g, tr("ago", Math.max(0L, (PhoneProfile.time(state, "clock") - PhoneProfile.time(log, "at")) / 1200L)),
                    box.x() + 166, y + 26, 98, muted, false);
        }
        unclip(g);
        listScroll.bar(g, mx, my);
    }

    /**
     * The toggles only send "setting" requests. What they show comes from state, so a change
     * appears once a new snapshot arrives through receive.
     */
    private void settings(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        JsonObject settings = PhoneProfile.object(state, "settings");
        preference(g, 106, tr("settings.silent_label"), "silent", PhoneProfile.flag(settings, "silent", false));
        preference(g, 151, tr("settings.casual_label"), "casual", PhoneProfile.flag(settings, "casual", false));
        boolean auto = automaticExplore();
        PhoneUiPainter.panel(g, skin, ox + 199, oy + 196, 280, 67);
        caption(g, tr("settings.explore"), 209, 204, 260, ink, false);
        button(g, 209, 224, 126, 30, tr("settings.explore.manual"),
                () -> setPreference("autoExplore", false), mx, my, !auto, true);
        button(g, 343, 224, 126, 30, tr("settings.explore.auto"),
                () -> setPreference("autoExplore", true), mx, my, auto, true);
        PhoneUiPainter.panel(g, skin, ox + 199, oy + 272, 280, 61);
        caption(g, tr("settings.text_history"), 209, 280, 260, ink, false);
        caption(g, tr("settings.text_limits", 48, 192), 209, 297, 260, muted, false);
        caption(g, tr("settings.text_eviction"), 209, 313, 260, muted, false);
    }

    /**
     * The whole 280x39 panel is the hit area, and it sends the opposite of the value shown.
     */
    private void preference(net.minecraft.client.gui.GuiGraphics g, int y, net.minecraft.network.chat.Component label, String key, boolean enabled) {
        PhoneUiPainter.panel(g, skin, ox + 199, oy + y, 280, 39);
        PhoneUiPainter.toggle(g, skin, ox + 432, oy + y + 12, 34, 15, enabled);
        g.flush();
        caption(g, label, 209, y + 12, 210, ink, false);
        hits.add(new Hit(new PhoneLayout.Rect(199, y, 280, 39), () -> setPreference(key, !enabled)));
    }

    private void setPreference(String key, boolean enabled) {
        JsonObject value = new JsonObject();
        value.addProperty("key", key);
        value.addProperty("value", enabled);
        PhoneClient.request("setting", "", "", value.toString());
    }

    /**
     * An inner class, because it shares the screen's scrolls list, dragging field, skin and
     * offsets. configure must run each frame before bar or press can act.
     */
    private final class ScrollArea {
        private final int trackWidth, trackOutset;

        ScrollArea() {
            this(6, 0);
        }

        ScrollArea(int trackWidth) {
            this(trackWidth, 0);
        }

        ScrollArea(int trackWidth, int trackOutset) {
            this.trackWidth = trackWidth;
            this.trackOutset = trackOutset;
        }

        PhoneLayout.Rect box = new PhoneLayout.Rect(0, 0, 0, 0);
        int offset, maximum, content, thumb;
        double grab;

        /**
         * Registers this area for input and derives the scroll range. For example, a box 200 tall
         * with 280 of content gives maximum 80, and a stored offset of 120 is clamped to 80;
         * content shorter than the box gives maximum 0.
         */
        void configure(PhoneLayout.Rect value, int height) {
            box = value;
            content = height;
            maximum = Math.max(0, height - value.h());
            offset = Math.max(0, Math.min(maximum, offset));
            thumb = PhoneLayout.thumbHeight(value.h(), height);
            scrolls.add(this);
        }

        /**
         * Places the thumb in proportion to the offset. For example, box y 100, height 200, thumb
         * 50, offset 40 of 80 gives 100 + round(150 * 0.5) = 175.
         */
        int thumbY() {
            return box.y() + (maximum == 0 ? 0 : (int) Math.round((box.h() - thumb) * (double) offset / maximum));
        }

        /**
         * The track runs down the box's right edge, moved right by trackOutset.
         */
        PhoneLayout.Rect track() {
            return new PhoneLayout.Rect(box.x() + box.w() - trackWidth + trackOutset, box.y(), trackWidth, box.h());
        }

        void bar(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
            if (maximum <= 0)
                return;
            PhoneLayout.Rect track = track();
            PhoneUiPainter.scrollbar(g, skin, ox + track.x(), oy + track.y(), track.w(), track.h(),
                    oy + thumbY(), thumb, track.contains(mx, my), dragging == this);
        }

        /**
         * A press on the thumb keeps the grip point where it was grabbed; a press elsewhere on the
         * track centres the thumb under the pointer. The drag is applied at once, so a plain click
         * jumps.
         */
        boolean press(double x, double y) {
            if (maximum <= 0 || !track().contains(x, y))
                return false;
            grab = y >= thumbY() && y < thumbY() + thumb ? y - thumbY() : thumb / 2d;
            dragging = this;
            drag(y);
            return true;
        }

        void drag(double y) {
            offset = PhoneLayout.dragOffset(y, box.y(), box.h(), thumb, grab, maximum);
        }
    }

    /**
     * Button 1 always closes the phone. While aim is wanted, every click is consumed and only
     * button 0 scans, and only if aiming is live. Otherwise the order is: scroll tracks, the three
     * text fields (a click elsewhere unfocuses each), then the hit rectangles. The first matching
     * hit in drawing order wins.
     */
    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (button == 1) {
            onClose();
            return true;
        }
        if (wantsCameraAim()) {
            if (button == 0 && canMoveWhileAiming())
                analyzeAimPoint();
            return true;
        }
        double absoluteX = x / scale, absoluteY = y / scale, lx = absoluteX - ox, ly = absoluteY - oy;
        if (button == 0) {
            for (ScrollArea scroll : scrolls)
                if (scroll.press(lx, ly))
                    return true;
        }
        if (search.visible && search.mouseClicked(absoluteX, absoluteY, button)) {
            search.setFocused(true);
            return true;
        }
        search.setFocused(false);
        if (cameraSearch.visible && cameraSearch.mouseClicked(absoluteX, absoluteY, button)) {
            cameraSearch.setFocused(true);
            return true;
        }
        cameraSearch.setFocused(false);
        if (smsInput.visible && smsInput.mouseClicked(absoluteX, absoluteY, button)) {
            smsInput.setFocused(true);
            return true;
        }
        smsInput.setFocused(false);
        if (button == 0)
            for (Hit hit : List.copyOf(hits))
                if (hit.rect().contains(lx, ly)) {
                    if (hit.clickSound())
                        PhoneClient.playSound("click");
                    hit.action().run();
                    return true;
                }
        return false;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // An active thumb drag takes every drag event, converted to glass-local y.
        if (dragging != null) {
            dragging.drag(y / scale - oy);
            return true;
        }
        return wantsCameraAim() || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (dragging != null) {
            dragging = null;
            return true;
        }
        return wantsCameraAim() || super.mouseReleased(x, y, button);
    }

    /**
     * Consumed without effect while aiming. Otherwise the first registered area whose box, or
     * whose visible track, holds the pointer moves 22 units per wheel step, clamped to [0,
     * maximum].
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (wantsCameraAim())
            return true;
        double localX = x / scale - ox, localY = y / scale - oy;
        for (ScrollArea scroll : scrolls)
            if (scroll.box.contains(localX, localY)
                    || scroll.maximum > 0 && scroll.track().contains(localX, localY)) {
                scroll.offset = Math.clamp(scroll.offset - (int) Math.round(vertical * 22D), 0, scroll.maximum);
                return true;
            }
        return false;
    }

    /**
     * Key 256 steps back by context: camera back, end an active call, close from an overlay or
     * home, otherwise one level back. Focused search fields take keys next. Key 257 toggles camera
     * results, sends in a thread, calls from a contact's detail, or opens a list row. In a thread,
     * other keys reach only the focused input.
     */
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256) {
            if (showsCameraDevice()) {
                cameraBack();
            } else if (state.has("call")) {
                action("end");
            } else if (hasCallOverlay() || tab == HOME) {
                onClose();
            } else
                backFromApp();
            return true;
        }
        if (search.visible && search.isFocused() && search.keyPressed(key, scan, mods))
            return true;
        if (cameraSearch.visible && cameraSearch.isFocused() && cameraSearch.keyPressed(key, scan, mods))
            return true;
        if (key == 257 && showsCameraDevice()) {
            toggleCameraDetails();
            return true;
        }
        if (showingThread() && !hasCallOverlay()) {
            if (key == 257) {
                sendSms();
                return true;
            }
            return smsInput.isFocused() && smsInput.keyPressed(key, scan, mods);
        }
        if (playerPicker && !hasCallOverlay())
            return super.keyPressed(key, scan, mods);
        if (tab == CONTACTS && !hasCallOverlay() && !search.isFocused()) {
            if (key == 257 && contactDetails) {
                action("call");
                return true;
            }
            if (!contactDetails && (key == 265 || key == 264 || key == 257))
                return navigateContacts(key);
        }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Finds the selected row in the filtered list (-1 if absent). Key 257 opens it, or the first
     * row; other keys move up for 265 and down otherwise, clamped to the list, so from -1 either
     * key lands on 0. The scroll keeps the selection four rows below the top: index 10 gives 280 -
     * 112 = 168.
     */
    private boolean navigateContacts(int key) {
        List<JsonObject> rows = contacts();
        if (rows.isEmpty())
            return true;
        int index = -1;
        for (int i = 0; i < rows.size(); i++)
            if (selected.equals(PhoneProfile.text(rows.get(i), "id")))
                index = i;
        if (key == 257)
            select(rows.get(Math.max(0, index)));
        else {
            index = Math.clamp(index + (key == 265 ? -1 : 1), 0, rows.size() - 1);
            selected = PhoneProfile.text(rows.get(index), "id");
            listScroll.offset = Math.clamp(index * 28 - 112, 0, Math.max(0,
                    rows.size() * 28 - PhoneLayout.CONTACTS.h()));
            PhoneClient.playSound("navigate");
        }
        return true;
    }

    /**
     * A character goes to the first visible field that accepts it.
     */
    @Override
    public boolean charTyped(char c, int mods) {
        return search.visible && search.charTyped(c, mods)
                || cameraSearch.visible && cameraSearch.charTyped(c, mods)
                || smsInput.visible && smsInput.charTyped(c, mods);
    }

    /**
     * Plays the hang-up sound during a call and the close sound otherwise, sends "leave", then
     * clears the screen, which runs removed and releases aim.
     */
    @Override
    public void onClose() {
        PhoneClient.playSound(state.has("call") ? "hang_up" : "close");
        PhoneClient.request("leave", "", "", "");
        minecraft.setScreen(null);
    }

    /**
     * The game keeps running while the phone is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because render draws its own dimming, and only outside camera mode.
     */
    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float delta) {}
}

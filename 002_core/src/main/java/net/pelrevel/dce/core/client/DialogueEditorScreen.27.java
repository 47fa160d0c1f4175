package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DialogueSetNamePolicy;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueEditorSelection;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.gui.components.Button;
import net.minecraft.util.RandomSource;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * Buttons whose full text is kept as the button message while the styled label is refreshed
     * from it on each update.
     */
    private final List<StreamButton> streamButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * Sound instances the sound manager accepted, kept so a stop can end each one directly.
     * Emptied only by stopTrackedSoundPreviews.
     */
    private final List<SoundInstance> activeSoundPreviews = new ArrayList<>();
    /**
     * Id of the last preview, used by stopSoundPreview to target that sound. Empty means no
     * preview has been recorded.
     */
    private String lastPreviewSoundId = "";

    /**
     * Raw field text, parsed only when a preview plays. Blank or unparsable text falls back to 1.
     */
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";

	@Environment(EnvType.CLIENT)
    private static final class StreamButton {
        final Button button;
        final String text;
        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }

	@Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    /**
     * Builds a one-line label for an action. Missing fields show a placeholder, so the label is
     * never empty. Unknown types show the bare type string.
     */
    private String actionSummary(JsonObject action) {
        String type = DialogueDocument.string(action, "type", "action");
        if (DialogueQuestAction.editable(type)) {
            // Quest actions read as "label: questId", plus " / objectiveId" for objective types. A
            // blank quest id shows the translated placeholder.
            return displaySelectValue("action.type", type) + ": " +
                    firstNonBlank(DialogueQuestAction.questId(action), tr("dochi.dialogue.quest.unassigned", "Select a quest")) +
                    (DialogueQuestAction.objectiveAction(type) ? " / " + DialogueQuestAction.objectiveId(action) : "");
        }
        if ("goto".equals(type)) return "goto -> " + firstNonBlank(DialogueDocument.string(action, "value", ""), "(select node)");
        if ("close".equals(type)) return "close dialogue";
        if ("go_bank".equals(type)) return DochiGameEditorText.translate("dochi.bank.open");
        // The shop id is taken from "shop", then "value", then the literal "bound".
        if ("go_shop".equals(type)) return "shop -> " + firstNonBlank(DialogueDocument.string(action, "shop", ""), DialogueDocument.string(action, "value", ""), "bound");
        if ("go_teleporter".equals(type)) return "teleporter -> " + TeleporterDocument.resolveSetPath(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), DialogueDocument.string(action, "value", "")));
        if ("command".equals(type)) return "command: " + firstNonBlank(DialogueDocument.string(action, "command", ""), DialogueDocument.string(action, "value", ""), "(empty)");
        if ("gecko_animation".equals(type)) return "GeckoLib: " + firstNonBlank(DialogueDocument.string(action, "animation", ""), "(clip)") + " [" + DialogueDocument.string(action, "playback", "once") + "]";
        if ("item".equals(type)) return "item: " + DialogueDocument.string(action, "itemOp", "give") + " " + firstNonBlank(DialogueDocument.string(action, "itemId", ""), "minecraft:stone") + " x" + DialogueDocument.string(action, "count", "1");
        if ("faction_score".equals(type)) return "faction: " + DialogueDocument.string(action, "factionOp", "add") + " " + firstNonBlank(DialogueDocument.string(action, "faction", ""), "(id/name)") + " " + DialogueDocument.string(action, "amount", "0");
        if ("tag".equals(type)) return "tag: " + DialogueDocument.string(action, "op", "add") + " " + firstNonBlank(DialogueDocument.string(action, "key", ""), "(tag)");
        if ("advancement".equals(type)) return "advancement: " + DialogueDocument.string(action, "advancementOp", "grant") + " " + firstNonBlank(DialogueDocument.string(action, "advancement", ""), "(id)");
        if ("gecko_animation".equals(type)) return "gecko: " + firstNonBlank(DialogueDocument.string(action, "animation", ""), DialogueDocument.string(action, "clip", ""), "idle") + " / " + DialogueDocument.string(action, "playback", "once");
        if ("ftb_task".equals(type) || "ftb_complete".equals(type)) return type + ": " + firstNonBlank(DialogueDocument.string(action, "quest", ""), "(quest)");
        return type;
    }

    private String routeSummary(JsonObject route) {
        // Routes keep their type under "actionType" rather than "type", default to goto and are
        // normalized before matching.
        String type = normalizeActionType(DialogueDocument.string(route, "actionType", "goto"));
        if ("goto".equals(type)) return "goto -> " + firstNonBlank(DialogueDocument.string(route, "goto", ""), "(select node)");
        // The copy lets "type" be overwritten for actionSummary without changing the route object.
        // A null route becomes an empty object.
        JsonObject actionView = route == null ? new JsonObject() : route.deepCopy();
        actionView.addProperty("type", type);
        String summary = actionSummary(actionView);
        // Animation routes also carry a follow-up node, so their target is appended to the
        // summary.
        if ("gecko_animation".equals(type)) summary += " -> " + firstNonBlank(DialogueDocument.string(route, "goto", ""), "(select node)");
        return summary;
    }

    /**
     * Both Java null and JsonNull give "", so empty fields never show as "null".
     */
    private String jsonText(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.toString();
    }

    /**
     * Blank or malformed input yields JsonNull rather than throwing, so callers never handle parse
     * errors.
     */
    private JsonElement parseJsonOrNull(String raw) {
        if (raw == null || raw.isBlank()) return JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(raw);
        } catch (RuntimeException ignored) {
            return JsonNull.INSTANCE;
        }
    }

    /**
     * A '.' in the text decides double versus int: "1.5" becomes 1.5 and "3" becomes 3. Text
     * either parser rejects, such as "1e3" or an int-overflowing "99999999999", is stored as the
     * original string. Blank text is stored as "".
     */
    private void putNumberOrString(JsonObject object, String key, String value) {
        if (value == null || value.isBlank()) {
            object.addProperty(key, "");
            return;
        }
        try {
            if (value.contains(".")) object.addProperty(key, Double.parseDouble(value));
            else object.addProperty(key, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            object.addProperty(key, value);
        }
    }

    /**
     * Any unparsable value, including null, is stored as 0.
     */
    private void putInt(JsonObject object, String key, String value) {
        try {
            object.addProperty(key, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            object.addProperty(key, 0);
        }
    }

    /**
     * NullPointerException is caught because Float.parseFloat throws it for null rather than
     * NumberFormatException.
     */
    private float parseFloatValue(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException ignored) {
            return fallback;
        }
    }

    private void playSoundFromFields(String idKey, String volumeKey, String pitchKey) {
        syncVisibleFields();
        // Blank volume or pitch fields fall back to "1" before the preview reads them.
        selectSoundVolume = firstNonBlank(fieldOr(volumeKey, "1"), "1");
        selectSoundPitch = firstNonBlank(fieldOr(pitchKey, "1"), "1");
        playSelectSoundPreview(fieldOr(idKey, ""));
    }

    private void playSelectSoundPreview(String soundId) {
        String clean = soundId == null ? "" : soundId.trim();
        logSoundDebug("request id=" + clean + " volumeField=" + selectSoundVolume + " pitchField=" + selectSoundPitch);
        // A blank id stops here, so nothing below sees an empty id.
        if (clean.isBlank()) {
            logSoundDebug("skip blank sound id");
            showStatus("No sound selected.");
            return;
        }
        try {
            ResourceLocation soundLocation = ResourceLocation.tryParse(clean);
            // A null result means the text is not a valid resource id.
            if (soundLocation == null) {
                showStatus("Invalid sound id: " + clean);
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // Previews need both the level and the player; the log line records which one was
            // missing.
            if (minecraft == null || minecraft.level == null || minecraft.player == null) {
                logSoundDebug("abort missing active world/player minecraft=" + (minecraft != null) + " level=" + (minecraft != null && minecraft.level != null) + " player=" + (minecraft != null && minecraft.player != null));
                showStatus("Sound preview requires an active world.");
                return;
            }
            // Volume is floored at 0 and pitch at 0.05. For example "-2" gives volume 0.0, pitch
            // "0" gives 0.05, and "abc" gives 1.0.
            float volume = Math.max(0.0F, parseFloatValue(firstNonBlank(selectSoundVolume, "1"), 1.0F));
            float pitch = Math.max(0.05F, parseFloatValue(firstNonBlank(selectSoundPitch, "1"), 1.0F));
            SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(soundLocation).orElse(null);
            logSoundDebug("registry lookup id=" + soundLocation + " found=" + (event != null) + " player=" + minecraft.player.getClass().getName() + " level=" + minecraft.level.getClass().getName() + " volume=" + volume + " pitch=" + pitch);
            // The resource-based preview goes first; the event-based methods are fallbacks.
            boolean local = invokeSoundManagerPreview(minecraft, soundLocation, volume, pitch);
            // The event-based chain runs only when the resource-based preview fails.
            if (!local) local = invokeLocalSound(minecraft, event, volume, pitch);
            if (local) {
                logSoundDebug("play result success id=" + clean);
            } else {
                logSoundDebug("play result failed all local methods id=" + clean);
                showStatus("Sound preview failed. Check " + DochiEditorPaths.display("debug/sound_preview.log"));
            }
        } catch (Throwable ex) {
            logSoundDebug("play request exception " + soundError(ex));
            showStatus("Sound preview failed.");
        }
    }

    /**
     * Example: "playsound minecraft:x master Steve ~ ~ ~ 1.0 0.5". The float values print in
     * Java's default form.
     */
    private boolean invokePlaySoundCommand(Minecraft minecraft, String soundId, float volume, float pitch) {
        String command = "playsound " + soundId + " master " + soundCommandTarget(minecraft) + " ~ ~ ~ " + volume + " " + pitch;
        return invokeClientCommand(minecraft, command);
    }

    private String soundCommandTarget(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) return "@s";
        LocalPlayer player = minecraft.player;
        String profileName = player.getGameProfile().getName();
        if (!profileName.isBlank()) return sanitizeCommandTarget(profileName);
        String scoreboardName = player.getScoreboardName();
        if (!scoreboardName.isBlank()) return sanitizeCommandTarget(scoreboardName);
        String userName = minecraft.getUser().getName();
        if (!userName.isBlank()) return sanitizeCommandTarget(userName);
        String componentName = player.getName().getString();
        return sanitizeCommandTarget(componentName);
    }

    private String sanitizeCommandTarget(String value) {
        // Only ASCII letters, digits and '_' survive, so "Al ex!" becomes "Alex". An empty result
        // falls back to "@s".
        String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9_]", "");
        return clean.isBlank() ? "@s" : clean;
    }

    /**
     * Returns false without a player, for a blank command, or on any linkage or runtime failure.
     * True only means the command was sent.
     */
    private boolean invokeClientCommand(Minecraft minecraft, String command) {
        if (minecraft == null || minecraft.player == null || command == null || command.isBlank()) return false;
        try {
            ClientPacketListener connection = minecraft.getConnection();
            if (connection == null) return false;
            connection.sendCommand(command);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Tries the player, then the level, then the event-based sound manager, stopping at the first
     * success. A null event skips all three.
     */
    private boolean invokeLocalSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (event == null) {
            logSoundDebug("skip player/level sound because SoundEvent is null");
            return false;
        }
        logSoundDebug("try player direct sound");
        if (invokePlayerSound(minecraft, event, volume, pitch)) {
            logSoundDebug("player direct sound success");
            return true;
        }
        logSoundDebug("try level local sound");
        if (invokeLevelLocalSound(minecraft, event, volume, pitch)) {
            logSoundDebug("level local sound success");
            return true;
        }
        logSoundDebug("try sound manager preview");
        return invokeSoundManagerPreview(minecraft, event, volume, pitch);
    }

    /**
     * Returns null when there is no player or the lookup fails. Callers treat null as a failed
     * preview.
     */
    private RandomSource previewRandom(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) return null;
        try {
            return minecraft.player.getRandom();
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("player random failed " + soundError(ex));
            return null;
        }
    }

    /**
     * Returns false without throwing when the resource lookup finds nothing, as well as on any
     * error.
     */
    private boolean invokeSoundManagerPreview(Minecraft minecraft, ResourceLocation soundLocation, float volume, float pitch) {
        if (minecraft == null || soundLocation == null) return false;
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            if (soundManager == null) {
                logSoundDebug("sound manager null for resource preview");
                return false;
            }
            Object weighted = invokeSoundManagerResourceLookup(soundManager, soundLocation);
            logSoundDebug("sound manager lookup id=" + soundLocation + " found=" + (weighted != null) + (weighted == null ? "" : " class=" + weighted.getClass().getName()));
            if (weighted == null) return false;
            RandomSource random = previewRandom(minecraft);
            if (random == null) {
                logSoundDebug("sound manager resource preview failed random source missing");
                return false;
            }
            SoundInstance instance = new SimpleSoundInstance(soundLocation, SoundSource.MASTER, volume, pitch, random, false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
            // The id is recorded before playing, so a later stop targets it even if this play
            // fails.
            lastPreviewSoundId = soundLocation.toString();
            if (!playSoundManagerInstance(soundManager, instance)) return false;
            logSoundDebug("sound manager resource preview success");
            return true;
        } catch (Throwable ex) {
            logSoundDebug("sound manager resource preview failed " + soundError(ex));
            return false;
        }
    }

    private Object invokeSoundManagerResourceLookup(SoundManager soundManager, ResourceLocation soundLocation) {
        if (soundManager == null || soundLocation == null) return null;
        try {
            return soundManager.getSoundEvent(soundLocation);
        } catch (RuntimeException ex) {
            logSoundDebug("sound manager lookup failed " + soundError(ex));
            return null;
        }
    }

    private boolean playSoundManagerInstance(SoundManager soundManager, SoundInstance instance) {
        if (soundManager == null || instance == null) return false;
        try {
            soundManager.play(instance);
            // Only instances the sound manager accepted are tracked for stopping.
            activeSoundPreviews.add(instance);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("sound manager play failed " + soundError(ex));
            return false;
        }
    }

    private boolean invokeLevelLocalSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || minecraft.level == null || minecraft.player == null || event == null) return false;
        try {
            minecraft.level.playLocalSound(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ(), event, SoundSource.MASTER, volume, pitch, false);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("level local sound failed " + soundError(ex));
            return false;
        }
    }

    private boolean invokePlayerSound(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || minecraft.player == null || event == null) return false;
        try {
            minecraft.player.playNotifySound(event, SoundSource.MASTER, volume, pitch);
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("player playNotifySound failed " + soundError(ex));
            // Second attempt through another player method, reached only if the first one throws.
            try {
                minecraft.player.playSound(event, volume, pitch);
                return true;
            } catch (LinkageError | RuntimeException ex2) {
                logSoundDebug("player playSound failed " + soundError(ex2));
                return false;
            }
        }
    }

    private boolean invokeSoundManagerPreview(Minecraft minecraft, SoundEvent event, float volume, float pitch) {
        if (minecraft == null || event == null) return false;
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            if (soundManager == null) {
                logSoundDebug("sound manager null");
                return false;
            }
            SoundInstance instance = SimpleSoundInstance.forUI(event, pitch, volume);
            // Records the event's registry id so stopSoundPreview can target it.
            ResourceLocation eventLocation = BuiltInRegistries.SOUND_EVENT.getKey(event);
            if (eventLocation != null) lastPreviewSoundId = eventLocation.toString();
            if (!playSoundManagerInstance(soundManager, instance)) return false;
            logSoundDebug("sound manager preview success");
            return true;
        } catch (LinkageError | RuntimeException ex) {
            logSoundDebug("sound manager preview failed " + soundError(ex));
            return false;
        }
    }

    /**
     * Appends one timestamped line to debug/sound_preview.log under the editor root. IO and
     * runtime failures are swallowed, so logging can never break a preview.
     */
    private void logSoundDebug(String message) {
        try {
            Path dir = DochiEditorPaths.editorRoot(gameDirectory()).resolve("debug");
            Files.createDirectories(dir);
            Path file = dir.resolve("sound_preview.log");
            String line = LocalDateTime.now() + " " + (message == null ? "" : message) + System.lineSeparator();
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Class name, plus ": message" when the message is not blank.
     */
    private String soundError(Throwable throwable) {
        if (throwable == null) return "(null)";
        String message = throwable.getMessage();
        return throwable.getClass().getName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Stops by every route in turn: stopsound commands first, then tracked instances, the last id,
     * and finally the sound manager. Each step is best effort, and a failure in one does not skip
     * the log line.
     */
    private void stopSoundPreview() {
        Minecraft minecraft = Minecraft.getInstance();
        String target = soundCommandTarget(minecraft);
        invokeClientCommand(minecraft, "stopsound " + target);
        invokeClientCommand(minecraft, "stopsound " + target + " master");
        // The id-specific stopsound is sent only once a preview id has been recorded.
        if (!lastPreviewSoundId.isBlank()) invokeClientCommand(minecraft, "stopsound " + target + " master " + lastPreviewSoundId);
        try {
            if (minecraft != null) {
                SoundManager soundManager = minecraft.getSoundManager();
                if (soundManager != null) {
                    stopTrackedSoundPreviews(soundManager);
                    stopSoundByLastId(soundManager);
                    soundManager.stop();
                }
            }
        } catch (LinkageError | RuntimeException ignored) {
        }
        logSoundDebug("stop requested");
    }

    private void stopTrackedSoundPreviews(SoundManager soundManager) {
        if (soundManager == null || activeSoundPreviews.isEmpty()) return;
        // Iterates a copy, then clears, so every tracked instance gets one stop call even if a
        // stop throws inside.
        for (SoundInstance instance : new ArrayList<>(activeSoundPreviews)) stopSoundManagerInstance(soundManager, instance);
        activeSoundPreviews.clear();
    }

    private boolean stopSoundManagerInstance(SoundManager soundManager, SoundInstance instance) {
        if (soundManager == null || instance == null) return false;
        try {
            soundManager.stop(instance);
            return true;
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    private void stopSoundByLastId(SoundManager soundManager) {
        if (soundManager == null || lastPreviewSoundId.isBlank()) return;
        try {
            ResourceLocation id = ResourceLocation.tryParse(lastPreviewSoundId);
            if (id != null) soundManager.stop(id, SoundSource.MASTER);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * An empty array is left alone. Other indices are clamped through DialogueEditorSelection
     * before removal.
     */
    private void removeAt(JsonArray array, int index) {
        if (array.size() <= 0) return;
        array.remove(clampIndex(index, array.size()));
    }

    private static int clampIndex(int index, int count) {
        return DialogueEditorSelection.clampIndex(index, count);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Trims, turns spaces into '_' and drops everything except [A-Za-z0-9_.-], so " my file!.json"
     * becomes "my_file.json". The result may be empty.
     */
    private static String sanitizeName(String raw) {
        String value = raw == null ? "" : raw.trim().replace(' ', '_');
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i += 1) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private static String setFolderName(String raw) {
        return DialogueSetNamePolicy.folderName(raw);
    }

    /**
     * Width 200 gives (200-18)/6 = 30 chars per line. Lines of 45 and 10 chars wrap to 2 + 1 = 3
     * rows, so 28 + 3*12 = 64. The result stays between 48 and max(48, maxHeight). Widths under 40
     * count as 40, and at least 8 chars fit per row.
     */
    private static int computeMultilineHeight(String value, int width, int maxHeight) {
        int usableChars = Math.max(8, (Math.max(40, width) - 18) / 6);
        // The -1 limit keeps trailing empty lines so they still add height. Empty text counts as
        // one row.
        String[] lines = value == null || value.isEmpty() ? new String[]{" "} : value.split("\\R", -1);
        int visualLines = 0;
        for (String line : lines) visualLines += Math.max(1, (line.length() + usableChars - 1) / usableChars);
        int wanted = 28 + visualLines * 12;
        return clamp(wanted, 48, Math.max(48, maxHeight));
    }

    /**
     * Characters below 0x20, such as newline and tab, become spaces before trimming. Blank input
     * shows "(empty)".
     */
    private static String singleLine(String value) {
        if (value == null || value.isBlank()) return "(empty)";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i += 1) {
            char c = value.charAt(i);
            builder.append(c < 0x20 ? ' ' : c);
        }
        return builder.toString().trim();
    }

    private void updateStreamingButtons() {
        for (StreamButton streamButton : streamButtons) {
            String text = streamText(streamButton.text, streamButton.chars);
            // The button message keeps the full text, while the styled label gets the streamed
            // text.
            setButtonMessage(streamButton.button, streamButton.text);
            setStyledLabel(streamButton.button, text);
        }
    }

    /**
     * Buttons are matched by identity and only the first match changes. An untracked button is a
     * no-op.
     */
    private void setStyledOverlay(Button button) {
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.button == button) {
                styledButton.overlay = true;
                return;
            }
        }
    }

    private void setStyledLabel(Button button, String label) {
        for (StyledButton styledButton : styledButtons) {
            if (styledButton.button == button) {
                styledButton.label = label == null ? "" : label;
                return;
            }
        }
    }

    // The whole text is always shown; visibleChars is not applied.
    private static String streamText(String text, int visibleChars) {
        return text == null ? "" : text;
    }

    private static void setButtonMessage(Button button, String text) {
        if (button != null) button.setMessage(DochiGameEditorText.literal(text));
    }

    /**
     * Null and blank are treated alike. The fallback is returned unchecked.
     */
    private static String firstNonBlank(String a, String b, String fallback) {
        if (a != null && !a.isBlank()) return a;
        if (b != null && !b.isBlank()) return b;
        return fallback;
    }

    private static String firstNonBlank(String a, String b) {
        return firstNonBlank(a, b, "");
    }
}

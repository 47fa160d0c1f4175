package net.pelrevel.dce.core.remnant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.runtime.RemnantMsgRuntimeBridge;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;

public final class RemnantMsgEntity extends class_1297 {
    private static final class_2338 ZERO_BLOCK = new class_2338(0, 0, 0);
    /**
     * Every key registered here gets its starting value in method_5693, so the two lists must
     * change together.
     */
    private static final class_2940<String> MESSAGE = class_2945.method_12791(RemnantMsgEntity.class, class_2943.field_13326);
    private static final class_2940<String> MESSAGE_FILE = class_2945.method_12791(RemnantMsgEntity.class, class_2943.field_13326);
    private static final class_2940<String> MESSAGE_STYLES = class_2945.method_12791(RemnantMsgEntity.class, class_2943.field_13326);
    private static final class_2940<String> MESSAGE_ALIGNMENT = class_2945.method_12791(RemnantMsgEntity.class, class_2943.field_13326);
    private static final class_2940<String> POLICY_FILE = class_2945.method_12791(RemnantMsgEntity.class, class_2943.field_13326);
    private static final class_2940<String> OWNER = class_2945.method_12791(RemnantMsgEntity.class, class_2943.field_13326);
    private static final class_2940<class_2350> FACE = class_2945.method_12791(RemnantMsgEntity.class, class_2943.field_13321);
    private static final class_2940<class_2338> ANCHOR = class_2945.method_12791(RemnantMsgEntity.class, class_2943.field_13324);
    private long expiresGameTime;

    public RemnantMsgEntity(class_1299<? extends RemnantMsgEntity> type, class_1937 level) {
        super(type, level);
        // The same two settings are applied again after super.method_5773() on every call, so they
        // hold even if the superclass step changes them.
        field_5960 = true;
        ((class_1297)this).method_5875(true);
    }

    /**
     * A null anchor becomes ZERO_BLOCK and a null face becomes field_11036. POLICY_FILE is always
     * reset to default_policy.json here, whatever the arguments.
     */
    public void configure(class_2338 anchor, class_2350 face, String owner, RemnantMsgPolicy policy) {
        ((class_1297)this).method_5841().method_12778(ANCHOR, anchor == null ? ZERO_BLOCK : anchor);
        ((class_1297)this).method_5841().method_12778(FACE, face == null ? class_2350.field_11036 : face);
        ((class_1297)this).method_5841().method_12778(OWNER, owner == null ? "" : owner);
        ((class_1297)this).method_5841().method_12778(POLICY_FILE, "default_policy.json");
        this.expiresGameTime = 0L;
    }

    /**
     * These defaults match the fallbacks used elsewhere: styles "[]", LEFT alignment, field_11036
     * face and ZERO_BLOCK anchor.
     */
    protected void method_5693(class_2945.class_9222 builder) {
        builder.method_56912(MESSAGE, "");
        builder.method_56912(MESSAGE_FILE, "");
        builder.method_56912(MESSAGE_STYLES, "[]");
        builder.method_56912(MESSAGE_ALIGNMENT, TextBoxAlignment.LEFT.serializedName());
        builder.method_56912(POLICY_FILE, "default_policy.json");
        builder.method_56912(OWNER, "");
        builder.method_56912(FACE, class_2350.field_11036);
        builder.method_56912(ANCHOR, ZERO_BLOCK);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // These are set after super.method_5773() so that they override anything the superclass
        // call does.
        field_5960 = true;
        ((class_1297)this).method_5875(true);
        // Every 40 ticks on the server, discard the message once its anchor block has become air.
        if (!method_37908().field_9236 && (field_6012 % 40) == 0) {
            class_2338 anchor = getAnchorPos();
            // ZERO_BLOCK is treated as having no anchor, so an entity left at the default is never
            // removed by this check. A real anchor at 0,0,0 is skipped in the same way.
            if (!ZERO_BLOCK.equals(anchor) && method_37908().method_8320(anchor).method_26215()) {
                method_31472();
            }
        }
    }

    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        // Only a holder of the setter item who also has edit rights gets the editor. Every other
        // interaction goes to openFor, which applies the view conditions.
        if (!method_37908().field_9236 && player instanceof class_3222 serverPlayer) {
            class_1799 held = player.method_5998(hand);
            if (RemnantMsgSetterItem.isSetter(held) && DochiGameEditorUtil.canEdit(player)) {
                RemnantMsgNetwork.openSetter(serverPlayer, this);
            } else {
                openFor(serverPlayer);
            }
        }
        // This is decided only by field_9236, even when nothing was opened.
        return method_37908().field_9236 ? class_1269.field_5812 : class_1269.field_21466;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // The entity is removed only on the side where field_9236 is false, and only by a player
        // with edit rights. Every other hit returns false and leaves it in place.
        class_1297 attacker = sourceEntity(source);
        if (!method_37908().field_9236 && attacker instanceof class_1657 player && DochiGameEditorUtil.canEdit(player)) {
            method_31472();
            return true;
        }
        return false;
    }

    /**
     * View actions run only after canView passes, and before the view is opened.
     */
    private void openFor(class_3222 player) {
        RemnantMsgDefinition definition = definition();
        if (!RemnantMsgRuntimeBridge.canView(player, null, definition)) {
            player.method_7353(DochiGameEditorText.literal("[system] remnant message conditions failed."), false);
            return;
        }
        RemnantMsgRuntimeBridge.runViewActions(player, null, definition, getMessageFile());
        RemnantMsgNetwork.openView(player, this, definition);
    }

    @Override
    protected void method_5749(class_2487 tag) {
        // The message must be set before the styles, because both setters normalize styles against
        // the current message length. In the other order, styles would be clipped to the old
        // length.
        setMessage(tag.method_10558("Message"));
        setMessageFile(tag.method_10558("MessageFile"));
        setMessageStylesJson(tag.method_10558("MessageStyles"));
        setMessageAlignment(TextBoxAlignment.from(tag.method_10558("MessageAlignment"), TextBoxAlignment.LEFT));
        ((class_1297)this).method_5841().method_12778(POLICY_FILE, tag.method_10558("PolicyFile").isBlank() ? "default_policy.json" : tag.method_10558("PolicyFile"));
        ((class_1297)this).method_5841().method_12778(OWNER, tag.method_10558("Owner"));
        class_2350 face = directionByName(tag.method_10558("Face"));
        ((class_1297)this).method_5841().method_12778(FACE, face == null ? class_2350.field_11036 : face);
        // A missing or mistyped Anchor keeps the current anchor. For a fresh entity that is
        // ZERO_BLOCK, which turns off the air check in method_5773.
        if (tag.method_10573("Anchor", 4)) {
            ((class_1297)this).method_5841().method_12778(ANCHOR, class_2338.method_10092(tag.method_10537("Anchor")));
        }
        this.expiresGameTime = 0L;
    }

    @Override
    protected void method_5652(class_2487 tag) {
        // MessageStyles is saved as the raw tracked string and is parsed again on load.
        tag.method_10582("Message", getMessage());
        tag.method_10582("MessageFile", getMessageFile());
        tag.method_10582("MessageStyles", ((class_1297)this).method_5841().method_12789(MESSAGE_STYLES));
        tag.method_10582("MessageAlignment", getMessageAlignment().serializedName());
        tag.method_10582("PolicyFile", getPolicyFile());
        tag.method_10582("Owner", getOwnerName());
        tag.method_10582("Face", directionName(getAttachFace()));
        // Stored with method_10063 and read back with class_2338.method_10092 in method_5749.
        tag.method_10544("Anchor", getAnchorPos().method_10063());
        tag.method_10544("ExpiresGameTime", this.expiresGameTime);
    }

    @Override
    public boolean method_5863() {
        return true;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_31747() {
        return true;
    }

    @Override
    public boolean method_31746() {
        return true;
    }

    @Override
    public void method_43496(class_2561 component) {
    }

    @Override
    public boolean method_9200() {
        return false;
    }

    @Override
    public boolean method_9202() {
        return false;
    }

    @Override
    public boolean method_9201() {
        return false;
    }

    @Override
    public class_2561 method_5477() {
        return DochiGameEditorText.literal("Remnant Message");
    }

    /**
     * A non-blank message file takes priority. If it does not load, the definition falls back to
     * the fields embedded in this entity.
     */
    public RemnantMsgDefinition definition() {
        if (!getMessageFile().isBlank()) {
            return RemnantMsgStorage.loadMessage(getMessageFile()).orElseGet(() -> RemnantMsgDefinition.from(embeddedRoot()));
        }
        return RemnantMsgDefinition.from(embeddedRoot());
    }

    /**
     * Embedded definitions always switch off use conditions, message conditions and message
     * actions.
     */
    private JsonObject embeddedRoot() {
        JsonObject root = RemnantMsgDefinition.defaults("embedded_message");
        root.addProperty("message", getMessage());
        root.add("messageStyles", getMessageStyles());
        root.addProperty(TextBoxAlignment.key("message"), getMessageAlignment().serializedName());
        root.addProperty("useConditionsEnabled", false);
        root.addProperty("messageConditionsEnabled", false);
        root.addProperty("messageActionsEnabled", false);
        return root;
    }

    public String getMessage() {
        return ((class_1297)this).method_5841().method_12789(MESSAGE);
    }

    /**
     * Styles are normalized again after every message change, because their bounds depend on the
     * message length.
     */
    public void setMessage(String message) {
        ((class_1297)this).method_5841().method_12778(MESSAGE, message == null ? "" : message);
        setMessageStyles(getMessageStyles());
    }

    /**
     * Stored JSON that cannot be parsed, or is not an array, yields an empty array instead of
     * throwing.
     */
    public JsonArray getMessageStyles() {
        try {
            JsonElement parsed = JsonParser.parseString(((class_1297)this).method_5841().method_12789(MESSAGE_STYLES));
            return RichTextStyleSupport.normalize(parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray(), getMessage().length());
        } catch (RuntimeException ignored) {
            return new JsonArray();
        }
    }

    public void setMessageStyles(JsonArray styles) {
        ((class_1297)this).method_5841().method_12778(MESSAGE_STYLES, RichTextStyleSupport.normalize(styles, getMessage().length()).toString());
    }

    public TextBoxAlignment getMessageAlignment() {
        return TextBoxAlignment.from(((class_1297)this).method_5841().method_12789(MESSAGE_ALIGNMENT), TextBoxAlignment.LEFT);
    }

    public void setMessageAlignment(TextBoxAlignment alignment) {
        ((class_1297)this).method_5841().method_12778(MESSAGE_ALIGNMENT, (alignment == null ? TextBoxAlignment.LEFT : alignment).serializedName());
    }

    /**
     * Null or blank input is read as "[]". Any parse failure clears the styles.
     */
    private void setMessageStylesJson(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null || json.isBlank() ? "[]" : json);
            setMessageStyles(parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray());
        } catch (RuntimeException ignored) {
            setMessageStyles(new JsonArray());
        }
    }

    public String getMessageFile() {
        return ((class_1297)this).method_5841().method_12789(MESSAGE_FILE);
    }

    /**
     * Null is stored as "" and other names are trimmed. A blank result makes definition() use the
     * embedded fields.
     */
    public void setMessageFile(String fileName) {
        ((class_1297)this).method_5841().method_12778(MESSAGE_FILE, fileName == null ? "" : fileName.trim());
    }

    public String getPolicyFile() {
        return ((class_1297)this).method_5841().method_12789(POLICY_FILE);
    }

    /**
     * Null or blank falls back to default_policy.json. Other names are trimmed.
     */
    public void setPolicyFile(String fileName) {
        ((class_1297)this).method_5841().method_12778(POLICY_FILE, fileName == null || fileName.isBlank() ? "default_policy.json" : fileName.trim());
    }

    public String getOwnerName() {
        return ((class_1297)this).method_5841().method_12789(OWNER);
    }

    public class_2350 getAttachFace() {
        return ((class_1297)this).method_5841().method_12789(FACE);
    }

    public class_2338 getAnchorPos() {
        return ((class_1297)this).method_5841().method_12789(ANCHOR);
    }

    private static class_1297 sourceEntity(class_1282 source) {
        return source == null ? null : source.method_5529();
    }

    /**
     * Matches the enum name in any case. Blank or unknown names give field_11036, so this never
     * returns null.
     */
    private static class_2350 directionByName(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) {
            return class_2350.field_11036;
        }
        for (class_2350 direction : class_2350.values()) {
            if (directionName(direction).equals(clean) || direction.name().equalsIgnoreCase(clean)) {
                return direction;
            }
        }
        return class_2350.field_11036;
    }

    private static String directionName(class_2350 direction) {
        return (direction == null ? class_2350.field_11036 : direction).name().toLowerCase(Locale.ROOT);
    }

}

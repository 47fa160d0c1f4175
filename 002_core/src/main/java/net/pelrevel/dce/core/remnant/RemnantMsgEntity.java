/*
 * Gives a remnant message entity its state: message text, message file name, style ranges,
 * alignment, policy file name, owner, attach face and anchor block. All of these live in synched
 * entity data, so the client sees what the server sets. On the server, an interaction opens the
 * setter screen when the player holds a setter and has edit rights; otherwise the view conditions
 * are checked, the view actions run, and the view screen opens. definition() loads the message
 * from storage when a file name is set, and otherwise builds one from the entity's own fields.
 * Style ranges are normalized against the current message length, so the message text must be set
 * before its styles.
 */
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;

public final class RemnantMsgEntity extends Entity {
    /**
     * Stands for "no anchor": tick skips the air check while the anchor equals this position, so
     * an unanchored message never removes itself.
     */
    private static final BlockPos ZERO_BLOCK = new BlockPos(0, 0, 0);
    /**
     * Every key registered here gets its starting value in defineSynchedData, so the two lists must
     * change together.
     */
    private static final EntityDataAccessor<String> MESSAGE = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> MESSAGE_FILE = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> MESSAGE_STYLES = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> MESSAGE_ALIGNMENT = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> POLICY_FILE = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Direction> FACE = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<BlockPos> ANCHOR = SynchedEntityData.defineId(RemnantMsgEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * Written to NBT under ExpiresGameTime, but configure and readAdditionalSaveData both set it
     * to 0 rather than loading it.
     */
    private long expiresGameTime;

    public RemnantMsgEntity(EntityType<? extends RemnantMsgEntity> type, Level level) {
        super(type, level);
        // The same two settings are applied again after super.tick() on every call, so they
        // hold even if the superclass step changes them.
        noPhysics = true;
        ((Entity)this).setNoGravity(true);
    }

    /**
     * A null anchor becomes ZERO_BLOCK and a null face becomes UP. POLICY_FILE is always
     * reset to default_policy.json here, whatever the arguments.
     */
    public void configure(BlockPos anchor, Direction face, String owner, RemnantMsgPolicy policy) {
        ((Entity)this).getEntityData().set(ANCHOR, anchor == null ? ZERO_BLOCK : anchor);
        ((Entity)this).getEntityData().set(FACE, face == null ? Direction.UP : face);
        ((Entity)this).getEntityData().set(OWNER, owner == null ? "" : owner);
        ((Entity)this).getEntityData().set(POLICY_FILE, "default_policy.json");
        this.expiresGameTime = 0L;
    }

    /**
     * These defaults match the fallbacks used elsewhere: styles "[]", LEFT alignment, UP
     * face and ZERO_BLOCK anchor.
     */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MESSAGE, "");
        builder.define(MESSAGE_FILE, "");
        // "[]" is an empty JSON array, the same text setMessageStylesJson uses for blank input.
        builder.define(MESSAGE_STYLES, "[]");
        builder.define(MESSAGE_ALIGNMENT, TextBoxAlignment.LEFT.serializedName());
        // Same default name that setPolicyFile and readAdditionalSaveData use for blank input.
        builder.define(POLICY_FILE, "default_policy.json");
        builder.define(OWNER, "");
        builder.define(FACE, Direction.UP);
        builder.define(ANCHOR, ZERO_BLOCK);
    }

    @Override
    public void tick() {
        super.tick();
        // These are set after super.tick() so that they override anything the superclass
        // call does.
        noPhysics = true;
        ((Entity)this).setNoGravity(true);
        // Every 40 ticks on the server, discard the message once its anchor block has become air.
        if (!level().isClientSide && (tickCount % 40) == 0) {
            BlockPos anchor = getAnchorPos();
            // When a real anchor's block is broken, the entity is discarded at the next check, at
            // most 40 ticks later. A ZERO_BLOCK anchor keeps it even where that position is air.
            if (!ZERO_BLOCK.equals(anchor) && level().getBlockState(anchor).isAir()) {
                discard();
            }
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!level().isClientSide && player instanceof ServerPlayer serverPlayer) {
            ItemStack held = player.getItemInHand(hand);
            // A setter held by a player without edit rights, or any other item, falls through to
            // the normal view path.
            if (RemnantMsgSetterItem.isSetter(held) && DochiGameEditorUtil.canEdit(player)) {
                RemnantMsgNetwork.openSetter(serverPlayer, this);
            } else {
                openFor(serverPlayer);
            }
        }
        // This is decided only by isClientSide, even when nothing was opened.
        return level().isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The entity is removed only on the side where isClientSide is false, and only by a player
        // with edit rights. Every other hit returns false and leaves it in place.
        Entity attacker = sourceEntity(source);
        if (!level().isClientSide && attacker instanceof Player player && DochiGameEditorUtil.canEdit(player)) {
            discard();
            return true;
        }
        return false;
    }

    /**
     * When the conditions fail, the player gets a chat line and the method returns before any
     * actions run or any screen opens. Otherwise the actions run first, and then the screen opens.
     */
    private void openFor(ServerPlayer player) {
        // Built once so that the condition check, the actions and the screen all use the same
        // definition.
        RemnantMsgDefinition definition = definition();
        if (!RemnantMsgRuntimeBridge.canView(player, null, definition)) {
            player.displayClientMessage(DochiGameEditorText.literal("[system] remnant message conditions failed."), false);
            return;
        }
        RemnantMsgRuntimeBridge.runViewActions(player, null, definition, getMessageFile());
        RemnantMsgNetwork.openView(player, this, definition);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The message is set before the styles because setMessageStylesJson normalizes against
        // getMessage().length(). In the other order, the styles would be normalized against the
        // previous text's length.
        setMessage(tag.getString("Message"));
        setMessageFile(tag.getString("MessageFile"));
        setMessageStylesJson(tag.getString("MessageStyles"));
        // LEFT is passed as the fallback for a missing or unrecognized alignment name.
        setMessageAlignment(TextBoxAlignment.from(tag.getString("MessageAlignment"), TextBoxAlignment.LEFT));
        ((Entity)this).getEntityData().set(POLICY_FILE, tag.getString("PolicyFile").isBlank() ? "default_policy.json" : tag.getString("PolicyFile"));
        ((Entity)this).getEntityData().set(OWNER, tag.getString("Owner"));
        // getString gives "" for a missing Face key, and directionByName turns that into UP.
        Direction face = directionByName(tag.getString("Face"));
        ((Entity)this).getEntityData().set(FACE, face == null ? Direction.UP : face);
        // A missing or mistyped Anchor keeps the current anchor. For a fresh entity that is
        // ZERO_BLOCK, which turns off the air check in tick.
        if (tag.contains("Anchor", 4)) {
            ((Entity)this).getEntityData().set(ANCHOR, BlockPos.of(tag.getLong("Anchor")));
        }
        this.expiresGameTime = 0L;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Message", getMessage());
        tag.putString("MessageFile", getMessageFile());
        // Writes the stored string directly instead of going through getMessageStyles, so nothing
        // is parsed or normalized again on save.
        tag.putString("MessageStyles", ((Entity)this).getEntityData().get(MESSAGE_STYLES));
        tag.putString("MessageAlignment", getMessageAlignment().serializedName());
        tag.putString("PolicyFile", getPolicyFile());
        tag.putString("Owner", getOwnerName());
        // Stored as the lower-case enum name, such as "north", which directionByName reads back.
        tag.putString("Face", directionName(getAttachFace()));
        // Stored with asLong and read back with BlockPos.of in readAdditionalSaveData.
        tag.putLong("Anchor", getAnchorPos().asLong());
        tag.putLong("ExpiresGameTime", this.expiresGameTime);
    }

    /**
     * Lets players target the entity, so that interact and hurt can be reached.
     */
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAlwaysTicking() {
        // Returns true, so this entity opts in to ticking without the usual range limit, and the
        // periodic anchor check in tick keeps running.
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return true;
    }

    /**
     * Drops every message sent to this entity. Together with the three false results below,
     * command feedback sent to it is silenced.
     */
    @Override
    public void sendSystemMessage(Component component) {
    }

    @Override
    public boolean acceptsSuccess() {
        return false;
    }

    @Override
    public boolean acceptsFailure() {
        return false;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    @Override
    public Component getName() {
        // The name is fixed and does not depend on the message text.
        return DochiGameEditorText.literal("Remnant Message");
    }

    public RemnantMsgDefinition definition() {
        // If the stored file cannot be loaded (an empty Optional), the embedded fields are used,
        // just as when no file name is set.
        if (!getMessageFile().isBlank()) {
            return RemnantMsgStorage.loadMessage(getMessageFile()).orElseGet(() -> RemnantMsgDefinition.from(embeddedRoot()));
        }
        return RemnantMsgDefinition.from(embeddedRoot());
    }

    private JsonObject embeddedRoot() {
        // Starts from the defaults for the id "embedded_message", overwrites the text, styles and
        // alignment with this entity's values, and turns off the three condition and action flags.
        JsonObject root = RemnantMsgDefinition.defaults("embedded_message");
        root.addProperty("message", getMessage());
        root.add("messageStyles", getMessageStyles());
        // The alignment key comes from TextBoxAlignment.key("message") rather than a fixed string,
        // so it follows whatever naming that helper uses.
        root.addProperty(TextBoxAlignment.key("message"), getMessageAlignment().serializedName());
        root.addProperty("useConditionsEnabled", false);
        root.addProperty("messageConditionsEnabled", false);
        root.addProperty("messageActionsEnabled", false);
        return root;
    }

    public String getMessage() {
        return ((Entity)this).getEntityData().get(MESSAGE);
    }

    public void setMessage(String message) {
        ((Entity)this).getEntityData().set(MESSAGE, message == null ? "" : message);
        // Re-normalizes the stored styles against the new text length, so that the stored ranges
        // match the new text.
        setMessageStyles(getMessageStyles());
    }

    public JsonArray getMessageStyles() {
        try {
            // The slot holds JSON text. Input that is not an array becomes an empty array, and
            // malformed JSON throws a RuntimeException, which is caught below.
            JsonElement parsed = JsonParser.parseString(((Entity)this).getEntityData().get(MESSAGE_STYLES));
            return RichTextStyleSupport.normalize(parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray(), getMessage().length());
        } catch (RuntimeException ignored) {
            return new JsonArray();
        }
    }

    public void setMessageStyles(JsonArray styles) {
        ((Entity)this).getEntityData().set(MESSAGE_STYLES, RichTextStyleSupport.normalize(styles, getMessage().length()).toString());
    }

    public TextBoxAlignment getMessageAlignment() {
        return TextBoxAlignment.from(((Entity)this).getEntityData().get(MESSAGE_ALIGNMENT), TextBoxAlignment.LEFT);
    }

    public void setMessageAlignment(TextBoxAlignment alignment) {
        ((Entity)this).getEntityData().set(MESSAGE_ALIGNMENT, (alignment == null ? TextBoxAlignment.LEFT : alignment).serializedName());
    }

    private void setMessageStylesJson(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null || json.isBlank() ? "[]" : json);
            // A null or blank string is parsed as "[]". A non-array value or malformed JSON leaves
            // the styles empty.
            setMessageStyles(parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray());
        } catch (RuntimeException ignored) {
            setMessageStyles(new JsonArray());
        }
    }

    public String getMessageFile() {
        return ((Entity)this).getEntityData().get(MESSAGE_FILE);
    }

    public void setMessageFile(String fileName) {
        ((Entity)this).getEntityData().set(MESSAGE_FILE, fileName == null ? "" : fileName.trim());
    }

    public String getPolicyFile() {
        return ((Entity)this).getEntityData().get(POLICY_FILE);
    }

    public void setPolicyFile(String fileName) {
        ((Entity)this).getEntityData().set(POLICY_FILE, fileName == null || fileName.isBlank() ? "default_policy.json" : fileName.trim());
    }

    public String getOwnerName() {
        return ((Entity)this).getEntityData().get(OWNER);
    }

    public Direction getAttachFace() {
        return ((Entity)this).getEntityData().get(FACE);
    }

    public BlockPos getAnchorPos() {
        return ((Entity)this).getEntityData().get(ANCHOR);
    }

    private static Entity sourceEntity(DamageSource source) {
        // A null source gives a null entity, so the Player check in hurt fails and the hit is
        // ignored.
        return source == null ? null : source.getEntity();
    }

    /**
     * Matches the enum name in any case. Blank or unknown names give UP, so this never
     * returns null.
     */
    private static Direction directionByName(String value) {
        // Trimmed and lower-cased, so " North " becomes "north" and matches NORTH below.
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) {
            return Direction.UP;
        }
        for (Direction direction : Direction.values()) {
            if (directionName(direction).equals(clean) || direction.name().equalsIgnoreCase(clean)) {
                return direction;
            }
        }
        return Direction.UP;
    }

    private static String directionName(Direction direction) {
        // A null direction is written as "up", matching the UP fallback on read.
        return (direction == null ? Direction.UP : direction).name().toLowerCase(Locale.ROOT);
    }

}

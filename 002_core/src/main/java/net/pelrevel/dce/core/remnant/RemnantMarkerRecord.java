/*
 * Immutable description of a placed marker: its dimension and position, the block it hangs on and
 * which face, the owner, the message and policy files it points to, and how it is displayed. The
 * compact constructor normalizes the fields, so an instance built in code or read from NBT has a
 * non-null dimension, positions and face, and trimmed non-null strings; owner and visualEntityId
 * may remain null. save writes the fields to a CompoundTag and load reads the same keys back,
 * leaving the constructor to repair missing or malformed values. The scale, billboard and item
 * transform are passed through RemnantMarkerDisplaySettings.stored together with the normalized
 * appearance type.
 */
package net.pelrevel.dce.core.remnant;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;

public record RemnantMarkerRecord(UUID id,
                                  ResourceKey<Level> dimension,
                                  BlockPos markerPos,
                                  BlockPos anchorPos,
                                  Direction face,
                                  UUID owner,
                                  String ownerName,
                                  String messageFile,
                                  String policyFile,
                                  long createdGameTime,
                                  String appearanceType,
                                  String appearanceId,
                                  float appearanceScale,
                                  String appearanceBillboard,
                                  String appearanceItemTransform,
                                  UUID visualEntityId) {
    /**
     * These are the four accepted appearance types; normalizeAppearanceType turns any other value
     * into "default".
     */
    public static final String APPEARANCE_DEFAULT = "default";
    public static final String APPEARANCE_ITEM = "item";
    public static final String APPEARANCE_BLOCK = "block";
    public static final String APPEARANCE_HIDDEN = "hidden";

    /**
     * Every constructor, load and the withAppearance copies end up here, so the normalization
     * below applies to all instances. A null id becomes a fresh random UUID.
     */
    public RemnantMarkerRecord {
        id = id == null ? UUID.randomUUID() : id;
        dimension = dimension == null ? Level.OVERWORLD : dimension;
        markerPos = markerPos == null ? zeroBlock() : markerPos;
        anchorPos = anchorPos == null ? zeroBlock() : anchorPos;
        face = face == null ? Direction.UP : face;
        ownerName = ownerName == null ? "" : ownerName.trim();
        messageFile = messageFile == null ? "" : messageFile.trim();
        // A null or blank value becomes "default_policy.json"; otherwise the value is trimmed, so
        // " a.json " is stored as "a.json".
        policyFile = policyFile == null || policyFile.isBlank() ? "default_policy.json" : policyFile.trim();
        // A negative game time is clamped to 0.
        createdGameTime = Math.max(0L, createdGameTime);
        appearanceType = normalizeAppearanceType(appearanceType);
        // appearanceType has already been normalized at this point, so " ITEM " arrives as "item".
        // For default and hidden the id is cleared; otherwise it is trimmed and lower-cased, so "
        // Minecraft:Stone " becomes "minecraft:stone".
        appearanceId = APPEARANCE_DEFAULT.equals(appearanceType) || APPEARANCE_HIDDEN.equals(appearanceType)
                ? "" : appearanceId == null ? "" : appearanceId.trim().toLowerCase(Locale.ROOT);
        // The three display values are routed through stored() with the normalized type, and the
        // record keeps whatever stored() returns in place of the raw arguments.
        RemnantMarkerDisplaySettings normalizedDisplay = RemnantMarkerDisplaySettings.stored(
                appearanceType, appearanceScale, appearanceBillboard, appearanceItemTransform);
        appearanceScale = normalizedDisplay.scale();
        appearanceBillboard = normalizedDisplay.billboard();
        appearanceItemTransform = normalizedDisplay.itemTransform();
    }

    /**
     * This overload takes no display values and uses RemnantMarkerDisplaySettings.defaults
     * instead. defaults receives appearanceType exactly as passed, before normalizeAppearanceType
     * runs.
     */
    public RemnantMarkerRecord(UUID id, ResourceKey<Level> dimension, BlockPos markerPos,
                               BlockPos anchorPos, Direction face, UUID owner, String ownerName,
                               String messageFile, String policyFile, long createdGameTime,
                               String appearanceType, String appearanceId, UUID visualEntityId) {
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile,
                createdGameTime, appearanceType, appearanceId, RemnantMarkerDisplaySettings.defaults(appearanceType),
                visualEntityId);
    }

    /**
     * This bridge unpacks a settings object into the canonical constructor. displaySettings must
     * be non-null, because all three of its accessors are read.
     */
    private RemnantMarkerRecord(UUID id, ResourceKey<Level> dimension, BlockPos markerPos,
                                BlockPos anchorPos, Direction face, UUID owner, String ownerName,
                                String messageFile, String policyFile, long createdGameTime,
                                String appearanceType, String appearanceId,
                                RemnantMarkerDisplaySettings displaySettings, UUID visualEntityId) {
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile,
                createdGameTime, appearanceType, appearanceId, displaySettings.scale(),
                displaySettings.billboard(), displaySettings.itemTransform(), visualEntityId);
    }

    /**
     * This is the minimal form: default appearance, empty appearance id, default display settings
     * and no visual entity.
     */
    public RemnantMarkerRecord(UUID id, ResourceKey<Level> dimension, BlockPos markerPos,
                               BlockPos anchorPos, Direction face, UUID owner, String ownerName,
                               String messageFile, String policyFile, long createdGameTime) {
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile,
                createdGameTime, APPEARANCE_DEFAULT, "", null);
    }

    /**
     * Positions are stored as packed longs and the face as its lower-case name. Owner and
     * VisualEntity are written only when non-null, and load turns their absence back into null
     * through hasUUID.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", this.id);
        tag.putString("Dimension", this.dimension.location().toString());
        tag.putLong("MarkerPos", blockPosAsLong(this.markerPos));
        tag.putLong("AnchorPos", blockPosAsLong(this.anchorPos));
        tag.putString("Face", directionName(this.face));
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }
        tag.putString("OwnerName", this.ownerName);
        tag.putString("MessageFile", this.messageFile);
        tag.putString("PolicyFile", this.policyFile);
        tag.putLong("CreatedGameTime", this.createdGameTime);
        tag.putString("AppearanceType", this.appearanceType);
        tag.putString("AppearanceId", this.appearanceId);
        tag.putFloat("AppearanceScale", this.appearanceScale);
        tag.putString("AppearanceBillboard", this.appearanceBillboard);
        tag.putString("AppearanceItemTransform", this.appearanceItemTransform);
        if (this.visualEntityId != null) {
            tag.putUUID("VisualEntity", this.visualEntityId);
        }
        return tag;
    }

    /**
     * A null tag yields empty(). Absent string keys read as "" and absent longs read as 0, which
     * the constructor then maps to its defaults; for example, a missing PolicyFile becomes
     * "default_policy.json".
     */
    public static RemnantMarkerRecord load(CompoundTag tag) {
        if (tag == null) {
            return empty();
        }
        // A tag without an Id gets a new random UUID, so the same tag loaded twice produces two
        // different ids.
        UUID id = tag.hasUUID("Id") ? tag.getUUID("Id") : UUID.randomUUID();
        UUID owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ResourceKey<Level> dimension = dimension(tag.getString("Dimension"));
        return new RemnantMarkerRecord(
                id,
                dimension,
                blockPosFromLong(tag.getLong("MarkerPos")),
                blockPosFromLong(tag.getLong("AnchorPos")),
                face(tag.getString("Face")),
                owner,
                tag.getString("OwnerName"),
                tag.getString("MessageFile"),
                tag.getString("PolicyFile"),
                tag.getLong("CreatedGameTime"),
                tag.getString("AppearanceType"),
                tag.getString("AppearanceId"),
                // 99 matches any numeric tag type
                tag.contains("AppearanceScale", 99) ? tag.getFloat("AppearanceScale") : Float.NaN,
                tag.getString("AppearanceBillboard"),
                tag.getString("AppearanceItemTransform"),
                tag.hasUUID("VisualEntity") ? tag.getUUID("VisualEntity") : null);
    }

    /**
     * This fallback record sits at 0,0,0 in the overworld, faces UP, has no owner and uses the
     * default appearance.
     */
    public static RemnantMarkerRecord empty() {
        return new RemnantMarkerRecord(UUID.randomUUID(), Level.OVERWORLD, zeroBlock(), zeroBlock(),
                Direction.UP, null, "", "", "default_policy.json", 0L,
                APPEARANCE_DEFAULT, "", null);
    }

    /**
     * The identity, location, owner, file and time fields are kept and only the appearance
     * changes. Display settings come from defaults for the new type, not from this record.
     */
    public RemnantMarkerRecord withAppearance(String type, String id, UUID visualEntityId) {
        return new RemnantMarkerRecord(this.id, this.dimension, this.markerPos, this.anchorPos, this.face,
                this.owner, this.ownerName, this.messageFile, this.policyFile, this.createdGameTime,
                type, id, visualEntityId);
    }

    public RemnantMarkerRecord withAppearance(String type, String id,
                                              RemnantMarkerDisplaySettings displaySettings,
                                              UUID visualEntityId) {
        // A null settings object falls back to the defaults for the requested type.
        RemnantMarkerDisplaySettings display = displaySettings == null
                ? RemnantMarkerDisplaySettings.defaults(type) : displaySettings;
        return new RemnantMarkerRecord(this.id, this.dimension, this.markerPos, this.anchorPos,
                this.face, this.owner, this.ownerName, this.messageFile, this.policyFile,
                this.createdGameTime, type, id, display, visualEntityId);
    }

    /**
     * The settings object is rebuilt from the four stored appearance fields each time this is
     * called.
     */
    public RemnantMarkerDisplaySettings displaySettings() {
        return RemnantMarkerDisplaySettings.stored(
                this.appearanceType, this.appearanceScale, this.appearanceBillboard,
                this.appearanceItemTransform);
    }

    /**
     * The value is trimmed and lower-cased before matching, so " Block " gives "block", while
     * null, "" or any unknown word gives "default".
     */
    public static String normalizeAppearanceType(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (APPEARANCE_ITEM.equals(clean) || APPEARANCE_BLOCK.equals(clean) || APPEARANCE_HIDDEN.equals(clean)) {
            return clean;
        }
        return APPEARANCE_DEFAULT;
    }

    public static ResourceKey<Level> dimension(String raw) {
        // A blank value means "minecraft:overworld". Input is lower-cased before parsing. When
        // tryParse returns null, the dimension falls back to Level.OVERWORLD.
        String clean = raw == null || raw.isBlank() ? "minecraft:overworld" : raw.trim().toLowerCase(Locale.ROOT);
        ResourceLocation rl = ResourceLocation.tryParse(clean);
        if (rl == null) {
            return Level.OVERWORLD;
        }
        return ResourceKey.create(Registries.DIMENSION, rl);
    }

    /**
     * A null value becomes "", which matches no direction and so resolves to UP. The
     * equalsIgnoreCase check also accepts upper-case names such as "NORTH".
     */
    private static Direction face(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (Direction direction : Direction.values()) {
            // Accepts the lower-case name that save writes. Anything unmatched falls back to
            // UP, the same value the constructor uses for a null face.
            if (directionName(direction).equals(clean) || direction.name().equalsIgnoreCase(clean)) {
                return direction;
            }
        }
        return Direction.UP;
    }

    /**
     * A null direction is written as "up", which matches the constructor's default face.
     */
    private static String directionName(Direction direction) {
        return (direction == null ? Direction.UP : direction).name().toLowerCase(Locale.ROOT);
    }

    private static BlockPos zeroBlock() {
        return new BlockPos(0, 0, 0);
    }

    /**
     * This is the inverse of blockPosAsLong, used by load on the values save wrote.
     */
    private static BlockPos blockPosFromLong(long packed) {
        return BlockPos.of(packed);
    }

    /**
     * These coordinate readers return 0 for a null position instead of throwing.
     */
    public static int blockX(BlockPos pos) {
        return pos == null ? 0 : pos.getX();
    }

    public static int blockY(BlockPos pos) {
        return pos == null ? 0 : pos.getY();
    }

    public static int blockZ(BlockPos pos) {
        return pos == null ? 0 : pos.getZ();
    }

    /**
     * A null position is packed as 0,0,0.
     */
    private static long blockPosAsLong(BlockPos pos) {
        return (pos == null ? zeroBlock() : pos).asLong();
    }
}

package net.pelrevel.dce.core.remnant;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

/**
 * Every field except owner and visualEntityId is normalized in the canonical constructor. A record
 * built from partial or hand-edited tags is therefore always usable, and owner and visualEntityId
 * may stay null.
 */
public record RemnantMarkerRecord(UUID id,
                                  class_5321<class_1937> dimension,
                                  class_2338 markerPos,
                                  class_2338 anchorPos,
                                  class_2350 face,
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
    public static final String APPEARANCE_DEFAULT = "default";
    public static final String APPEARANCE_ITEM = "item";
    public static final String APPEARANCE_BLOCK = "block";
    public static final String APPEARANCE_HIDDEN = "hidden";

    public RemnantMarkerRecord {
        // A null id gets a fresh random UUID, so two records built with null ids never share a
        // key.
        id = id == null ? UUID.randomUUID() : id;
        dimension = dimension == null ? class_1937.field_25179 : dimension;
        markerPos = markerPos == null ? zeroBlock() : markerPos;
        anchorPos = anchorPos == null ? zeroBlock() : anchorPos;
        face = face == null ? class_2350.field_11036 : face;
        ownerName = ownerName == null ? "" : ownerName.trim();
        messageFile = messageFile == null ? "" : messageFile.trim();
        // A blank policy file falls back to "default_policy.json", but a blank messageFile stays
        // empty.
        policyFile = policyFile == null || policyFile.isBlank() ? "default_policy.json" : policyFile.trim();
        // Negative game times clamp to 0.
        createdGameTime = Math.max(0L, createdGameTime);
        // The type must be normalized before appearanceId, because the id depends on it. For
        // example, (" Hidden ", "Stone") becomes ("hidden", ""), while ("ITEM", " Stone ") keeps
        // the id as "stone".
        appearanceType = normalizeAppearanceType(appearanceType);
        appearanceId = APPEARANCE_DEFAULT.equals(appearanceType) || APPEARANCE_HIDDEN.equals(appearanceType)
                ? "" : appearanceId == null ? "" : appearanceId.trim().toLowerCase(Locale.ROOT);
        // The already normalized type is passed in. load supplies Float.NaN for a missing scale
        // and leaves the replacement to stored().
        RemnantMarkerDisplaySettings normalizedDisplay = RemnantMarkerDisplaySettings.stored(
                appearanceType, appearanceScale, appearanceBillboard, appearanceItemTransform);
        appearanceScale = normalizedDisplay.scale();
        appearanceBillboard = normalizedDisplay.billboard();
        appearanceItemTransform = normalizedDisplay.itemTransform();
    }

    /**
     * Display settings are taken from defaults() for the raw appearanceType, not the normalized
     * one.
     */
    public RemnantMarkerRecord(UUID id, class_5321<class_1937> dimension, class_2338 markerPos,
                               class_2338 anchorPos, class_2350 face, UUID owner, String ownerName,
                               String messageFile, String policyFile, long createdGameTime,
                               String appearanceType, String appearanceId, UUID visualEntityId) {
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile,
                createdGameTime, appearanceType, appearanceId, RemnantMarkerDisplaySettings.defaults(appearanceType),
                visualEntityId);
    }

    /**
     * Private bridge so a settings object can be unpacked inside a this(...) call.
     */
    private RemnantMarkerRecord(UUID id, class_5321<class_1937> dimension, class_2338 markerPos,
                                class_2338 anchorPos, class_2350 face, UUID owner, String ownerName,
                                String messageFile, String policyFile, long createdGameTime,
                                String appearanceType, String appearanceId,
                                RemnantMarkerDisplaySettings displaySettings, UUID visualEntityId) {
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile,
                createdGameTime, appearanceType, appearanceId, displaySettings.scale(),
                displaySettings.billboard(), displaySettings.itemTransform(), visualEntityId);
    }

    /**
     * Builds a default appearance with no visual entity.
     */
    public RemnantMarkerRecord(UUID id, class_5321<class_1937> dimension, class_2338 markerPos,
                               class_2338 anchorPos, class_2350 face, UUID owner, String ownerName,
                               String messageFile, String policyFile, long createdGameTime) {
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile,
                createdGameTime, APPEARANCE_DEFAULT, "", null);
    }

    /**
     * Positions are written as packed longs and the face as its lower-case name. Owner and
     * VisualEntity are omitted when null, so load reads them back as null.
     */
    public class_2487 save() {
        class_2487 tag = new class_2487();
        tag.method_25927("Id", this.id);
        tag.method_10582("Dimension", this.dimension.method_29177().toString());
        tag.method_10544("MarkerPos", blockPosAsLong(this.markerPos));
        tag.method_10544("AnchorPos", blockPosAsLong(this.anchorPos));
        tag.method_10582("Face", directionName(this.face));
        if (this.owner != null) {
            tag.method_25927("Owner", this.owner);
        }
        tag.method_10582("OwnerName", this.ownerName);
        tag.method_10582("MessageFile", this.messageFile);
        tag.method_10582("PolicyFile", this.policyFile);
        tag.method_10544("CreatedGameTime", this.createdGameTime);
        tag.method_10582("AppearanceType", this.appearanceType);
        tag.method_10582("AppearanceId", this.appearanceId);
        tag.method_10548("AppearanceScale", this.appearanceScale);
        tag.method_10582("AppearanceBillboard", this.appearanceBillboard);
        tag.method_10582("AppearanceItemTransform", this.appearanceItemTransform);
        if (this.visualEntityId != null) {
            tag.method_25927("VisualEntity", this.visualEntityId);
        }
        return tag;
    }

    /**
     * A null tag yields empty(). A tag without Id gets a new random id on every load, so such a
     * record cannot keep a stable identity.
     */
    public static RemnantMarkerRecord load(class_2487 tag) {
        if (tag == null) {
            return empty();
        }
        UUID id = tag.method_25928("Id") ? tag.method_25926("Id") : UUID.randomUUID();
        UUID owner = tag.method_25928("Owner") ? tag.method_25926("Owner") : null;
        class_5321<class_1937> dimension = dimension(tag.method_10558("Dimension"));
        return new RemnantMarkerRecord(
                id,
                dimension,
                blockPosFromLong(tag.method_10537("MarkerPos")),
                blockPosFromLong(tag.method_10537("AnchorPos")),
                face(tag.method_10558("Face")),
                owner,
                tag.method_10558("OwnerName"),
                tag.method_10558("MessageFile"),
                tag.method_10558("PolicyFile"),
                tag.method_10537("CreatedGameTime"),
                tag.method_10558("AppearanceType"),
                tag.method_10558("AppearanceId"),
                // 99 matches any numeric tag type
                tag.method_10573("AppearanceScale", 99) ? tag.method_10583("AppearanceScale") : Float.NaN,
                tag.method_10558("AppearanceBillboard"),
                tag.method_10558("AppearanceItemTransform"),
                tag.method_25928("VisualEntity") ? tag.method_25926("VisualEntity") : null);
    }

    /**
     * Uses the same fallbacks the canonical constructor applies to null arguments.
     */
    public static RemnantMarkerRecord empty() {
        return new RemnantMarkerRecord(UUID.randomUUID(), class_1937.field_25179, zeroBlock(), zeroBlock(),
                class_2350.field_11036, null, "", "", "default_policy.json", 0L,
                APPEARANCE_DEFAULT, "", null);
    }

    /**
     * Display settings are reset to the defaults for the new type, not carried over from this
     * record.
     */
    public RemnantMarkerRecord withAppearance(String type, String id, UUID visualEntityId) {
        return new RemnantMarkerRecord(this.id, this.dimension, this.markerPos, this.anchorPos, this.face,
                this.owner, this.ownerName, this.messageFile, this.policyFile, this.createdGameTime,
                type, id, visualEntityId);
    }

    /**
     * A null displaySettings also falls back to the defaults for the new type.
     */
    public RemnantMarkerRecord withAppearance(String type, String id,
                                              RemnantMarkerDisplaySettings displaySettings,
                                              UUID visualEntityId) {
        RemnantMarkerDisplaySettings display = displaySettings == null
                ? RemnantMarkerDisplaySettings.defaults(type) : displaySettings;
        return new RemnantMarkerRecord(this.id, this.dimension, this.markerPos, this.anchorPos,
                this.face, this.owner, this.ownerName, this.messageFile, this.policyFile,
                this.createdGameTime, type, id, display, visualEntityId);
    }

    /**
     * Recomputed on every call from the stored fields.
     */
    public RemnantMarkerDisplaySettings displaySettings() {
        return RemnantMarkerDisplaySettings.stored(
                this.appearanceType, this.appearanceScale, this.appearanceBillboard,
                this.appearanceItemTransform);
    }

    /**
     * Matching ignores case and surrounding whitespace. Blank or unknown types become "default".
     */
    public static String normalizeAppearanceType(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (APPEARANCE_ITEM.equals(clean) || APPEARANCE_BLOCK.equals(clean) || APPEARANCE_HIDDEN.equals(clean)) {
            return clean;
        }
        return APPEARANCE_DEFAULT;
    }

    public static class_5321<class_1937> dimension(String raw) {
        // A blank value means "minecraft:overworld". Input is lower-cased before parsing. When
        // method_12829 returns null, the dimension falls back to class_1937.field_25179.
        String clean = raw == null || raw.isBlank() ? "minecraft:overworld" : raw.trim().toLowerCase(Locale.ROOT);
        class_2960 rl = class_2960.method_12829(clean);
        if (rl == null) {
            return class_1937.field_25179;
        }
        return class_5321.method_29179(class_7924.field_41223, rl);
    }

    private static class_2350 face(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (class_2350 direction : class_2350.values()) {
            // Accepts the lower-case name that save writes. Anything unmatched falls back to
            // field_11036, the same value the constructor uses for a null face.
            if (directionName(direction).equals(clean) || direction.name().equalsIgnoreCase(clean)) {
                return direction;
            }
        }
        return class_2350.field_11036;
    }

    private static String directionName(class_2350 direction) {
        return (direction == null ? class_2350.field_11036 : direction).name().toLowerCase(Locale.ROOT);
    }

    private static class_2338 zeroBlock() {
        return new class_2338(0, 0, 0);
    }

    private static class_2338 blockPosFromLong(long packed) {
        return class_2338.method_10092(packed);
    }

    /**
     * A null position reads as 0 on each axis.
     */
    public static int blockX(class_2338 pos) {
        return pos == null ? 0 : pos.method_10263();
    }

    public static int blockY(class_2338 pos) {
        return pos == null ? 0 : pos.method_10264();
    }

    public static int blockZ(class_2338 pos) {
        return pos == null ? 0 : pos.method_10260();
    }

    /**
     * A null position is saved as the origin.
     */
    private static long blockPosAsLong(class_2338 pos) {
        return (pos == null ? zeroBlock() : pos).method_10063();
    }
}

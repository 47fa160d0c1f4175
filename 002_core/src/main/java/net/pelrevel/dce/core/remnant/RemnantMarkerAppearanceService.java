package net.pelrevel.dce.core.remnant;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.class_8113;

/**
 * Keeps three things in step for a marker: its record's appearance fields, a separate visual
 * entity, and the custom-model flag on the marker block.
 */
public final class RemnantMarkerAppearanceService {
    private static final String VISUAL_TAG = "dochi_rpg_maker_remnant_visual";
    private static final String MARKER_TAG_PREFIX = "dochi_rpg_maker_remnant_marker_";

    private RemnantMarkerAppearanceService() {
    }

    public static AppearanceRequest validate(String rawType, String rawRegistryId) {
        RemnantMarkerDisplaySettings defaults = RemnantMarkerDisplaySettings.defaults(rawType);
        return validate(rawType, rawRegistryId, defaults.scale(), defaults.billboard(), defaults.itemTransform());
    }

    /**
     * Returns null when the display settings or the registry id fail validation. Default and
     * hidden ignore rawRegistryId and store an empty id. Any other type is looked up as a block.
     */
    public static AppearanceRequest validate(String rawType, String rawRegistryId, float scale, String billboard, String itemTransform) {
        String type = RemnantMarkerRecord.normalizeAppearanceType(rawType);
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.validate(type, scale, billboard, itemTransform);
        if (display == null) {
            return null;
        }
        if ("default".equals(type) || "hidden".equals(type)) {
            return new AppearanceRequest(type, "", display);
        }
        class_2960 id = class_2960.method_12829(rawRegistryId == null ? "" : rawRegistryId.trim());
        if (id == null) {
            return null;
        }
        if ("item".equals(type)) {
            class_1792 item = class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id) : null;
            // The entry field_8162 is rejected, as is an id missing from the registry.
            if (item == null || item == class_1802.field_8162) {
                return null;
            }
            return new AppearanceRequest(type, id.toString(), display);
        }
        class_2248 block = class_7923.field_41175.method_10250(id) ? class_7923.field_41175.method_10223(id) : null;
        if (block == null || block == class_2246.field_10124) {
            return null;
        }
        return new AppearanceRequest(type, id.toString(), display);
    }

    /**
     * Removes the old visual before anything else, so a stale entity never survives a change of
     * appearance. Returns the record unchanged if any argument is null.
     */
    public static RemnantMarkerRecord apply(class_3218 level, RemnantMarkerRecord record, AppearanceRequest request) {
        if (level == null || record == null || request == null) {
            return record;
        }
        removeVisual(level, record);
        boolean custom = !"default".equals(request.type());
        setCustomModel(level, record, custom);
        if ("hidden".equals(request.type())) {
            return record.withAppearance(request.type(), "", request.displaySettings(), null);
        }
        if (!custom) {
            return record.withAppearance("default", "", request.displaySettings(), null);
        }
        class_1297 visual = createVisual(level, record, request);
        // The visual's UUID is stored only when method_8649 accepts the entity.
        if (visual != null && level.method_8649(visual)) {
            return record.withAppearance(request.type(), request.registryId(), request.displaySettings(), visual.method_5667());
        }
        // A visual that was not accepted is discarded, the block flag is reset, and the record
        // falls back to default while keeping the requested display settings.
        if (visual != null) {
            visual.method_31472();
        }
        setCustomModel(level, record, false);
        return record.withAppearance("default", "", request.displaySettings(), null);
    }

    /**
     * Reconciles a stored record with the world. A stored appearance that no longer validates is
     * reset to default.
     */
    public static RemnantMarkerRecord ensure(class_3218 level, RemnantMarkerRecord record) {
        if (level == null || record == null) {
            return record;
        }
        AppearanceRequest request = validate(record.appearanceType(), record.appearanceId(),
                record.appearanceScale(), record.appearanceBillboard(), record.appearanceItemTransform());
        if (request == null) {
            return apply(level, record, defaultRequest());
        }
        if ("default".equals(request.type()) || "hidden".equals(request.type())) {
            // The custom-model flag is true only for hidden, matching apply, where every type
            // except default sets it.
            setCustomModel(level, record, "hidden".equals(request.type()));
            // The same record instance is returned unless a leftover visual id has to be cleared.
            if (record.visualEntityId() != null) {
                removeVisual(level, record);
                return record.withAppearance(request.type(), request.registryId(), request.displaySettings(), null);
            }
            return record;
        }
        class_1297 existing = record.visualEntityId() == null ? null : level.method_14190(record.visualEntityId());
        // A tagged entity of the right kind is reused and restyled in place instead of respawned.
        // Its registry id is not compared.
        if (isMatchingVisual(existing, request)) {
            applyDisplaySettings(existing, request);
            setCustomModel(level, record, true);
            return record;
        }
        return apply(level, record, request);
    }

    /**
     * Discards only an entity carrying VISUAL_TAG, so a different entity under the same UUID is
     * left alone. The record's visualEntityId is not cleared here.
     */
    public static void removeVisual(class_3218 level, RemnantMarkerRecord record) {
        if (level == null || record == null || record.visualEntityId() == null) {
            return;
        }
        class_1297 entity = level.method_14190(record.visualEntityId());
        if (entity != null && entity.method_5752().contains(VISUAL_TAG)) {
            entity.method_31472();
        }
    }

    /**
     * Returns null for an unparsable id, an unregistered or rejected entry, or a type other than
     * item or block.
     */
    private static class_1297 createVisual(class_3218 level, RemnantMarkerRecord record, AppearanceRequest request) {
        class_2960 id = class_2960.method_12829(request.registryId());
        if (id == null) {
            return null;
        }
        class_8113.class_8122 itemDisplay = null;
        class_8113.class_8115 blockDisplay = null;
        if ("item".equals(request.type())) {
            class_1792 item = class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_10223(id) : null;
            itemDisplay = item == null ? null : class_1299.field_42456.method_5883(level);
            if (itemDisplay == null || item == class_1802.field_8162) {
                return null;
            }
            class_2487 displayTag = displayTag(request, true);
            itemDisplay.method_5651(displayTag);
            itemDisplay.method_32318(0).method_32332(new class_1799(item));
        } else if ("block".equals(request.type())) {
            class_2248 block = class_7923.field_41175.method_10250(id) ? class_7923.field_41175.method_10223(id) : null;
            blockDisplay = block == null ? null : class_1299.field_42460.method_5883(level);
            if (blockDisplay == null || block == class_2246.field_10124) {
                return null;
            }
            class_2487 displayTag = displayTag(request, false);
            // The block display shows the state returned by method_9564 for that block.
            displayTag.method_10566("block_state", class_2512.method_10686(block.method_9564()));
            blockDisplay.method_5651(displayTag);
        } else {
            return null;
        }
        class_1297 visual = itemDisplay == null ? blockDisplay : itemDisplay;
        double x = record.markerPos().method_10263();
        double y = record.markerPos().method_10264();
        double z = record.markerPos().method_10260();
        // Item displays render around their origin, so center them in the marker block.
        if (visual instanceof class_8113.class_8122) {
            x += 0.5D;
            y += 0.5D;
            z += 0.5D;
        }
        visual.method_5814(x, y, z);
        visual.method_5875(true);
        // VISUAL_TAG lets matching and removal recognise this service's entities. The second tag
        // ties the entity to one marker id.
        visual.method_5780(VISUAL_TAG);
        visual.method_5780(MARKER_TAG_PREFIX + record.id());
        return visual;
    }

    private static AppearanceRequest defaultRequest() {
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.defaults("default");
        return new AppearanceRequest("default", "", display);
    }

    private static boolean isMatchingVisual(class_1297 entity, AppearanceRequest request) {
        if (entity == null || !entity.method_5752().contains(VISUAL_TAG)) {
            return false;
        }
        return "item".equals(request.type())
                ? entity instanceof class_8113.class_8122
                : entity instanceof class_8113.class_8115;
    }

    /**
     * Round-trips the entity's full tag, so only the transformation, billboard, size and
     * item_display keys change.
     */
    private static void applyDisplaySettings(class_1297 entity, AppearanceRequest request) {
        boolean item = entity instanceof class_8113.class_8122;
        class_2487 tag = entity.method_5647(new class_2487());
        applyDisplayTag(tag, request, item);
        entity.method_5651(tag);
    }

    private static class_2487 displayTag(AppearanceRequest request, boolean item) {
        class_2487 tag = new class_2487();
        applyDisplayTag(tag, request, item);
        return tag;
    }

    private static void applyDisplayTag(class_2487 tag, AppearanceRequest request, boolean item) {
        RemnantMarkerDisplaySettings display = request.displaySettings();
        float scale = display.scale();
        class_2487 transformation = new class_2487();
        // Block displays grow from their corner; shift them so the scaled block stays centered.
        float translation = item ? 0.0f : (1.0f - scale) * 0.5f;
        float[] offset = RemnantMarkerOffsets.read(display.itemTransform());
        // Offsets add to the centering shift. With zero offset, scale 0.5 gives 0.25 per axis and
        // scale 2 gives -0.5.
        transformation.method_10566("translation", floatList(
                translation + offset[0], translation + offset[1], translation + offset[2]));
        transformation.method_10566("scale", floatList(scale, scale, scale));
        // (0, 0, 0, 1) is the identity quaternion, so no rotation is applied.
        transformation.method_10566("left_rotation", floatList(0.0f, 0.0f, 0.0f, 1.0f));
        transformation.method_10566("right_rotation", floatList(0.0f, 0.0f, 0.0f, 1.0f));
        tag.method_10566("transformation", transformation);
        tag.method_10582("billboard", display.billboard());
        // Width and height never drop below 1: scale 0.5 gives 1, scale 3 gives 3.
        tag.method_10548("width", Math.max(1.0f, scale));
        tag.method_10548("height", Math.max(1.0f, scale));
        if (item) {
            tag.method_10582("item_display", RemnantMarkerOffsets.transform(display.itemTransform()));
        }
    }

    private static class_2499 floatList(float... values) {
        class_2499 list = new class_2499();
        for (float value : values) {
            list.add(class_2494.method_23244(value));
        }
        return list;
    }

    /**
     * Skips positions that no longer hold a marker block, and writes only when the state actually
     * changes.
     */
    private static void setCustomModel(class_3218 level, RemnantMarkerRecord record, boolean custom) {
        class_2680 state = level.method_8320(record.markerPos());
        if (!RemnantMsgMarkerBlock.isMarker(state)) {
            return;
        }
        class_2680 next = RemnantMsgMarkerBlock.withCustomModel(state, custom);
        if (next != state) {
            level.method_8652(record.markerPos(), next, 3);
        }
    }

    /**
     * registryId is empty for default and hidden.
     */
    public record AppearanceRequest(String type, String registryId, RemnantMarkerDisplaySettings displaySettings) {
    }
}

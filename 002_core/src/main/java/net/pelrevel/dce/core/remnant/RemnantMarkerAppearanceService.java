/*
 * Validates and applies how a remnant marker looks: its default block model, a hidden state, or a
 * separate item or block display entity placed at the marker. validate turns a raw type, registry
 * id and display settings into an AppearanceRequest, returning null when the settings or the id
 * cannot be used. apply removes any earlier visual, sets the marker block's custom-model state,
 * spawns the new display and returns an updated record. ensure checks a stored record again and
 * calls apply only when the existing visual no longer fits. A visual is tied to its marker through
 * the UUID kept on the record and a shared tag, which removeVisual checks before it discards
 * anything.
 */
package net.pelrevel.dce.core.remnant;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Display;

public final class RemnantMarkerAppearanceService {
    private static final String VISUAL_TAG = "dochi_rpg_maker_remnant_visual";
    private static final String MARKER_TAG_PREFIX = "dochi_rpg_maker_remnant_marker_";

    private RemnantMarkerAppearanceService() {
    }

    /**
     * Overload that takes scale, billboard and item transform from
     * RemnantMarkerDisplaySettings.defaults for the raw type, then runs the full validation.
     */
    public static AppearanceRequest validate(String rawType, String rawRegistryId) {
        RemnantMarkerDisplaySettings defaults = RemnantMarkerDisplaySettings.defaults(rawType);
        return validate(rawType, rawRegistryId, defaults.scale(), defaults.billboard(), defaults.itemTransform());
    }

    public static AppearanceRequest validate(String rawType, String rawRegistryId, float scale, String billboard, String itemTransform) {
        String type = RemnantMarkerRecord.normalizeAppearanceType(rawType);
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.validate(type, scale, billboard, itemTransform);
        if (display == null) {
            return null;
        }
        // Default and hidden need no registry entry, so id parsing is skipped and an empty id is
        // stored.
        if ("default".equals(type) || "hidden".equals(type)) {
            return new AppearanceRequest(type, "", display);
        }
        // A null id is treated as an empty string and surrounding whitespace is trimmed; tryParse
        // yields null instead of throwing for malformed ids, and validate then returns null.
        ResourceLocation id = ResourceLocation.tryParse(rawRegistryId == null ? "" : rawRegistryId.trim());
        if (id == null) {
            return null;
        }
        if ("item".equals(type)) {
            Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
            // The entry AIR is rejected, as is an id missing from the registry.
            if (item == null || item == Items.AIR) {
                return null;
            }
            // The normalized form is stored, so an unqualified id such as "stone" becomes
            // "minecraft:stone".
            return new AppearanceRequest(type, id.toString(), display);
        }
        // Every type other than default, hidden and item reaches this point, so the id must name a
        // non-air block.
        Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
        if (block == null || block == Blocks.AIR) {
            return null;
        }
        return new AppearanceRequest(type, id.toString(), display);
    }

    /**
     * Null arguments return the record unchanged, with no world changes.
     */
    public static RemnantMarkerRecord apply(ServerLevel level, RemnantMarkerRecord record, AppearanceRequest request) {
        if (level == null || record == null || request == null) {
            return record;
        }
        // The old visual is removed first so that a record is never left pointing at two display
        // entities.
        removeVisual(level, record);
        // Hidden also counts as custom, so the block switches to its custom-model state even
        // though no display is spawned.
        boolean custom = !"default".equals(request.type());
        setCustomModel(level, record, custom);
        if ("hidden".equals(request.type())) {
            return record.withAppearance(request.type(), "", request.displaySettings(), null);
        }
        if (!custom) {
            return record.withAppearance("default", "", request.displaySettings(), null);
        }
        Entity visual = createVisual(level, record, request);
        // The visual's UUID is stored only when addFreshEntity accepts the entity.
        if (visual != null && level.addFreshEntity(visual)) {
            return record.withAppearance(request.type(), request.registryId(), request.displaySettings(), visual.getUUID());
        }
        // On a failed spawn the unused entity is discarded, the block goes back to its normal
        // model, and the record falls back to default while keeping the requested display
        // settings.
        if (visual != null) {
            visual.discard();
        }
        setCustomModel(level, record, false);
        return record.withAppearance("default", "", request.displaySettings(), null);
    }

    /**
     * An invalid stored appearance is reset through apply with the default request.
     */
    public static RemnantMarkerRecord ensure(ServerLevel level, RemnantMarkerRecord record) {
        if (level == null || record == null) {
            return record;
        }
        AppearanceRequest request = validate(record.appearanceType(), record.appearanceId(),
                record.appearanceScale(), record.appearanceBillboard(), record.appearanceItemTransform());
        if (request == null) {
            return apply(level, record, defaultRequest());
        }
        if ("default".equals(request.type()) || "hidden".equals(request.type())) {
            // The block's model flag follows the type: hidden sets it, default clears it.
            setCustomModel(level, record, "hidden".equals(request.type()));
            // A leftover visual UUID on a default or hidden record has its entity removed and the
            // UUID cleared.
            if (record.visualEntityId() != null) {
                removeVisual(level, record);
                return record.withAppearance(request.type(), request.registryId(), request.displaySettings(), null);
            }
            return record;
        }
        Entity existing = record.visualEntityId() == null ? null : level.getEntity(record.visualEntityId());
        // Matching checks only the tag and the display kind; a match keeps the entity and rewrites
        // its transformation, billboard and size, otherwise apply rebuilds the visual.
        if (isMatchingVisual(existing, request)) {
            applyDisplaySettings(existing, request);
            setCustomModel(level, record, true);
            return record;
        }
        return apply(level, record, request);
    }

    /**
     * Only an entity that is currently loaded and carries VISUAL_TAG is discarded; the record is
     * not changed, so callers must clear its visualEntityId themselves.
     */
    public static void removeVisual(ServerLevel level, RemnantMarkerRecord record) {
        if (level == null || record == null || record.visualEntityId() == null) {
            return;
        }
        Entity entity = level.getEntity(record.visualEntityId());
        if (entity != null && entity.getTags().contains(VISUAL_TAG)) {
            entity.discard();
        }
    }

    /**
     * Builds the display entity without spawning it; returns null when the id does not parse, is
     * not registered, names air, or the type is neither item nor block.
     */
    private static Entity createVisual(ServerLevel level, RemnantMarkerRecord record, AppearanceRequest request) {
        ResourceLocation id = ResourceLocation.tryParse(request.registryId());
        if (id == null) {
            return null;
        }
        Display.ItemDisplay itemDisplay = null;
        Display.BlockDisplay blockDisplay = null;
        if ("item".equals(request.type())) {
            Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
            itemDisplay = item == null ? null : EntityType.ITEM_DISPLAY.create(level);
            if (itemDisplay == null || item == Items.AIR) {
                return null;
            }
            CompoundTag displayTag = displayTag(request, true);
            // The transformation and item_display keys are loaded first, and then the stack is
            // placed in slot 0.
            itemDisplay.load(displayTag);
            itemDisplay.getSlot(0).set(new ItemStack(item));
        } else if ("block".equals(request.type())) {
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id) : null;
            blockDisplay = block == null ? null : EntityType.BLOCK_DISPLAY.create(level);
            if (blockDisplay == null || block == Blocks.AIR) {
                return null;
            }
            CompoundTag displayTag = displayTag(request, false);
            // The block display shows the state returned by defaultBlockState for that block.
            displayTag.put("block_state", NbtUtils.writeBlockState(block.defaultBlockState()));
            blockDisplay.load(displayTag);
        } else {
            return null;
        }
        Entity visual = itemDisplay == null ? blockDisplay : itemDisplay;
        double x = record.markerPos().getX();
        double y = record.markerPos().getY();
        double z = record.markerPos().getZ();
        // Item displays render around their origin, so center them in the marker block.
        if (visual instanceof Display.ItemDisplay) {
            x += 0.5D;
            y += 0.5D;
            z += 0.5D;
        }
        visual.setPos(x, y, z);
        visual.setNoGravity(true);
        // VISUAL_TAG is what removeVisual and isMatchingVisual look for; the second tag adds the
        // owning record's id.
        visual.addTag(VISUAL_TAG);
        visual.addTag(MARKER_TAG_PREFIX + record.id());
        return visual;
    }

    private static AppearanceRequest defaultRequest() {
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.defaults("default");
        return new AppearanceRequest("default", "", display);
    }

    /**
     * Any type other than item expects a block display.
     */
    private static boolean isMatchingVisual(Entity entity, AppearanceRequest request) {
        if (entity == null || !entity.getTags().contains(VISUAL_TAG)) {
            return false;
        }
        return "item".equals(request.type())
                ? entity instanceof Display.ItemDisplay
                : entity instanceof Display.BlockDisplay;
    }

    private static void applyDisplaySettings(Entity entity, AppearanceRequest request) {
        boolean item = entity instanceof Display.ItemDisplay;
        // The entity's full saved data is round-tripped, so only the display keys written by
        // applyDisplayTag change, while position, tags and the shown item or block stay.
        CompoundTag tag = entity.saveWithoutId(new CompoundTag());
        applyDisplayTag(tag, request, item);
        entity.load(tag);
    }

    private static CompoundTag displayTag(AppearanceRequest request, boolean item) {
        CompoundTag tag = new CompoundTag();
        applyDisplayTag(tag, request, item);
        return tag;
    }

    private static void applyDisplayTag(CompoundTag tag, AppearanceRequest request, boolean item) {
        RemnantMarkerDisplaySettings display = request.displaySettings();
        float scale = display.scale();
        CompoundTag transformation = new CompoundTag();
        // Block displays grow from their corner; shift them so the scaled block stays centered.
        float translation = item ? 0.0f : (1.0f - scale) * 0.5f;
        // The offsets are read by index 0 to 2 and added to x, y and z.
        float[] offset = RemnantMarkerOffsets.read(display.itemTransform());
        transformation.put("translation", floatList(
                translation + offset[0], translation + offset[1], translation + offset[2]));
        transformation.put("scale", floatList(scale, scale, scale));
        // Both rotations are identity quaternions (x, y, z, w = 0, 0, 0, 1), so the display is
        // never rotated.
        transformation.put("left_rotation", floatList(0.0f, 0.0f, 0.0f, 1.0f));
        transformation.put("right_rotation", floatList(0.0f, 0.0f, 0.0f, 1.0f));
        tag.put("transformation", transformation);
        tag.putString("billboard", display.billboard());
        // Width and height never go below 1: scale 0.5 gives 1, scale 2 gives 2.
        tag.putFloat("width", Math.max(1.0f, scale));
        tag.putFloat("height", Math.max(1.0f, scale));
        if (item) {
            // Only item displays take the item_display mode derived from the transform setting.
            tag.putString("item_display", RemnantMarkerOffsets.transform(display.itemTransform()));
        }
    }

    /**
     * Wraps each value in a FloatTag, keeping the order given.
     */
    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    private static void setCustomModel(ServerLevel level, RemnantMarkerRecord record, boolean custom) {
        BlockState state = level.getBlockState(record.markerPos());
        // Positions that no longer hold a marker block are left alone.
        if (!RemnantMsgMarkerBlock.isMarker(state)) {
            return;
        }
        BlockState next = RemnantMsgMarkerBlock.withCustomModel(state, custom);
        // Flag 3 updates neighbours and sends the change to clients; writing only on a real change
        // avoids needless block updates.
        if (next != state) {
            level.setBlock(record.markerPos(), next, 3);
        }
    }

    /**
     * registryId is empty for default and hidden, and is a normalized registry id for item and
     * block.
     */
    public record AppearanceRequest(String type, String registryId, RemnantMarkerDisplaySettings displaySettings) {
    }
}

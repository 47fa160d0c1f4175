package net.pelrevel.dce.core.spawner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * What a spawner does besides spawning NPCs from its roster: spawn Pokemon from a weighted species
 * table, or run a grass encounter or hidden trainer for players who walk through an area around
 * the block.
 *
 * <p>The area is kept as two corners relative to the spawner, so moving the block's data with a
 * structure keeps the area in place. Every construction path, NBT and the editor included, goes
 * through the compact constructor, which throws IllegalArgumentException with a translation key
 * as its message; the editor shows that key and the block entity falls back to DEFAULT.
 */
public record NpcSpawnerEncounter(
        Mode mode,
        BlockPos first,
        BlockPos second,
        int chance,
        boolean autoBattle,
        List<WildEntry> wild,
        String scheduler,
        Prelude prelude
) {
    /** Corner offsets on each axis may reach this far from the spawner, matching its spawn offset. */
    public static final int MAX_OFFSET = NpcSpawnerSettings.MAX_OFFSET;
    public static final int MIN_CHANCE = 1;
    /** Chance is a percentage rolled each time a player steps onto a new block in the area. */
    public static final int MAX_CHANCE = 100;
    public static final int DEFAULT_CHANCE = 10;
    public static final String INHERIT = "@inherit";

    public static final NpcSpawnerEncounter DEFAULT = new NpcSpawnerEncounter(
            Mode.NONE,
            new BlockPos(-2, 0, -2),
            new BlockPos(2, 1, 2),
            DEFAULT_CHANCE,
            true,
            List.of(),
            "",
            Prelude.INHERITED
    );

    public NpcSpawnerEncounter {
        mode = mode == null ? Mode.NONE : mode;
        first = first == null ? BlockPos.ZERO : first.immutable();
        second = second == null ? BlockPos.ZERO : second.immutable();
        if (!validOffset(first) || !validOffset(second)) {
            throw new IllegalArgumentException("dochi.npc_spawner.encounter.region_error");
        }
        if (chance < MIN_CHANCE || chance > MAX_CHANCE) {
            throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_settings");
        }
        wild = wild == null ? List.of() : List.copyOf(wild);
        scheduler = scheduler == null ? "" : scheduler.strip();
        prelude = prelude == null ? Prelude.INHERITED : prelude;
    }

    /** True when each axis of an offset from the spawner lies within MAX_OFFSET. */
    public static boolean validOffset(BlockPos offset) {
        return offset != null
                && Math.abs(offset.getX()) <= MAX_OFFSET
                && Math.abs(offset.getY()) <= MAX_OFFSET
                && Math.abs(offset.getZ()) <= MAX_OFFSET;
    }

    /**
     * The encounter area in world coordinates. Both corner blocks are inside it, whichever order
     * they were picked in.
     */
    public AABB area(BlockPos origin) {
        BlockPos a = origin.offset(first);
        BlockPos b = origin.offset(second);
        return new AABB(
                Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1,
                Math.max(a.getZ(), b.getZ()) + 1);
    }

    /** A weighted pick from the species table; null when the table is empty. */
    public WildEntry choose(RandomSource random) {
        int total = 0;
        for (WildEntry entry : wild) total += entry.weight();
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        for (WildEntry entry : wild) {
            roll -= entry.weight();
            if (roll < 0) return entry;
        }
        return wild.getLast();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Mode", mode.name());
        tag.putIntArray("First", new int[] {first.getX(), first.getY(), first.getZ()});
        tag.putIntArray("Second", new int[] {second.getX(), second.getY(), second.getZ()});
        tag.putInt("Chance", chance);
        tag.putBoolean("AutoBattle", autoBattle);
        ListTag entries = new ListTag();
        for (WildEntry entry : wild) entries.add(entry.toTag());
        tag.put("Wild", entries);
        tag.putString("Scheduler", scheduler);
        tag.put("Prelude", prelude.toTag());
        return tag;
    }

    /**
     * An empty or missing tag reads as DEFAULT. Missing parts take DEFAULT's values; values that
     * are present but invalid throw, as the constructor does.
     */
    public static NpcSpawnerEncounter fromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return DEFAULT;
        List<WildEntry> wild = new ArrayList<>();
        ListTag entries = tag.getList("Wild", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            wild.add(WildEntry.fromTag(entries.getCompound(index)));
        }
        return new NpcSpawnerEncounter(
                tag.contains("Mode") ? Mode.parse(tag.getString("Mode")) : DEFAULT.mode,
                tag.contains("First") ? position(tag.getIntArray("First")) : DEFAULT.first,
                tag.contains("Second") ? position(tag.getIntArray("Second")) : DEFAULT.second,
                tag.contains("Chance") ? tag.getInt("Chance") : DEFAULT.chance,
                !tag.contains("AutoBattle") || tag.getBoolean("AutoBattle"),
                wild,
                tag.getString("Scheduler"),
                tag.contains("Prelude", Tag.TAG_COMPOUND)
                        ? Prelude.fromTag(tag.getCompound("Prelude")) : DEFAULT.prelude);
    }

    static BlockPos position(int[] values) {
        if (values == null || values.length != 3) {
            throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_coordinates");
        }
        return new BlockPos(values[0], values[1], values[2]);
    }

    /**
     * NONE spawns the roster's NPCs and POKEMON spawns from the species table; both use the
     * spawner's regular timing. WILD and HIDDEN_TRAINER are encounters: the encounter runtime
     * takes over the whole tick and starts them for players inside the area.
     */
    public enum Mode {
        NONE,
        POKEMON,
        WILD,
        HIDDEN_TRAINER;

        public boolean isEncounter() {
            return this == WILD || this == HIDDEN_TRAINER;
        }

        public boolean usesPokemonSpecies() {
            return this == POKEMON || this == WILD;
        }

        /** Case is ignored; an unknown name throws, so a damaged tag never becomes another mode. */
        public static Mode parse(String value) {
            try {
                return valueOf(value == null ? "" : value.strip().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_settings", unknown);
            }
        }
    }

    /**
     * One row of the species table. The level is drawn from minLevel to maxLevel inclusive, and
     * weight is the row's share of the total.
     */
    public record WildEntry(ResourceLocation species, int minLevel, int maxLevel, int weight) {
        public WildEntry {
            if (species == null || minLevel < 1 || maxLevel < minLevel || weight < 1) {
                throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_wild");
            }
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Species", species.toString());
            tag.putInt("MinLevel", minLevel);
            tag.putInt("MaxLevel", maxLevel);
            tag.putInt("Weight", weight);
            return tag;
        }

        static WildEntry fromTag(CompoundTag tag) {
            return new WildEntry(ResourceLocation.tryParse(tag.getString("Species")),
                    tag.getInt("MinLevel"), tag.getInt("MaxLevel"), tag.getInt("Weight"));
        }
    }

    /**
     * What plays before the battle: a battle presentation path and an intro scene path. Empty
     * means none; "@inherit" keeps what the hidden trainer's scheduler file sets, or the default
     * presentation for wild encounters.
     */
    public record Prelude(String presentation, String introScene) {
        public static final Prelude INHERITED = new Prelude(INHERIT, INHERIT);

        public Prelude {
            presentation = presentation == null ? "" : presentation.strip();
            introScene = introScene == null ? "" : introScene.strip();
        }

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Presentation", presentation);
            tag.putString("IntroScene", introScene);
            return tag;
        }

        static Prelude fromTag(CompoundTag tag) {
            return new Prelude(tag.getString("Presentation"), tag.getString("IntroScene"));
        }
    }
}

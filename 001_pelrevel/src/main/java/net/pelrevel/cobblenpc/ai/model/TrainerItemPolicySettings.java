/*
 * Holds a trainer's item-use tuning as an immutable record whose constructor clamps the three
 * numeric settings into range, so instances built directly, by the with-methods or by fromNbt all
 * stay bounded. Presets give starting values, the with-methods change one field at a time, and
 * toNbt and fromNbt round-trip the six values under fixed keys, falling back key by key to a named
 * preset.
 */
package net.pelrevel.cobblenpc.ai.model;

import net.minecraft.nbt.CompoundTag;

public record TrainerItemPolicySettings(
		int priority,
		int healingThresholdPercent,
		int boostTurnLimit,
		boolean allowRevive,
		boolean allowStatusCure,
		boolean allowPpRestore) {
	public static final int MIN_PRIORITY = 0;
	public static final int MAX_PRIORITY = 100;
	public static final int MIN_HEALING_THRESHOLD = 0;
	public static final int MAX_HEALING_THRESHOLD = 100;
	public static final int MIN_BOOST_TURN = 0;
	public static final int MAX_BOOST_TURN = 10;

	/**
	 * Out-of-range values are clamped, not rejected: priority 150 becomes 100 and a boost turn
	 * limit of -2 becomes 0.
	 */
	public TrainerItemPolicySettings {
		priority = clamp(priority, MIN_PRIORITY, MAX_PRIORITY);
		healingThresholdPercent = clamp(healingThresholdPercent, MIN_HEALING_THRESHOLD, MAX_HEALING_THRESHOLD);
		boostTurnLimit = clamp(boostTurnLimit, MIN_BOOST_TURN, MAX_BOOST_TURN);
	}

	/**
	 * A null policy counts as empty text, and any name other than exactly conservative or smart
	 * gives the all-off settings. The two presets differ only in healing threshold and boost turn
	 * limit.
	 */
	public static TrainerItemPolicySettings preset(String policy) {
		return switch (policy == null ? "" : policy) {
			case "conservative" -> new TrainerItemPolicySettings(50, 34, 1, true, true, true);
			case "smart" -> new TrainerItemPolicySettings(50, 62, 3, true, true, true);
			default -> disabled();
		};
	}

	public static TrainerItemPolicySettings disabled() {
		return new TrainerItemPolicySettings(0, 0, 0, false, false, false);
	}

	/**
	 * Needs a positive priority plus at least one active option, so priority 0 switches item use
	 * off even with every flag set.
	 */
	public boolean enabled() {
		return this.priority > 0 && (this.healingThresholdPercent > 0 || this.boostTurnLimit > 0
				|| this.allowRevive || this.allowStatusCure || this.allowPpRestore);
	}

	/**
	 * For example, 62 gives 0.62.
	 */
	public double healingThresholdRatio() {
		return this.healingThresholdPercent / 100.0D;
	}

	/**
	 * Centered on priority 50, which gives 0.0; priority 0 gives -30.0 and priority 100 gives
	 * 30.0.
	 */
	public double utilityAdjustment() {
		return (this.priority - 50) * 0.6D;
	}

	/**
	 * Each with-method goes through the canonical constructor, so the new value is clamped in the
	 * same way.
	 */
	public TrainerItemPolicySettings withPriority(int value) {
		return new TrainerItemPolicySettings(value, this.healingThresholdPercent, this.boostTurnLimit,
				this.allowRevive, this.allowStatusCure, this.allowPpRestore);
	}

	public TrainerItemPolicySettings withHealingThresholdPercent(int value) {
		return new TrainerItemPolicySettings(this.priority, value, this.boostTurnLimit,
				this.allowRevive, this.allowStatusCure, this.allowPpRestore);
	}

	public TrainerItemPolicySettings withBoostTurnLimit(int value) {
		return new TrainerItemPolicySettings(this.priority, this.healingThresholdPercent, value,
				this.allowRevive, this.allowStatusCure, this.allowPpRestore);
	}

	public TrainerItemPolicySettings withAllowRevive(boolean value) {
		return new TrainerItemPolicySettings(this.priority, this.healingThresholdPercent,
				this.boostTurnLimit, value, this.allowStatusCure, this.allowPpRestore);
	}

	public TrainerItemPolicySettings withAllowStatusCure(boolean value) {
		return new TrainerItemPolicySettings(this.priority, this.healingThresholdPercent,
				this.boostTurnLimit, this.allowRevive, value, this.allowPpRestore);
	}

	public TrainerItemPolicySettings withAllowPpRestore(boolean value) {
		return new TrainerItemPolicySettings(this.priority, this.healingThresholdPercent,
				this.boostTurnLimit, this.allowRevive, this.allowStatusCure, value);
	}

	/**
	 * Joins the values in component order, so the smart preset gives 50,62,3,true,true,true.
	 */
	public String canonicalKey() {
		return this.priority + "," + this.healingThresholdPercent + "," + this.boostTurnLimit
				+ "," + this.allowRevive + "," + this.allowStatusCure + "," + this.allowPpRestore;
	}

	CompoundTag toNbt() {
		CompoundTag root = new CompoundTag();
		root.putInt("Priority", this.priority);
		root.putInt("HealingThresholdPercent", this.healingThresholdPercent);
		root.putInt("BoostTurnLimit", this.boostTurnLimit);
		root.putBoolean("AllowRevive", this.allowRevive);
		root.putBoolean("AllowStatusCure", this.allowStatusCure);
		root.putBoolean("AllowPpRestore", this.allowPpRestore);
		return root;
	}

	/**
	 * A null or empty tag returns the legacyPolicy preset unchanged; otherwise each key that is
	 * absent or of the wrong tag type takes that preset's value.
	 */
	static TrainerItemPolicySettings fromNbt(CompoundTag root, String legacyPolicy) {
		TrainerItemPolicySettings fallback = preset(legacyPolicy);
		if (root == null || root.isEmpty()) {
			return fallback;
		}
		return new TrainerItemPolicySettings(
				number(root, "Priority", fallback.priority),
				number(root, "HealingThresholdPercent", fallback.healingThresholdPercent),
				number(root, "BoostTurnLimit", fallback.boostTurnLimit),
				bool(root, "AllowRevive", fallback.allowRevive),
				bool(root, "AllowStatusCure", fallback.allowStatusCure),
				bool(root, "AllowPpRestore", fallback.allowPpRestore));
	}

	private static int number(CompoundTag root, String key, int fallback) {
		// NBT type 99 matches any numeric tag type.
		return root.contains(key, 99) ? root.getInt(key) : fallback;
	}

	private static boolean bool(CompoundTag root, String key, boolean fallback) {
		// Type 1 is the byte tag that putBoolean writes.
		return root.contains(key, 1) ? root.getBoolean(key) : fallback;
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}

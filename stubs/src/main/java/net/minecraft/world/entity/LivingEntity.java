// Stand-in for Minecraft's LivingEntity: health, equipment, attributes and head/body rotation.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health = 20.0F;
    private LivingEntity lastHurtByMob;
    private boolean sleeping;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public int swingTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public float xxa;
    public float zza;
    private float absorptionAmount;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        getAttributeOrCreate(Attributes.MAX_HEALTH);
        getAttributeOrCreate(Attributes.MOVEMENT_SPEED);
        getAttributeOrCreate(Attributes.SCALE);
    }

    // ---- attributes and health ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    protected AttributeInstance getAttributeOrCreate(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        // The game throws for an attribute its entity type lacks; here the attribute's default is
        // returned instead.
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float value) {
        this.health = Math.max(0.0F, Math.min(value, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying()) {
            return false;
        }
        // As NeoForge hooks it: listeners may cancel the damage or change its amount.
        var incoming = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount);
        if (level() != null && !level().isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(incoming).isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        // Damage is applied on the client side too and taken whole: no armor, absorption,
        // invulnerability ticks or death follow, all of which the game applies.
        setHealth(health - amount);
        hurtTime = hurtDuration = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
        }
        return true;
    }

    public void setLastHurtByMob(LivingEntity value) {
        this.lastHurtByMob = value;
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean hasLineOfSight(Entity other) {
        // Blocks are ignored; the game also casts a ray and fails when a block is hit.
        return other.level() == level() && distanceToSqr(other) < 128.0D * 128.0D;
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public boolean isHolding(java.util.function.Predicate<ItemStack> test) {
        return test.test(getMainHandItem()) || test.test(getOffhandItem());
    }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return isHolding(stack -> stack.is(item));
    }

    /** Living entities are right-handed unless they say otherwise. */
    public HumanoidArm getMainArm() {
        // Fixed here; in the game LivingEntity leaves this abstract.
        return HumanoidArm.RIGHT;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float value) {
        this.absorptionAmount = Math.max(0.0F, value);
    }

    /** The armor attribute plus the defense of the armor pieces worn. */
    public int getArmorValue() {
        // In the game worn armor raises this attribute through modifiers and nothing is added on
        // top; here defense is added after the 30 cap.
        double armor = getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
        for (ItemStack stack : getArmorSlots()) {
            if (stack.getItem() instanceof net.minecraft.world.item.ArmorItem piece) {
                armor += piece.getDefense();
            }
        }
        return (int) Math.floor(armor);
    }

    public Iterable<ItemStack> getArmorSlots() {
        return java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
        swingTime = 0;
    }

    // ---- rotation ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float value) {
        this.yHeadRot = value;
    }

    @Override
    public void setYBodyRot(float value) {
        this.yBodyRot = value;
    }

    @Override
    public void tick() {
        // No movement, swing progress or death counting runs here, unlike the game's living tick.
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
        super.tick();
    }

    public void travel(Vec3 input) {
        move(MoverType.SELF, input);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health", 99)) {
            // Read without the clamp; the game passes it through setHealth.
            health = tag.getFloat("Health");
        }
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
    }

    /** Limb swing state used by renderers. */
    public static class WalkAnimationState {
        private float speed;
        private float position;

        public float speed() {
            return speed;
        }

        /**
         * The partial tick is ignored; the game interpolates within the tick.
         */
        public float speed(float partialTick) {
            return speed;
        }

        public float position() {
            return position;
        }

        public float position(float partialTick) {
            return position;
        }

        public void setSpeed(float value) {
            this.speed = value;
        }

        public void update(float target, float factor) {
            speed += (target - speed) * factor;
            position += speed;
        }
    }
}

// Stand-in for Minecraft's EquipmentSlotGroup: a set of slots an attribute modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY;

    public boolean test(EquipmentSlot slot) {
        switch (this) {
            case ANY: return true;
            case HAND: return slot.getType() == EquipmentSlot.Type.HAND;
            case ARMOR: return slot.isArmor();
            default: return slot.name().equals(name());
        }
    }
}

/*
 * Keeps the server-wide phone appearance in overworld saved data named "cobble_npc_phone_ui",
 * stored as the NBT strings Mode and Profile. get loads or creates it. set swaps in a changed
 * appearance and marks the data dirty so it is written with the world. snapshot reports it as
 * JSON.
 */
package net.pelrevel.cobblenpc.phone;

import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PhoneUiPolicy extends SavedData {
    /**
     * New instances start with default appearance; saved ones are rebuilt by read. No data-fixer
     * type is given.
     */
    private static final SavedData.Factory<PhoneUiPolicy> TYPE = new SavedData.Factory<>(
        PhoneUiPolicy::new, (nbt, registries) -> read(nbt), null);

    private PhoneAppearance appearance = PhoneAppearance.defaults();

    public static PhoneUiPolicy get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE, "cobble_npc_phone_ui");
    }

    public JsonObject snapshot() {
        return appearance.json();
    }

    public void set(JsonObject input, boolean administrator) {
        PhoneAppearance next = PhoneAppearance.change(input, administrator);
        // Equal results leave the data clean, so unchanged settings cause no save.
        if (!next.equals(appearance)) {
            appearance = next;
            setDirty();
        }
    }

    /**
     * Missing tags read as empty strings, and PhoneAppearance.read decides what those mean.
     */
    private static PhoneUiPolicy read(CompoundTag nbt) {
        PhoneUiPolicy state = new PhoneUiPolicy();
        JsonObject data = new JsonObject();
        data.addProperty("mode", nbt.getString("Mode"));
        data.addProperty("customProfile", nbt.getString("Profile"));
        state.appearance = PhoneAppearance.read(data);
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        nbt.putString("Mode", appearance.mode());
        nbt.putString("Profile", appearance.customProfile());
        return nbt;
    }
}

/*
 * Registers the two UI sound events under the mod ID; the fields fill SOUND_EVENTS when the class
 * loads, and register(bus) hooks it to the mod bus.
 */
package net.pelrevel.dce.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DochiGameEditorSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, DochiGameEditorMod.MODID);

    /**
     * Must stay below SOUND_EVENTS: static fields initialize in order, so placing these earlier
     * would call register on a still-null register.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DRM_OPEN = register("ui.drm_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRM_BUTTON_CLICK = register("ui.drm_button_click");

    private DochiGameEditorSounds() {
    }

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(DochiGameEditorMod.MODID, name);
        // The name serves as both the registry path and the sound ID, so "ui.drm_open" becomes
        // cobble_npc_core:ui.drm_open in both places.
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }
}

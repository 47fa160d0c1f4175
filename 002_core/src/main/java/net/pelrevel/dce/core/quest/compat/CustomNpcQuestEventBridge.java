/*
 * Marks CustomNPCs quest dialogue support as enabled: when the customnpcs mod is loaded, the first
 * call to register logs this, and the atomic flag makes later calls do nothing.
 */
package net.pelrevel.dce.core.quest.compat;

import java.util.concurrent.atomic.AtomicBoolean;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiPlatform;

public final class CustomNpcQuestEventBridge {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private CustomNpcQuestEventBridge() {
    }

    public static void register() {
        if (!DochiPlatform.isModLoaded("customnpcs")
                || !REGISTERED.compareAndSet(false, true)) {
            return;
        }
        DochiGameEditorMod.log("CustomNPCs quest dialog mixin bridge enabled");
    }

}

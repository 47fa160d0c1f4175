package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class EditorGuiScaleGuard {
    private EditorGuiScaleGuard() {
    }

    static void openEditorScreen(class_437 target) {
        open(target);
    }

    static void openUnscaledScreen(class_437 target) {
        open(target);
    }

    /**
     * Does nothing when class_310.method_1551 yields null.
     */
    private static void open(class_437 target) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.method_1507(target);
    }
}

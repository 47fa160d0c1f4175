// Stand-in for Minecraft's Options: the client settings the project reads (gui hidden, camera type, mouse sensitivity, use key).
package net.minecraft.client;

import java.io.File;
import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public boolean hideGui;
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, "key.categories.movement");
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final File optionsFile;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options(Minecraft minecraft, File gameDirectory) {
        // Ignores minecraft and reads no file, unlike Minecraft's Options, whose constructor loads
        // the saved settings.
        this.optionsFile = new File(gameDirectory, "options.txt");
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    /**
     * Writes nothing, whereas Minecraft's save writes the options to options.txt.
     */
    public void save() {
    }
}

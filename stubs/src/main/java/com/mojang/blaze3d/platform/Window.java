// Stand-in for Minecraft's Window: framebuffer size, gui scale and the keys held down; no real window is opened.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Window {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Window> BY_HANDLE = new ConcurrentHashMap<>();

    private final long handle = NEXT_HANDLE.getAndIncrement();
    private final Set<Integer> keysDown = new HashSet<>();
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        BY_HANDLE.put(handle, this);
        setWindowed(width, height);
    }

    static Window byHandle(long handle) {
        return BY_HANDLE.get(handle);
    }

    /** Sets the framebuffer size and picks the largest gui scale that still leaves 320x240 gui pixels. */
    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0, false));
    }

    public int calculateScale(int wanted, boolean forceUnicode) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
        this.guiScaledWidth = (int) Math.ceil(width / guiScale);
        this.guiScaledHeight = (int) Math.ceil(height / guiScale);
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    /** The handle InputConstants.isKeyDown takes. */
    public long getWindow() {
        return handle;
    }

    /** Records a key as held or released (the keyboard handler does this for each key event). */
    public void setKeyDown(int key, boolean down) {
        synchronized (keysDown) {
            if (down) {
                keysDown.add(key);
            } else {
                keysDown.remove(key);
            }
        }
    }

    boolean isKeyDown(int key) {
        synchronized (keysDown) {
            return keysDown.contains(key);
        }
    }
}

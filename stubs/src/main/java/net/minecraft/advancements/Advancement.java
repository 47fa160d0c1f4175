// Stand-in for Minecraft's Advancement: parent, display info and criteria names.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, Map<String, Object> criteria) {
}

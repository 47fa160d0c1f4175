package net.pelrevel.dce.core.npcmodel;

/**
 * Turns what a script asks a GeckoLib NPC to play into a clip name. Scripts may name a behavior
 * ("attack") instead of the clip inside the animation file ("animation.knight.swing"), so a name
 * that is a behavior with a bound clip plays that clip; any other name is taken as the clip.
 */
public final class NpcGeckoAnimationRequest {
    private NpcGeckoAnimationRequest() {
    }

    public static String resolveClip(NpcModelSettings settings, String requested) {
        String clip = requested == null ? "" : requested.trim();
        if (settings == null || clip.isEmpty()) return clip;
        NpcAnimationBinding binding = settings.behavior(clip);
        return binding != null && !binding.clip.isBlank() ? binding.clip : clip;
    }
}

package net.pelrevel.cobblenpc.phone;

/**
 * Maps animation progress (seconds) to lid hinge angle (degrees, negative = open).
 *
 * <p>Easing is a smoothstep through {@link #ease}.
 *
 * <h2>Timing plan</h2>
 *
 * <ul>
 *   <li>0.00 – 0.12 — idle, no motion
 *   <li>0.12 – 0.28 — lift to peek (-32°)
 *   <li>0.28 – 0.56 — pause at peek
 *   <li>0.56 – 1.02 — open to the held angle (-145°)
 * </ul>
 */
public final class PhonePose {

  /** Lid angle while the phone GUI is shown. */
  public static final float GUI_LID = -45f;

  /** Intermediate peek angle. */
  public static final float PEEK_LID = -32f;

  /** Lid angle at the end of the equip animation. */
  public static final float HELD_LID = -145f;

  /** {@code seconds}: elapsed phone-raise time. */
  public static double equip(double seconds) {
    if (seconds <= 0.12) return 0;
    // 0.16 is the span from 0.12 to 0.28. At 0.20 s, t = 0.5, ease = 0.5, angle = -16.
    if (seconds < 0.28) return PEEK_LID * ease((seconds - 0.12) / 0.16);
    if (seconds <= 0.56) return PEEK_LID;
    // 0.46 is the span from 0.56 to 1.02; after 1.02 s the angle stays at HELD_LID.
    return PEEK_LID + (HELD_LID - PEEK_LID) * ease((seconds - 0.56) / 0.46);
  }

  /** Returns the lid to a 0 angle over 0.35 seconds when the phone is lowered. */
  public static double stow(double seconds, double fromAngle) {
    // fromAngle is clamped to [-145, 0]; at 0.35 s or later the result is 0.
    return Math.max(HELD_LID, Math.min(0, fromAngle)) * (1.0 - ease(seconds / 0.35));
  }

  private static double ease(double t) {
    t = Math.max(0, Math.min(1, t));
    // Smoothstep 3t² - 2t³ has zero slope at both ends, so segments join without a jump in speed.
    return t * t * (3 - 2 * t);
  }

  public static float screenGlow(double lidAngle) {
    // Glow is 0 from closed to -20°, ramps to 1 at -60°. At GUI_LID (-45°): 25/40 = 0.625.
    return (float) Math.max(0, Math.min(1, (-lidAngle - 20) / 40.0));
  }

  private PhonePose() {}
}

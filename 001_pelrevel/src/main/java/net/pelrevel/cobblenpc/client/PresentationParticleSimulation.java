/*
 * Runs a fixed-tick simulation of generic particles through a Driver that ticks, tests and emits
 * them. advance moves forward at most 20 ticks per call towards a target, emitting only during the
 * emission window and stopping once the window has passed and nothing is left, or after 600 extra
 * ticks. visible and partial give the particles to draw and the interpolation factor for the
 * frame.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class PresentationParticleSimulation<P> {
  static final int MAX_PARTICLES = 4096;
  static final int MAX_TAIL_TICKS = 600;
  static final int STEPS_PER_FRAME = 20;

  private final List<P> particles = new ArrayList<>(), pending = new ArrayList<>();
  private List<P> terminal = List.of();
  /**
   * processed is the last simulated tick, -1 before the first; completedAt stays -1 until the run
   * ends.
   */
  private int processed = -1, completedAt = -1, removedDuringTick;

  void clear() {
    particles.clear(); pending.clear(); terminal = List.of();
    completedAt = processed = -1; removedDuringTick = 0;
  }

  int processed() { return processed; }
  int completedAt() { return completedAt; }
  boolean finished() { return completedAt >= 0; }

  /**
   * During a tick, particles already marked dead are subtracted so add sees the true live count.
   */
  int size() { return particles.size() - removedDuringTick + pending.size(); }

  /**
   * For emissionTicks 40 the run is cut off at tick 640.
   */
  static int limit(int emissionTicks) { return Math.max(1, emissionTicks) + MAX_TAIL_TICKS; }

  void add(P particle) {
    if (particle != null && size() < MAX_PARTICLES) pending.add(particle);
  }

  void advance(int target, int emissionTicks, Driver<P> driver) {
    if (target < processed) clear();
    if (finished()) return;
    int bounded = Math.max(0, Math.min(limit(emissionTicks), target));
    // Catch-up is limited per call; a target of 100 from a fresh state only reaches tick 19 in the
    // first call.
    for (int steps = 0; processed < bounded && steps < STEPS_PER_FRAME; steps++) {
      processed++;
      List<P> expired = null;
      int write = 0, count = particles.size(); removedDuringTick = 0;
      int read = 0;
      try {
        for (; read < count; read++) {
          P particle = particles.get(read);
          driver.tick(particle);
          // Survivors are compacted in place towards the front, keeping their order.
          if (driver.alive(particle)) particles.set(write++, particle);
          else {
            removedDuringTick++;
            // Particles expiring after emission has ended are kept so the final frame can still be
            // held.
            if (processed >= Math.max(1, emissionTicks)) {
              if (expired == null) expired = new ArrayList<>();
              expired.add(particle);
            }
          }
        }
      } finally {
        // Keep the particles that were not ticked if a tick threw.
        for (; read < count; read++) {
          particles.set(write++, particles.get(read));
        }
        particles.subList(write, count).clear();
        removedDuringTick = 0;
      }
      // New particles are emitted after ticking, so they are not ticked until the following step.
      if (processed < Math.max(1, emissionTicks)) driver.emit(processed, this::add);
      particles.addAll(pending); pending.clear();
      if (processed >= Math.max(1, emissionTicks) && particles.isEmpty()) {
        // The run ends naturally when emission is over and no particle is left; the last expired
        // ones become the terminal frame.
        completedAt = processed; terminal = expired == null ? List.of() : expired; break;
      }
      if (processed >= limit(emissionTicks)) {
        // At the tail limit the remaining particles are frozen as the terminal frame.
        completedAt = processed; terminal = List.copyOf(particles); particles.clear(); break;
      }
    }
  }

  List<P> visible(boolean holdEndFrame) {
    return finished() ? (holdEndFrame ? terminal : List.of()) : particles;
  }

  float partial(double time) {
    // Returns 1 when finished or when the simulation is behind the requested time; otherwise the
    // fractional part, so time 12.25 gives 0.25.
    return finished() || processed < (int) time
        ? 1f : (float) Math.max(0, Math.min(1, time - Math.floor(time)));
  }

  interface Driver<P> {
    void tick(P particle);
    boolean alive(P particle);
    void emit(int tick, Consumer<P> output);
  }
}

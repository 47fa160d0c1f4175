/*
 * Keeps a per-thread stack of particle consumers so code running inside a presentation can
 * redirect newly created particles into it instead of the world. Calls to enter must be paired
 * with leave; the thread-local is removed once the stack empties.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayDeque;
import java.util.function.Consumer;

import net.minecraft.client.particle.Particle;

public final class PresentationParticleScope {
  private static final ThreadLocal<ArrayDeque<Consumer<Particle>>> SCOPES =
      ThreadLocal.withInitial(ArrayDeque::new);
  private static final Consumer<Particle> DISCARD = particle -> {};

  private PresentationParticleScope() {}

  public static boolean active() { return !SCOPES.get().isEmpty(); }

  static void enter() {
    var stack = SCOPES.get();
    // Nested entries reuse the current consumer, or discard particles when no scope is open yet.
    stack.push(stack.isEmpty() ? DISCARD : stack.peek());
  }

  static void enter(Consumer<Particle> output) { SCOPES.get().push(output); }

  static void leave() {
    var stack = SCOPES.get();
    if (!stack.isEmpty()) stack.pop();
    if (stack.isEmpty()) SCOPES.remove();
  }

  /**
   * Returns true whenever a scope is open, even for null, meaning the particle was handled by the
   * scope.
   */
  public static boolean capture(Particle particle) {
    var stack = SCOPES.get();
    if (stack.isEmpty()) return false;
    if (particle != null) stack.peek().accept(particle);
    return true;
  }
}

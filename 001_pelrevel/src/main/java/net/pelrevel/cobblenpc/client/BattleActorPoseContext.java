/*
 * Holds, per thread, the battle actor and entity currently being rendered, so other render code
 * can query the actor, a main-hand item override and a tint without having them passed in.
 * activate installs a State and returns a Scope whose close restores whatever was active before.
 * Nested activations therefore unwind correctly when closed in reverse order, as
 * try-with-resources does.
 */
package net.pelrevel.cobblenpc.client;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Thread-local actor context active while a battle actor is being rendered. */
public final class BattleActorPoseContext {
	private static final ThreadLocal<State> ACTIVE = new ThreadLocal<>();

	private BattleActorPoseContext() {}

	public static BattlePresentationData.Actor current() {
		State state = ACTIVE.get();
		// The actor is exposed only when its model supports a body pose, while isRendering and
		// mainHandOverride still match on the entity alone.
		return state != null && state.bodyPose() ? state.actor() : null;
	}

	public static boolean isRendering(LivingEntity entity) {
		State state = ACTIVE.get();
		return state != null && state.entity() == entity;
	}

	public static ItemStack mainHandOverride(LivingEntity entity) {
		State state = ACTIVE.get();
		// Matching is by identity, so any other entity instance gets EMPTY.
		return state != null && state.entity() == entity ? state.mainHand() : ItemStack.EMPTY;
	}

	public static Scope activate(BattlePresentationData.Actor actor, LivingEntity entity, ItemStack mainHand) {
		return activate(actor, entity, mainHand, 1.0F);
	}

	public static float tint() {
		State state = ACTIVE.get();
		// Defaults to 1.0 when nothing is active.
		return state == null ? 1.0F : state.tint();
	}

	/**
	 * A null actor clears the context for the scope's lifetime instead of installing a state; a
	 * null mainHand is stored as EMPTY.
	 */
	public static Scope activate(BattlePresentationData.Actor actor, LivingEntity entity, ItemStack mainHand, float tint) {
		State previous = ACTIVE.get();
		if (actor == null) {
			ACTIVE.remove();
		} else {
			ACTIVE.set(new State(actor, entity, mainHand == null ? ItemStack.EMPTY : mainHand, tint,
					BattlePresentationActorModel.supportsBodyPose(actor, entity)));
		}
		return new Scope(previous);
	}

	public static final class Scope implements AutoCloseable {
		private final State previous;
		private boolean closed;

		private Scope(State previous) {
			this.previous = previous;
		}

		@Override
		public void close() {
			// A second close is ignored, so it cannot overwrite state that an enclosing scope has
			// since set.
			if (closed) {
				return;
			}
			closed = true;
			if (previous == null) {
				ACTIVE.remove();
			} else {
				ACTIVE.set(previous);
			}
		}
	}

	private record State(BattlePresentationData.Actor actor, LivingEntity entity, ItemStack mainHand,
		float tint, boolean bodyPose) {
	}
}

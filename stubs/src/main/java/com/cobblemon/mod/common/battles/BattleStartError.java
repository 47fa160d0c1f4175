// Stand-in for Cobblemon's BattleStartError: one reason a battle could not start, with a message.
package com.cobblemon.mod.common.battles;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public interface BattleStartError {
    Companion Companion = new Companion();

    MutableComponent getMessageFor(net.minecraft.world.entity.Entity entity);

    record Simple(String key, Component subject) implements BattleStartError {
        @Override
        public MutableComponent getMessageFor(net.minecraft.world.entity.Entity entity) {
            return subject == null ? Component.translatable(key) : Component.translatable(key, subject);
        }

        @Override
        public String toString() {
            return key + (subject == null ? "" : "(" + subject.getString() + ")");
        }
    }

    final class Companion {
        private Companion() {
        }

        public BattleStartError targetIsBusy(Component targetName) {
            return new Simple("cobblemon.battle.error.target_is_busy", targetName);
        }

        public BattleStartError alreadyInBattle(Component name) {
            return new Simple("cobblemon.battle.error.already_in_battle", name);
        }

        public BattleStartError insufficientPokemon(Component name) {
            return new Simple("cobblemon.battle.error.insufficient_pokemon", name);
        }
    }
}
